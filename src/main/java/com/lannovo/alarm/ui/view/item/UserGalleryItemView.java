/*
 * Shows one gallery photo. setData loads the remote image through Universal Image Loader into
 * whiteImageView, and the loading listener switches between the full-screen loading view and the
 * zoomable ImageViewTouch, which receives the loaded bitmap. A tap on the image goes back through
 * the host activity.
 */
package com.lannovo.alarm.ui.view.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lannovo.alarm.R;
import com.lannovo.alarm.ui.view.image.ImageViewTouch;
import com.lannovo.alarm.util.DisplayImageOptionsHelper;
import com.lannovo.alarm.util.RotateBitmap;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class UserGalleryItemView extends FrameLayout {

    private ImageViewTouch mImageView;
    private View mLoadingView;

    private int mPosition;

    private Activity mActivity;
    /**
     * Load target for the image loader; the bitmap the user sees is handed to mImageView when
     * loading completes.
     */
    private ImageView whiteImageView;

    public UserGalleryItemView(Context context, Activity activity) {
        super(context);
        mActivity = activity;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.user_gallery_item, this);

        mImageView = (ImageViewTouch) findViewById(R.id.image);
        mImageView.setOnImageTapListener(new ImageViewTouch.OnImageTapListener() {
            @Override
            public void onTap(View view, float x, float y) {
                // Back goes through the gallery's close(), which reports deletions.
                mActivity.onBackPressed();
            }
        });
        mLoadingView = findViewById(R.id.fullscreen_loading);
        whiteImageView = (ImageView) findViewById(R.id.white_image);
    }

    /**
     * item is the image address, passed as is to the loader; position is only stored.
     */
    public void setData(int position, String item) {
        mPosition = position;
        ImageLoader.getInstance().displayImage(item, whiteImageView, DisplayImageOptionsHelper.getRemoteSingleDisplayImageOptions(false), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(final String imageUri, View view) {
                // While loading, the loading view replaces the zoomable view.
                mLoadingView.setVisibility(View.VISIBLE);
                mImageView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the zoomable view comes back with whatever it held before, and the
                // loading view hides.
                mImageView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
                // The bitmap is set in a posted runnable, which runs on the UI thread after this
                // callback returns, and so after the view is made visible below.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageRotateBitmapResetBase(new RotateBitmap(loadedImage), false);
                        }
                });

                mImageView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }
}
