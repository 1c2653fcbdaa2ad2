/*
 * JPEG helpers: one encodes a bitmap into bytes in memory, the other decodes an image file and
 * writes a recompressed copy into the app's image directory.
 */
package com.lannovo.alarm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannovo.alarm.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class ImageUtil {

    private ImageUtil() {}

    /**
     * JPEG bytes of the bitmap at full quality.
     */
    public static byte[] bitmap2Byte(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so transparency is not kept even at quality 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes the image as JPEG of the given quality into Constants.Path.CCP_IMAGE and returns the
     * new path, or null when the image cannot be read or written.
     */
    public static String compressImage(String path, int quality) {
        // decodeFile gives null for a missing or undecodable file, the first case that returns
        // null.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        File dir = new File(Constants.Path.CCP_IMAGE);
        dir.mkdirs();
        // The copy is "c_" plus the source name, e.g. photo.jpg becomes c_photo.jpg. Compressing
        // another file of the same name overwrites the earlier copy.
        File out = new File(dir, "c_" + new File(path).getName());
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            return out.getAbsolutePath();
        } catch (Exception e) {
            MyLog.logW(e.toString(), e);
            return null;
        } finally {
            if (os != null) {
                try {
                    // A failure on close is swallowed, and the path already chosen as the result
                    // is still returned.
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
