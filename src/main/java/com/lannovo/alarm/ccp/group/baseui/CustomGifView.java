/*
 * Decodes a bitmap from a file path, at full size or subsampled for thumbnails. It falls back to
 * the default chat image when decoding yields nothing.
 */
package com.lannovo.alarm.ccp.group.baseui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lannovo.alarm.R;

/**
 * Shows a picture or the first frame of a GIF from a file.
 */
public class CustomGifView extends ImageView {

    public CustomGifView(Context context) {
        super(context);
    }

    public CustomGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A thumb is decoded at a reduced size whose shorter side stays at least minSize; a file that
     * cannot be decoded shows the default image.
     */
    public void setImagePath(String path, int minSize, boolean thumb) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (thumb && minSize > 0) {
            // The first pass reads only the dimensions, not the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int shorter = Math.min(options.outWidth, options.outHeight);
            // The sample size is the integer ratio of the shorter side to minSize: a 1200x800
            // photo with minSize 200 gives 4 and decodes to 300x200. If the first pass fails, the
            // sizes are -1, so the ratio is 0 and the sample size stays 1.
            options.inSampleSize = Math.max(1, shorter / minSize);
            options.inJustDecodeBounds = false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            setImageResource(R.drawable.ccp_chat_default_img);
        }
    }

    public void release() {
        // Drops the drawable so this view no longer holds the bitmap.
        setImageDrawable(null);
    }
}
