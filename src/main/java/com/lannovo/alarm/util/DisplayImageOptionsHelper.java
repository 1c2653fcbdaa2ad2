/*
 * Supplies Universal Image Loader display options for banners, list images, single images and user
 * avatars. The banner, list and single options are built lazily once and shared. Because the
 * only-use-cache flag travels inside the options as the downloader extra, each getter rebuilds its
 * shared instance by cloning whenever the caller asks for the other flag value. Avatar options are
 * built fresh on every call, since their empty-URI placeholder depends on the user id.
 */
package com.lannovo.alarm.util;

import com.lannovo.alarm.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class DisplayImageOptionsHelper {
    private static DisplayImageOptions remoteSingleOptions = null;
    private static DisplayImageOptions remoteListOptions = null;
    private static DisplayImageOptions userHeadListOptions = null;
    private static DisplayImageOptions homeBannerOptions = null;

    /**
     * Placeholder avatars for users with no image URI; an id hashes to one of these five, so the
     * same user always gets the same placeholder.
     */
    private static int[] headEmptyArray = new int[] {
            R.drawable.head1, R.drawable.head2, R.drawable.head3, R.drawable.head4, R.drawable.head5
    };

    public static DisplayImageOptions getHomeBannerDisplayImageOptions(boolean onlyUseCache) {
        // Double-checked creation under the class lock: the outer check skips locking once the
        // options exist, and the inner one stops two threads that both saw null from each building
        // them.
        if (homeBannerOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (homeBannerOptions == null) {
                    homeBannerOptions = new DisplayImageOptions.Builder()
                            .showStubImage(R.drawable.home_banner_default)
                            .showImageForEmptyUri(R.drawable.home_banner_default)
                            .showImageOnFail(R.drawable.home_banner_default)
                            .cacheInMemory()
                            .cacheOnDisc()
                            .extraForDownloader(onlyUseCache)
                            .build();
                }
            }
        }
        // The shared options keep the flag from whichever call last changed it. A call with true
        // builds options holding TRUE, and a later call with false clones them with FALSE,
        // replacing the shared instance for every later caller.
        if (!Boolean.valueOf(onlyUseCache).equals(homeBannerOptions.getExtraForDownloader())) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (!Boolean.valueOf(onlyUseCache).equals(homeBannerOptions.getExtraForDownloader())) {
                    // cloneFrom copies the placeholders and cache settings, so only the downloader
                    // extra differs.
                    homeBannerOptions = new DisplayImageOptions.Builder().cloneFrom(homeBannerOptions)
                            .extraForDownloader(onlyUseCache).build();
                }
            }
        }
        return homeBannerOptions;
    }

    public static DisplayImageOptions getUserHeadDisplayImageOptions(String userId, boolean onlyUseCache) {
        int index = 0;
        if (!StringUtil.isEmptyOrWhitespace(userId)) {
            // Example: an id whose hashCode is 97 gives 97 % 5 = 2, so head3 is the placeholder;
            // an empty or whitespace id keeps index 0 and gets head1.
            index = Math.abs(userId.hashCode()) % headEmptyArray.length;
        }
        // The avatar is drawn with rounded corners of radius 10, while the stub and failure images
        // stay the shared default header.
        DisplayImageOptions userHeadListOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_header_default)
                .showImageForEmptyUri(headEmptyArray[index])
                .showImageOnFail(R.drawable.ic_header_default)
                .cacheInMemory()
                .cacheOnDisc()
                .extraForDownloader(onlyUseCache)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
        return userHeadListOptions;
    }

    /**
     * Same as the flag variant, but with a caller-chosen corner radius and the downloader extra
     * fixed to false.
     */
    public static DisplayImageOptions getUserHeadDisplayImageOptions(String userId, int round) {
        int index = 0;
        if (!StringUtil.isEmptyOrWhitespace(userId)) {
            index = Math.abs(userId.hashCode()) % headEmptyArray.length;
        }
        DisplayImageOptions userHeadListOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_header_default)
                .showImageForEmptyUri(headEmptyArray[index])
                .showImageOnFail(R.drawable.ic_header_default)
                .cacheInMemory()
                .cacheOnDisc()
                .extraForDownloader(false)
                .displayer(new RoundedBitmapDisplayer(round))
                .build();
        return userHeadListOptions;
    }

    /**
     * List images share the lazy-build and flag-swap steps of the banner options, with ic_default
     * as every placeholder.
     */
    public static DisplayImageOptions getRemoteListDisplayImageOptions(boolean onlyUseCache) {
        if (remoteListOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (remoteListOptions == null) {
                    remoteListOptions = new DisplayImageOptions.Builder()
                            .showStubImage(R.drawable.ic_default)
                            .showImageForEmptyUri(R.drawable.ic_default)
                            .showImageOnFail(R.drawable.ic_default)
                            .cacheInMemory()
                            .cacheOnDisc()
                            .extraForDownloader(onlyUseCache)
                            .build();
                }
            }
        }
        if (!Boolean.valueOf(onlyUseCache).equals(remoteListOptions.getExtraForDownloader())) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (!Boolean.valueOf(onlyUseCache).equals(remoteListOptions.getExtraForDownloader())) {
                    remoteListOptions = new DisplayImageOptions.Builder().cloneFrom(remoteListOptions)
                            .extraForDownloader(onlyUseCache).build();
                }
            }
        }
        return remoteListOptions;
    }

    public static DisplayImageOptions getRemoteSingleDisplayImageOptions(boolean onlyUseCache) {
        if (remoteSingleOptions == null) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (remoteSingleOptions == null) {
                    // Single images also fade in over 500 ms, which the list options leave out.
                    remoteSingleOptions = new DisplayImageOptions.Builder()
                            .showStubImage(R.drawable.ic_item_icon_default)
                            .showImageForEmptyUri(R.drawable.ic_item_icon_default)
                            .showImageOnFail(R.drawable.ic_item_icon_default)
                            .cacheInMemory()
                            .cacheOnDisc()
                            .extraForDownloader(onlyUseCache)
                            .displayer(new FadeInBitmapDisplayer(500))
                            .build();
                }
            }
        }
        if (!Boolean.valueOf(onlyUseCache).equals(remoteSingleOptions.getExtraForDownloader())) {
            synchronized (DisplayImageOptionsHelper.class) {
                if (!Boolean.valueOf(onlyUseCache).equals(remoteSingleOptions.getExtraForDownloader())) {
                    remoteSingleOptions = new DisplayImageOptions.Builder().cloneFrom(remoteSingleOptions)
                            .extraForDownloader(onlyUseCache).build();
                }
            }
        }
        return remoteSingleOptions;
    }
}
