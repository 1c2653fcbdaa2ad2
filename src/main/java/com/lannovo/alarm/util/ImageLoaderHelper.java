package com.lannovo.alarm.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public final class ImageLoaderHelper {
    public static void displayHomeBannerImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        DisplayImageOptions options = DisplayImageOptionsHelper.getHomeBannerDisplayImageOptions(false);
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    public static void displayUserHeadImage(String userId, String uri, ImageView imageView, ImageLoadingListener listener) {
        DisplayImageOptions options = DisplayImageOptionsHelper.getUserHeadDisplayImageOptions(userId, false);
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    public static void displayUserHeadImage(String userId, String uri, int round, ImageView imageView, ImageLoadingListener listener) {
        DisplayImageOptions options = DisplayImageOptionsHelper.getUserHeadDisplayImageOptions(userId, round);
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }

    public static void displayListImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        displayListImage(uri, imageView, listener, true);
    }

    public static void displayListImage(String uri, ImageView imageView, ImageLoadingListener listener,
            boolean checkSetting) {
        DisplayImageOptions options = DisplayImageOptionsHelper.getRemoteListDisplayImageOptions(false);
        ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
    }
}
