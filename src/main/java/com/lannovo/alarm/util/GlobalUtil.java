package com.lannovo.alarm.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lannovo.alarm.R;

import java.util.Calendar;

public final class GlobalUtil {
    public static final long _30_DAY = 30L * 24 * 60 * 60 * 1000;
    public static final long _24_HOUR = 24L * 60 * 60 * 1000;
    public static final long _01_HOUR = 60 * 60 * 1000;
    public static final long _01_MINUTE = 60 * 1000;

    public static String formatTime(Context context, long postTime) {
        long timemillis = postTime * 1000;
        long now = System.currentTimeMillis();
        long t = now - timemillis;
        return t <= _01_MINUTE
                ? context.getString(R.string.time_minute, "1") :
                    t <= _01_HOUR ? context.getString(R.string.time_minute, String.valueOf(t/_01_MINUTE)) :
                        t <= _24_HOUR ? context.getString(R.string.time_hour, String.valueOf(t/_01_HOUR)) :
                            DateUtil.format(timemillis, "yyyy-MM-dd");
    }

    public static String formatDistance(Context context, double distance) {
        return distance < 1 ? "1公里内" : new StringBuilder(String.valueOf(Math.round(distance))).append("公里").toString();
    }

    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {}

        return versionCode;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public static void showKeyboard(Activity activity) {
        showKeyboard(activity, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void showKeyboard(Activity activity, int flag) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View focusView = activity.getCurrentFocus();
            if (focusView != null) {
                imm.showSoftInput(focusView, flag);
            }
        }
    }

    public static void showToastShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static String getAge(int birthYear) {
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int age = currentYear - birthYear;
        return (age < 0 || age > 150) ? "未知" : "" + age;
    }

    private static int[] xingzuoResId = {
        R.drawable.ic_user_xingzuo_baiyang,
        R.drawable.ic_user_xingzuo_jinniu,
        R.drawable.ic_user_xingzuo_shuangzi,
        R.drawable.ic_user_xingzuo_juxie,
        R.drawable.ic_user_xingzuo_shizi,
        R.drawable.ic_user_xingzuo_chunv,
        R.drawable.ic_user_xingzuo_tianping,
        R.drawable.ic_user_xingzuo_tianxie,
        R.drawable.ic_user_xingzuo_sheshou,
        R.drawable.ic_user_xingzuo_mojie,
        R.drawable.ic_user_xingzuo_shuiping,
        R.drawable.ic_user_xingzuo_shuangyu
    };

    private static String[] xingzuoArray = {
        "白羊座", "金牛座", "双子座", "巨蟹座",
        "狮子座", "处女座", "天平座", "天蝎座",
        "射手座", "摩羯座", "水瓶座", "双鱼座"
    };

    public static int getUserXingzuoResId(int id) {
        return id>0 && id<=xingzuoResId.length ? xingzuoResId[id-1]  : 0;
    }

    public static String getUserXingzuoText(int id) {
        return id>0 && id<=xingzuoArray.length ? xingzuoArray[id-1] : "未添加";
    }

    public static boolean isUserOnline(long loginTime, long positonTime) {
        long time = Math.max(loginTime, positonTime);
        long offTime = System.currentTimeMillis()-1000*time;
        return (offTime>=0 && offTime<=_24_HOUR);
    }

    public static boolean hasSex(String sex) {
        return StringUtil.isNotEmpty(sex) &&
                !StringUtil.equalsIgnoreCase(sex, "U");
    }
}
