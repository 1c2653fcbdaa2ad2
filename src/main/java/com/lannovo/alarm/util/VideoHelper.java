/*
 * Video helpers built on the MediaStore content provider and the local file system.
 * getVideoRecentThumb finds the most recently added external video and tries its stored MediaStore
 * thumbnail first. If that fails, it generates a thumbnail from the video file through Thumbnail.
 * The other methods resolve a content Uri to a file path, format a millisecond length as seconds
 * with one decimal, and prepare a fixed temporary path for cut video output.
 */
package com.lannovo.alarm.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.lannovo.alarm.Constants;
import com.lannovo.alarm.database.SqlSelection;
import com.lannovo.alarm.record.video.utils.Thumbnail;

import java.io.File;

public class VideoHelper {

    public static Bitmap getVideoRecentThumb(Context context) {
        final String[] projection = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.MIME_TYPE };
        int videoId = 0;
        String videoPath = null;
        Cursor cursor = null;

        try {
            // Sorting by DATE_ADDED descending makes the first row the newest video; only its id
            // and file path are kept.
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            if (cursor.moveToFirst()) {
                videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                videoPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE));
            }
        } catch (Exception e) {
            MyLog.logE(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String thumbPath = null;
        // videoId stays 0 when the first query found no row or failed, and then the thumbnail
        // lookup is skipped.
        if (videoId > 0) {
            try {
                final SqlSelection selection = new SqlSelection();
                selection.appendAndClause(MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new Integer[] { videoId });
                cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Video.Thumbnails.DATA }, selection.getSelection(),
                        selection.getParameters(), null);
                if (cursor.moveToFirst()) {
                    thumbPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                }
            } catch (Exception e) {
                MyLog.logE(e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        Bitmap thumbBitmap = BitmapFactory.decodeFile(thumbPath);
        // A missing or undecodable stored thumbnail leaves thumbBitmap null, so a thumbnail is
        // generated from the video file itself. Any failure there leaves the result null.
        if (thumbBitmap == null && videoPath != null) {
            try {
                thumbBitmap = createVideoThumbnailBitmap(videoPath, 80);
            } catch (Exception e) {
            }
        }

        return thumbBitmap;
    }
    
    public static Bitmap createVideoThumbnailBitmap(final String filePath, final int Width) {
        return Thumbnail.createVideoThumbnailBitmap(filePath, 480);
    }
    
    public static Bitmap createVideoThumbnailBitmap(final Uri videoUri, final int Width) {
        return Thumbnail.createVideoThumbnailBitmap(videoUri, 480);
    }

    public static String getVideoFilePath(Context context, Uri videoUri) {
        final String[] projection = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns._ID };
        Cursor cursor = null;
        try {
            // Reads the DATA column of the Uri's first row. The finally block closes the cursor
            // even on the early return, and no row or any caught exception gives null.
            cursor = context.getContentResolver().query(videoUri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            }
        } catch (Exception e) {
            MyLog.logE(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 把100毫秒转换为0.1s
     */
    public static String formatTime(long ms) {
        if (ms < 100) {
            // 100毫秒以内
            return "0.0s";
        }
        StringBuffer ret = new StringBuffer();
        // Whole seconds come first, then the remaining milliseconds truncated to tenths. For 1250
        // ms that is 1 and (1250 - 1000) / 100 = 2, giving "1.2s"; 100 ms gives "0.1s".
        int second = (int) (ms / 1000L);
        ret.append(second).append(".");
        ret.append((ms - second * 1000L) / 100);
        ret.append("s");
        return ret.toString();
    }
    
    /**
     * Every call returns the same path under Constants.Path.TEMP. It first creates the directory
     * and deletes any earlier file there, so a new call discards the previous cut output; the file
     * itself is not created. synchronized keeps two callers from interleaving the delete.
     */
    public synchronized static String createNewVideoCacheFile() {
        File file = new File(Constants.Path.TEMP, "cut-video-tmp.mp4");
        File dir = new File(Constants.Path.TEMP);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        return file.getAbsolutePath();
    }
}
