/*
 * Converts a bitmap to lossless PNG bytes, optionally recycling it.
 */
package com.lannovo.alarm.share;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

class Utils {

    /**
     * PNG bytes of the bitmap; with recycle set the bitmap is recycled afterwards.
     */
    static byte[] bitmapToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value, so the output is lossless whatever is passed.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            // Recycling comes after compression; the caller must not use the bitmap after this.
            bitmap.recycle();
        }
        return out.toByteArray();
    }
}
