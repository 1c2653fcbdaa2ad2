/*
 * Every change to an alarm or a snooze ends in setNextAlert. It scans the enabled rows and the
 * snooze preferences and registers one AlarmManager broadcast to AlarmReceiver for the earliest
 * future time. addAlarm and setAlarm first run prepare, which stores the next time from
 * calculateNextAlarmTime and a title in the row. onAlarmStop moves a repeating alarm on or
 * disables a one-shot one, then reschedules.
 */
package com.lannovo.alarm.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lannovo.alarm.util.DateUtil;
import com.lannovo.alarm.util.NumberUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores alarms in the alarm provider, keeps snoozes in the "Alarm" preferences (id -> time) and
 * sets the one AlarmManager alarm for the earliest of them.
 */
public class Alarms {

    public static final String EXTRA_ALARM_ID = "alarm_id";
    public static final String EXTRA_ALARM_TIME = "alarm_time";

    /**
     * The caller must close the cursor; ContentResolver.query may return null when no provider
     * answers.
     */
    public static Cursor getAlarmsCursor(ContentResolver cr) {
        return cr.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS, null, null,
                Alarm.Columns.DEFAULT_SORT_ORDER);
    }

    public static Cursor getFilteredAlarmsCursor(ContentResolver cr) {
        // Only rows matching Alarm.Columns.WHERE_ENABLED, which setNextAlert relies on so that
        // disabled rows are never scheduled.
        return cr.query(Alarm.Columns.CONTENT_URI, Alarm.Columns.ALARM_QUERY_COLUMNS,
                Alarm.Columns.WHERE_ENABLED, null, Alarm.Columns.DEFAULT_SORT_ORDER);
    }

    public static Alarm getAlarm(ContentResolver cr, int id) {
        Cursor cursor = cr.query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id),
                Alarm.Columns.ALARM_QUERY_COLUMNS, null, null, null);
        Alarm alarm = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    /**
     * Inserts the alarm, sets its _id in place and returns its next alarm time.
     */
    public static long addAlarm(Context context, Alarm alarm) {
        // prepare runs before the insert so the stored row already holds the computed next time
        // and title.
        long time = prepare(alarm);
        Uri uri = context.getContentResolver().insert(Alarm.Columns.CONTENT_URI, createContentValues(alarm));
        // Changes the caller's object, so a later setAlarm on it updates this row.
        alarm._id = (int) ContentUris.parseId(uri);
        setNextAlert(context);
        return time;
    }

    public static long setAlarm(Context context, Alarm alarm) {
        // A negative _id means the alarm was never stored; nothing is written or scheduled and 0
        // is returned.
        if (alarm._id < 0) {
            return 0;
        }
        long time = prepare(alarm);
        context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm._id),
                createContentValues(alarm), null, null);
        setNextAlert(context);
        return time;
    }

    public static void deleteAlarm(Context context, int id) {
        if (id < 0) {
            return;
        }
        context.getContentResolver().delete(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), null, null);
        // Removing the snooze keeps a deleted alarm from ringing through it.
        disableSnoozeAlert(context, id);
        setNextAlert(context);
    }

    /**
     * byUser marks a disabled alarm as cancelled (the list shows the cancel tag).
     */
    public static void enableAlarm(Context context, int id, boolean enabled, boolean byUser) {
        Alarm alarm = getAlarm(context.getContentResolver(), id);
        if (alarm == null) {
            return;
        }
        alarm.enabled = enabled;
        // isCancel is set only when the user turns the alarm off; turning it on, or disabling it
        // from code, clears it. The write goes through setAlarm, so the next time is recomputed
        // from now.
        alarm.isCancel = !enabled && byUser;
        if (!enabled) {
            disableSnoozeAlert(context, id);
        }
        setAlarm(context, alarm);
    }

    /**
     * Called when a ringing alarm is dismissed or times out: a one-shot alarm is disabled, a
     * repeating one moves to its next time after now.
     */
    public static void onAlarmStop(Context context, Alarm alarm) {
        // Works on the stored row, not the caller's copy, so other stored fields are kept; only
        // enabled and nextAlarmTime are copied back to the caller's object.
        Alarm stored = getAlarm(context.getContentResolver(), alarm._id);
        if (stored != null) {
            if (stored.isRepeatSet()) {
                // Counted from now, not from the ring time, so times passed while ringing are
                // skipped.
                stored.nextAlarmTime = calculateNextAlarmTime(stored, System.currentTimeMillis());
            } else {
                stored.enabled = false;
            }
            alarm.enabled = stored.enabled;
            alarm.nextAlarmTime = stored.nextAlarmTime;
            context.getContentResolver().update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm._id),
                    createContentValues(stored), null, null);
        }
        setNextAlert(context);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cxwx.action.ALARM_LIST_CHANGE"));
    }

    public static Set<String> getSnoozedIds(Context context) {
        // A copy, so callers can change it without touching the stored keys; each key is an alarm
        // id as a string.
        return new HashSet<String>(getSnoozePreferences(context).getAll().keySet());
    }

    public static void saveSnoozeAlert(Context context, int id, long time) {
        // The key is the alarm id as text and the value is the snooze time in ms. The next alert
        // is then reset so the snooze can come first.
        getSnoozePreferences(context).edit().putLong(String.valueOf(id), time).commit();
        setNextAlert(context);
    }

    public static void disableSnoozeAlert(Context context, int id) {
        // Does not reschedule; callers that need it call setNextAlert afterwards, as deleteAlarm
        // and AlarmReceiver do.
        getSnoozePreferences(context).edit().remove(String.valueOf(id)).commit();
    }

    /**
     * Sets one AlarmManager alarm for the earliest future time of the enabled alarms and the
     * snoozes; cancels it when there is none. Past snoozes are dropped. A repeating alarm whose
     * stored time has passed (phone off, ringing never finished) counts with its next time after now.
     */
    public static void setNextAlert(Context context) {
        long now = System.currentTimeMillis();
        int nextId = -1;
        long nextTime = Long.MAX_VALUE;
        Cursor cursor = getFilteredAlarmsCursor(context.getContentResolver());
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long time = cursor.getLong(Alarm.Columns.ALARM_NEXT_ALARM_TIME_INDEX);
                Alarm alarm = new Alarm(cursor);
                // The recomputed time is used only for this choice and is not written back; the
                // row keeps its past time until onAlarmStop or setAlarm stores a new one.
                if (time <= now && alarm.isRepeatSet()) {
                    time = calculateNextAlarmTime(alarm, now);
                }
                // Strict < keeps the first row among equal times; a past one-shot time fails time
                // > now and is skipped.
                if (time > now && time < nextTime) {
                    nextTime = time;
                    nextId = cursor.getInt(Alarm.Columns.ALARM_ID_INDEX);
                }
            }
            cursor.close();
        }
        SharedPreferences prefs = getSnoozePreferences(context);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            long time = (Long) entry.getValue();
            // Past snoozes are removed from the preferences as they are found. A snooze replaces
            // the row choice only if it is strictly earlier, so at equal times the alarm row wins.
            if (time <= now) {
                prefs.edit().remove(entry.getKey()).commit();
            } else if (time < nextTime) {
                nextTime = time;
                nextId = Integer.parseInt(entry.getKey());
            }
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The request code 0 and this component are the same on every call, and extras do not
        // count when PendingIntents are matched. So there is only one pending alert: setting
        // replaces it and cancel finds it.
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        if (nextId < 0) {
            am.cancel(PendingIntent.getBroadcast(context, 0, intent, flags));
            return;
        }
        intent.putExtra(EXTRA_ALARM_ID, nextId);
        intent.putExtra(EXTRA_ALARM_TIME, nextTime);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, flags);
        // From API 31, exact alarms need the app to be allowed them; otherwise set is used, which
        // the system may deliver late. setExact from API 19 rings on time, and before 19 set was
        // already exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.set(AlarmManager.RTC_WAKEUP, nextTime, sender);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, nextTime, sender);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, nextTime, sender);
        }
    }

    /**
     * The first alarm time strictly after "after": one-shot = the next hh:mm of alarmTime;
     * periodDay (1 = Monday .. 7 = Sunday) limits the days; periodDuration (ms) repeats from
     * timeBegin's hh:mm up to timeEnd's hh:mm.
     */
    public static long calculateNextAlarmTime(Alarm alarm, long after) {
        // A positive periodDuration turns on repeating within the day; otherwise the alarm rings
        // once at alarmTime's hh:mm.
        long interval = NumberUtil.toLong(alarm.periodDuration, 0L);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(interval > 0 && alarm.timeBegin > 0 ? alarm.timeBegin : alarm.alarmTime);
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(alarm.timeEnd);
        // periodDay counts as weekly when it contains any digit 1 to 7, and each digit present
        // allows that weekday.
        boolean weekly = !TextUtils.isEmpty(alarm.periodDay) && alarm.periodDay.matches(".*[1-7].*");

        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(after);
        // Checks today and the next 7 days, 8 in all, so a weekly alarm whose only day is today,
        // with its time already passed, is found again one week later.
        for (int i = 0; i <= 7; i++) {
            // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7: Monday 2 gives (2+5)%7+1
            // = 1, and Sunday 1 gives (1+5)%7+1 = 7.
            int weekDay = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            if (!weekly || alarm.periodDay.contains(String.valueOf(weekDay))) {
                Calendar c = atTime(day, begin);
                if (interval > 0) {
                    long last = atTime(day, end).getTimeInMillis();
                    // Example: every 30 min from 08:00 to 09:00 with after at 08:10 tries 08:00,
                    // which is not after, then returns 08:30. With after at 09:10 it passes 09:00
                    // and moves to the next day's 08:00. The end time itself can ring.
                    for (long t = c.getTimeInMillis(); t <= last; t += interval) {
                        if (t > after) {
                            return t;
                        }
                    }
                } else if (c.getTimeInMillis() > after) {
                    return c.getTimeInMillis();
                }
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Reached only when none of the 8 days yields a time, such as an interval whose end is
        // before its begin; it returns begin's hh:mm on the day after the last day checked.
        return atTime(day, begin).getTimeInMillis();
    }

    private static Calendar atTime(Calendar day, Calendar time) {
        // Keeps the date of day and copies only hour and minute from time, with seconds and ms at
        // zero; the clone leaves the loop's day unchanged.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        c.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * Computes the next time and the row title (hh:mm, as history rows have).
     */
    private static long prepare(Alarm alarm) {
        alarm.nextAlarmTime = calculateNextAlarmTime(alarm, System.currentTimeMillis());
        alarm.title = DateUtil.format(alarm.nextAlarmTime, "hh:mm");
        return alarm.nextAlarmTime;
    }

    private static SharedPreferences getSnoozePreferences(Context context) {
        return context.getSharedPreferences(AlarmConstants.PREFERENCES, Context.MODE_PRIVATE);
    }

    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(Alarm.Columns.USER_ID, alarm.userId);
        values.put(Alarm.Columns.TITLE, alarm.title);
        values.put(Alarm.Columns.VIBRATE, alarm.vibrate ? 1 : 0);
        values.put(Alarm.Columns.ENABLED, alarm.enabled ? 1 : 0);
        values.put(Alarm.Columns.ALARM_TIME, alarm.alarmTime);
        values.put(Alarm.Columns.DELAY_TIME, alarm.delayTime);
        values.put(Alarm.Columns.MAX_DELAY_COUNT, alarm.maxDelayCount);
        values.put(Alarm.Columns.PERIOD_DAY, alarm.periodDay);
        values.put(Alarm.Columns.TIME_BEGIN, alarm.timeBegin);
        values.put(Alarm.Columns.TIME_END, alarm.timeEnd);
        values.put(Alarm.Columns.RING_TONE_NAME, alarm.ringToneName);
        // A silent alarm stores the word silent in place of a path.
        values.put(Alarm.Columns.RING_TONE_PATH, alarm.silent ? "silent" : alarm.ringTonePath);
        values.put(Alarm.Columns.RING_RESOURCE_TYPE, alarm.ringResourceType);
        values.put(Alarm.Columns.RING_RESOURCE_ID, alarm.ringResourceId);
        values.put(Alarm.Columns.RING_TONE_TYPE, alarm.ringToneType);
        values.put(Alarm.Columns.ALARM_TYPE, alarm.alarmType);
        values.put(Alarm.Columns.TEMPLATE_TYPE, alarm.templateType);
        values.put(Alarm.Columns.IS_DELETE, alarm.isDelete ? 1 : 0);
        values.put(Alarm.Columns.SERVER_ID, alarm.serverId);
        values.put(Alarm.Columns.SERVER_VERSION, alarm.serverVersion);
        values.put(Alarm.Columns.NEXT_ALARM_TIME, alarm.nextAlarmTime);
        values.put(Alarm.Columns.PERIOD_DURATION, alarm.periodDuration);
        values.put(Alarm.Columns.RING_OWNER_NAME, alarm.ringOwnerName);
        values.put(Alarm.Columns.RING_OWNER_ID, alarm.ringOwnerId);
        values.put(Alarm.Columns.RING_OWNER_HEADER, alarm.ringOwnerHeader);
        // ringToneId is stored as one comma-joined string, or null when absent.
        values.put(Alarm.Columns.RING_TONE_ID, alarm.ringToneId == null ? null : TextUtils.join(",", alarm.ringToneId));
        values.put(Alarm.Columns.IS_CANCEL, alarm.isCancel ? 1 : 0);
        return values;
    }
}
