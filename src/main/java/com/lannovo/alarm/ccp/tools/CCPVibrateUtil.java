package com.lannovo.alarm.ccp.tools;

import android.content.Context;
import android.os.Vibrator;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;

/**
 * Vibrates with the new-message pattern.
 */
public final class CCPVibrateUtil {

    private static CCPVibrateUtil sInstance;

    private CCPVibrateUtil() {
    }

    public static synchronized CCPVibrateUtil getInstace() {
        if (sInstance == null) {
            sInstance = new CCPVibrateUtil();
        }
        return sInstance;
    }

    public void doVibrate() {
        Context context = AlarmApplication.getInstance();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            int[] pattern = context.getResources().getIntArray(R.array.config_newImMessageVibePattern);
            long[] times = new long[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                times[i] = pattern[i];
            }
            vibrator.vibrate(times, -1);
        }
    }
}
