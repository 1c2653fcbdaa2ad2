package com.lannovo.alarm.ccp.tools;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.ccp.CCPHelper;
import com.hisun.phone.core.voice.CCPCall;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helpers of the chat module.
 */
public final class CCPUtil {

    private CCPUtil() {
    }

    public static int dip2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int getMetricsDensity(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static boolean isExistExternalStore() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void delFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).delete();
        }
    }

    /**
     * A new photo file in the image store, or null without one.
     */
    public static File TackPicFilePath() {
        File store = AlarmApplication.getInstance().getVoiceStore(1);
        return store == null ? null : new File(store, System.currentTimeMillis() + ".jpg");
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in milliseconds; 0 for null or a bad date.
     */
    public static long getTimeMillis(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Shuts the SDK down on logout.
     */
    public static void exitCCPDemo() {
        CCPCall.shutdown();
        CCPHelper.getInstance().setDevice(null);
        CCPHelper.getInstance().setHandler(null);
    }
}
