/*
 * Static helpers for alarm screens and ring setup. They turn stored repeat settings and times into
 * display text and map alarm tag names to background drawables. They also merge a new ring list
 * into an alarm and start the ring downloads, and check whether any alarm read through Alarms
 * rings at the same hour and minute. The helpers keep no state of their own and work only on the
 * Alarm passed in or on rows read from the provider.
 */
package com.lannovo.alarm.alarmclock;

import android.content.Context;
import android.database.Cursor;

import com.lannovo.alarm.AlarmApplication;
import com.lannovo.alarm.R;
import com.lannovo.alarm.download.PackageInfos;
import com.lannovo.alarm.download.PackageState;
import com.lannovo.alarm.model.Ring;
import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.Helper;
import com.lannovo.alarm.util.MyLog;
import com.lannovo.alarm.util.NetworkUtil;
import com.lannovo.alarm.util.NumberUtil;
import com.lannovo.alarm.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmHelper {

    /**
     * Returns the same fixed label whatever type is passed.
     */
    public static String getRingRandomName(int type) {
        String str = "随机铃声";
        return str;
    }

    /**
     * Checks each digit 1 to 7 anywhere in the string and appends that weekday's label followed by
     * two spaces, Monday first. Input order and repeats do not matter: "531" and "135" both give
     * Monday, Wednesday and Friday. Null, empty or blank input gives an empty string.
     */
    public static String getWeekPeriod(String str) {
        if (StringUtil.isEmptyOrWhitespace(str)) {
            return "";
        }
        StringBuffer strb = new StringBuffer();
        if (str.indexOf("1") != -1) {
            strb.append("周一  ");
        }
        if (str.indexOf("2") != -1) {
            strb.append("周二  ");
        }
        if (str.indexOf("3") != -1) {
            strb.append("周三  ");
        }
        if (str.indexOf("4") != -1) {
            strb.append("周四  ");
        }
        if (str.indexOf("5") != -1) {
            strb.append("周五  ");
        }
        if (str.indexOf("6") != -1) {
            strb.append("周六  ");
        }
        if (str.indexOf("7") != -1) {
            strb.append("周日  ");
        }
        return strb.toString();
    }

    /**
     * Treats the text as milliseconds and shows whole hours, dropping any remainder: "5400000"
     * (1.5 hours) shows as 1 hour.
     */
    public static String getDayPeriod(String str) {
        long time = NumberUtil.toLong(str);
        return ("间隔" + time / (1000 * 60 * 60) + "小时");
    }

    /**
     * Formats both epoch-millisecond times as hour:minute and joins them with a hyphen.
     */
    public static String getDayDurationPeriod(long begin, long end) {
        return DateUtil.format(begin, "HH:mm") + "-" + DateUtil.format(end, "HH:mm");
    }

    /**
     * A null tag gets the same background as the first tag compared, and any tag not listed keeps
     * the user background.
     */
    public static int getAlarmTypeTagBgResId(String tagName) {
        int id = R.drawable.alarm_type_bg_user;
        if (tagName == null || tagName.equals("起床")) {
            id = R.drawable.alarm_type_bg_qichuang;
        } else if (tagName.equals("喝水")) {
            id = R.drawable.alarm_type_bg_heshui;
        } else if (tagName.equals("运动")) {
            id = R.drawable.alarm_type_bg_yundong;
        } else if (tagName.equals("开会")) {
            id = R.drawable.alarm_type_bg_huiyi;
        } else if (tagName.equals("睡觉")) {
            id = R.drawable.alarm_type_bg_shuijiao;
        } else if (tagName.equals("吃饭")) {
            id = R.drawable.alarm_type_bg_chifan;
        } else if (tagName.equals("体验")) {
            id = R.drawable.alarm_type_bg_tiyan;
        }
        return id;
    }

    /**
     * A non-empty tag that differs from the alarm's templateType first clears the old IDs, so the
     * merge keeps only the new rings; templateType itself is not changed here. Downloads start
     * only when the merged list is non-empty and ringList is given, and they cover ringList, not
     * the IDs kept from before.
     */
    public static void downloadRandomRing(Alarm alarm, String tagName, List<Ring> ringList) {
        if (StringUtil.isNotEmpty(tagName) && !StringUtil.equals(alarm.templateType, tagName)) {
            alarm.ringToneId.clear();
            System.out.println("===========downloadRandomRing.clear===" + alarm.templateType + "," + tagName);
        }
        if (ringList != null) {
            alarm.setRingToneId(ringList);
        }
        if (!alarm.ringToneId.isEmpty() && ringList != null) {
            // On Wi-Fi every ring in the list is downloaded with no limit.
            if (NetworkUtil.isWifiNetworkAvailable()) {
                for (Ring ring : ringList) {
                    Helper.downloadRingFile(AlarmApplication.getInstance(), ring, null);
                }
            } else {
                // without wifi, download at most two videos that are not ready yet
                int videoDownCount = 0;
                for (Ring ring : ringList) {
                    // "S" rings are always downloaded and never count toward the limit of two.
                    if ("S".equals(ring.mResourceType)) {
                        Helper.downloadRingFile(AlarmApplication.getInstance(), ring, null);
                    } else {
                        PackageInfos packageInfo = PackageInfos.getPackageInfo(AlarmApplication.getInstance().getContentResolver(), ring.mRingId);
                        if (packageInfo != null && packageInfo.getState() != null
                                && packageInfo.getState() == PackageState.INSTALL_WAIT) {
                            continue;
                        }
                        if (videoDownCount >= 2) {
                            continue;
                        }
                        Helper.downloadRingFile(AlarmApplication.getInstance(), ring, null);
                        videoDownCount++;
                    }
                }
            }
        }
    }

    /**
     * Loads every alarm from the filtered provider cursor, then returns true if any rings at the
     * same hour and minute as a, whatever the date or repeat settings. A read failure is logged,
     * and the alarms read before it are still compared.
     */
    public static boolean isSameAlarm(Alarm a, Context context) {
        Cursor cursor = Alarms.getFilteredAlarmsCursor(context.getContentResolver());
        List<Alarm> alarms = new ArrayList<Alarm>();
        try {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm(cursor);
                alarms.add(alarm);
            }
        } catch (Exception e) {
            MyLog.logE(e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Hours and minutes are taken in the default time zone that Calendar.getInstance() uses.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(a.alarmTime);
        for (Alarm alarm : alarms) {
            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(alarm.alarmTime);
            if (c.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)
                    && c.get(Calendar.MINUTE) == c2.get(Calendar.MINUTE)) {
                return true;
            }
        }
        return false;
    }
}
