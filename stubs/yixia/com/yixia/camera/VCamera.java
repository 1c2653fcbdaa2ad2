// Stand-in for the Yixia camera SDK's setup class: it keeps the video cache path the recorder writes to.
package com.yixia.camera;

import android.content.Context;

public class VCamera {

    private static String sVideoCachePath;

    public static void setVideoCachePath(String path) {
        sVideoCachePath = path;
    }

    public static String getVideoCachePath() {
        return sVideoCachePath;
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void initialize(Context context) {
    }
}
