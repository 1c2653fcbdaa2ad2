/*
 * Lazily builds one shared MimeTypes table of the chat's image and voice types and looks file
 * names up in it. The method is synchronized, so the table is filled only once.
 */
package com.lannovo.alarm.ccp.group.utils;

import android.content.Context;

/**
 * Mime types of chat files: the system's, else the types chat sends itself.
 */
public final class MimeTypesTools {

    private static MimeTypes sMimeTypes;

    private MimeTypesTools() {
    }

    public static synchronized String getMimeType(Context context, String fileName) {
        if (sMimeTypes == null) {
            sMimeTypes = new MimeTypes();
            sMimeTypes.put("image/jpeg", ".jpg");
            // Both ".jpg" and ".jpeg" map to image/jpeg.
            sMimeTypes.put("image/jpeg", ".jpeg");
            sMimeTypes.put("image/png", ".png");
            sMimeTypes.put("image/gif", ".gif");
            sMimeTypes.put("image/bmp", ".bmp");
            sMimeTypes.put("audio/amr", ".amr");
        }
        return sMimeTypes.getMimeType(fileName);
    }
}
