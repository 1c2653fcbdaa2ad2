package com.lannovo.alarm.util;

import android.content.Context;
import android.util.Log;

import java.util.Date;

/**
 * 设置log输出相关的工具类
 *
 */
public final class MyLog {
	private static final String TAG = "ALARM";
	private static final String LOG_PREFIX = TAG + "_";
	private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
	private static final int MAX_LOG_TAG_LENGTH = 23;

	public static String makeLogTag(String str) {
		if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
			return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
		}

		return LOG_PREFIX + str;
	}

	public static String makeLogTag(Class cls) {
		return makeLogTag(cls.getSimpleName());
	}

	private static boolean LOGW = true;
	private static boolean LOGD = true;
	private static boolean LOGV = true;

	private MyLog() {}

	public static void logE(String msg) {
	    logE(TAG, msg);
	}

	public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

	public static void logE(String msg, Throwable tr) {
	    logE(TAG, msg, tr);
	}

	public static void logE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

	public static void logE(Context context, String msg) {
	    logE(TAG, context, msg);
	}

	public static void logE(String tag, Context context, String msg) {
        logE(tag, msg);
    }

	public static void logE(Context context, String msg, Throwable tr) {
	    logE(TAG, context, msg, tr);
	}

	public static void logE(String tag, Context context, String msg, Throwable tr) {
        logE(tag, msg, tr);
    }

	public static void logW(String msg) {
	    logW(TAG, msg);
	}

	public static void logW(String tag, String msg) {
        if (isLoggableW()) {
            Log.w(tag, msg);
        }
    }

	public static void logW(String msg, Throwable tr) {
	    logW(TAG, msg, tr);
	}

	public static void logW(String tag, String msg, Throwable tr) {
        if (isLoggableW()) {
            Log.w(tag, msg, tr);
        }
    }

	public static void logD(String msg) {
	    logD(TAG, msg);
	}

	public static void logD(String tag, String msg) {
        if (isLoggableD()) {
            Log.d(tag, msg);
        }
    }

	public static void logV(String msg) {
	    logV(TAG, msg);
	}

	public static void logV(String tag, String msg) {
        if (isLoggableV()) {
            Log.v(tag, msg);
        }
    }

    public static void setEnableLogW(boolean enable) {
        MyLog.LOGW = enable;
    }

    public static void setEnableLogD(boolean enable) {
        MyLog.LOGD = enable;
    }

    public static void setEnableLogV(boolean enable) {
        MyLog.LOGV = enable;
    }

    public static boolean isLoggableE() {
		return true;
	}

	public static boolean isLoggableW() {
		return MyLog.LOGW;
	}

	public static boolean isLoggableD() {
		return MyLog.LOGD;
	}

	public static boolean isLoggableV() {
		return MyLog.LOGV;
	}

	public static String formatTime(long time) {
	    return DateUtil.format(new Date(time), "yyyy-MM-dd HH:mm:ss.SSS aaa");
	}
}
