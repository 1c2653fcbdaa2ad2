/*
 * Lets a display request refuse network loading: when the downloader extra is Boolean.TRUE, the
 * network path fails with an IOException. Such an image then loads only from sources the loader
 * tries before the network.
 */
package com.lannovo.alarm.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image downloader that leaves the network alone for display options whose extra for the
 * downloader is Boolean.TRUE (only use cache, see DisplayImageOptionsHelper).
 */
public class CacheOnlyImageDownloader extends BaseImageDownloader {

    public CacheOnlyImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // Any other extra, null included, downloads normally.
        if (Boolean.TRUE.equals(extra)) {
            throw new IOException("only the cache is used for " + imageUri);
        }
        return super.getStreamFromNetwork(imageUri, extra);
    }
}
