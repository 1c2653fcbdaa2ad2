/*
 * Reads screen size and density from the context's display metrics, the device model, and whether
 * external storage is mounted. Every call queries the system afresh and nothing is cached.
 */
package com.lannovo.alarm.util;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

public final class DeviceUtil {

    private DeviceUtil() {}

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static Rect getScreenRect(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The rectangle starts at the origin and spans the metrics' pixel width and height.
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static boolean isExternalMediaMounted() {
        // Media mounted read-only reports a different state, so it counts as not mounted here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
