/*
 * Loads what a content URI points to, choosing by the request's ResType: api gives the whole text
 * as one String, and image gives a BitmapDrawable. Any other type, or a null context, info, type
 * or uri, returns the uri object unchanged. Streams are opened through the ContentResolver and
 * closed in finally blocks, and read failures are logged.
 */
package com.lannovo.alarm.cache.translator.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.lannovo.alarm.cache.CacheConstants;
import com.lannovo.alarm.cache.RequestInfo;
import com.lannovo.alarm.cache.ResType;
import com.lannovo.alarm.cache.translator.IDataTranslator;
import com.lannovo.alarm.util.MyLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DataTranslatorImpl implements IDataTranslator {
    private Drawable getImageData(Context context, Uri uri) {
        Drawable img = null;
        InputStream is = null;
        BitmapFactory.Options options=new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4, dropping alpha to halve bitmap memory.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try {
            is = context.getContentResolver().openInputStream(uri);
            img = new BitmapDrawable(BitmapFactory.decodeStream(is, null, options));
        } catch (FileNotFoundException e) {
            MyLog.logE(CacheConstants.TAG, "file not found error when create Drawable from URI=" + uri, e);
        } catch (Exception e) {
            // Any non-FileNotFound error gets one more decode attempt on the same stream. If that
            // attempt also throws, img stays null.
            MyLog.logE(CacheConstants.TAG, "Do retry, after unknow error when create Drawable from URI=" + uri, e);
            try {
                img = new BitmapDrawable(BitmapFactory.decodeStream(is, null, options));
            } catch (Exception exception) {
                MyLog.logE(CacheConstants.TAG, "Failed. Unknow error when create Drawable from URI=" + uri, e);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return img;
    }

    private String getAPIData(Context context, Uri apiUri) {
        InputStream is = null;
        BufferedReader readInr = null;
        try {
            is = context.getContentResolver().openInputStream(apiUri);
            readInr = new BufferedReader(new InputStreamReader(is));
            // readLine strips line endings and lines are appended with no separator, so "a\nb"
            // becomes "ab".
            String content = "";
            StringBuffer sb = new StringBuffer();
            while ((content = readInr.readLine()) != null) {
                sb.append(content);
            }
            // Any exception skips this return and ends at the null below, after both closes run.
            return sb.toString();
        } catch (FileNotFoundException e) {
            MyLog.logE(CacheConstants.TAG, "file not found error when get api data from URI=" + apiUri, e);
        } catch (Exception e) {
            MyLog.logE(CacheConstants.TAG, "Translate to JSONObject failed.", e);
        } finally {
            // Both the stream and the reader are closed, and errors while closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (readInr != null) {
                try {
                    readInr.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    @Override
    public Object translator(Context context, RequestInfo info, Uri uri) {
        // The uri is the default result so that unhandled types pass through as they are.
        Object result = uri;
        ResType type = null;
        if (info != null) {
            type = info.mType;
        }
        if (context != null && type != null && uri != null) {
            switch (type) {
            case api:
                // Null when the URI cannot be opened or read.
                result = getAPIData(context, uri);
                break;
            case image:
                result = getImageData(context, uri);
                break;
            default:
                break;
            }
        }
        return result;
    }
}
