/*
 * Plain holder for what a share sends: title, body text, link and a thumbnail bitmap. Every field
 * starts null, and each setter replaces it.
 */
package com.lannovo.alarm.share;

import android.graphics.Bitmap;

/**
 * What a platform shares: title, text, link and a thumbnail image.
 */
public class ShareContent {
    private String mTitle;
    private String mContent;
    private String mLinkUrl;
    /**
     * Stored by reference, not copied, so the caller must keep the bitmap valid until the share is
     * done.
     */
    private Bitmap mImageData;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = linkUrl;
    }

    public Bitmap getImageData() {
        return mImageData;
    }

    public void setImageData(Bitmap imageData) {
        mImageData = imageData;
    }
}
