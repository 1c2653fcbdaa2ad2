package com.lannovo.alarm.util;

import android.content.Context;

import com.lannovo.alarm.AlarmApplication;

/**
 * 新手引导工具类
 *
 */
public final class GuideHelper {
	/**
	 * check the key need to guide,<br>
	 * if first use return true, if not return false.
	 *
	 */
	public static boolean isGuide(String key) {
	    Context context = AlarmApplication.getInstance();
	    return !PreferenceManager.getInstance(context).getSharedBoolean(key, false);
	}

	public static void setGuide(String key, boolean isGuide) {
	    Context context = AlarmApplication.getInstance();
	    PreferenceManager.getInstance(context).putSharedBoolean(key, isGuide);
	}
}
