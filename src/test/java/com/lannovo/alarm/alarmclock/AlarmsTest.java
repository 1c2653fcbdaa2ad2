/*
 * Unit tests of Alarms' scheduling rules and of the path from storage to AlarmManager to the
 * ringing screen, in Asia/Shanghai time. at() builds wall-clock instants in one fixed month, so
 * expected values read as day, hour and minute, and AlarmScreensTest reuses it. alarm() makes an
 * enabled one-shot alarm whose time is on day 1 plus 37 seconds, which shows that only its hour
 * and minute count. calculateNextAlarmTime is called with an explicit "now", while the storage
 * tests move SystemClock and inspect the shadow AlarmManager.
 */
package com.lannovo.alarm.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A plain Application stands in for the app's own, so Robolectric runs none of the app's
 * application startup code.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(instrumentedPackages = "com.lannovo.alarm", application = android.app.Application.class)
public class AlarmsTest {
    private Context mContext;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        mContext = RuntimeEnvironment.getApplication();
    }

    /** 2026-12-14 is a Monday. */
    static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so every value falls exactly on a minute.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, minute);
        return c.getTimeInMillis();
    }

    static Alarm alarm(int hour, int minute) {
        Alarm a = new Alarm();
        // Day 1 and the extra 37 seconds make sure the calculation uses only hour and minute.
        a.alarmTime = at(1, hour, minute) + 37 * 1000;
        a.enabled = true;
        return a;
    }

    @Test
    public void nextTimeOneShot() {
        long now = at(14, 10, 0);
        assertEquals(at(14, 11, 15), Alarms.calculateNextAlarmTime(alarm(11, 15), now));
        assertEquals(at(15, 8, 30), Alarms.calculateNextAlarmTime(alarm(8, 30), now));
        // The same minute counts as passed.
        assertEquals(at(15, 10, 0), Alarms.calculateNextAlarmTime(alarm(10, 0), now));
    }

    @Test
    public void nextTimeWeekdays() {
        Alarm a = alarm(8, 30);
        a.periodDay = "1,3";
        // From Monday 10:00 with days 1 and 3, Monday's 8:30 has passed, so the next is Wednesday
        // the 16th.
        assertEquals(at(16, 8, 30), Alarms.calculateNextAlarmTime(a, at(14, 10, 0)));
        // From Sunday the 13th at 23:00, the next is Monday morning.
        assertEquals(at(14, 8, 30), Alarms.calculateNextAlarmTime(a, at(13, 23, 0)));
        a.periodDay = "1";
        // Monday only, and its time has passed, so the next is a week later, day 21.
        assertEquals(at(21, 8, 30), Alarms.calculateNextAlarmTime(a, at(14, 10, 0)));
        a.periodDay = "7";
        // 7 is Sunday, day 20.
        assertEquals(at(20, 8, 30), Alarms.calculateNextAlarmTime(a, at(14, 10, 0)));
    }

    @Test
    public void nextTimeInterval() {
        Alarm a = alarm(9, 0);
        a.periodDuration = "" + 2 * 3600000L;
        a.timeBegin = at(1, 9, 0);
        a.timeEnd = at(1, 18, 0);
        // A two-hour interval within 9:00–18:00: at 10:00 the next step is 11:00.
        assertEquals(at(14, 11, 0), Alarms.calculateNextAlarmTime(a, at(14, 10, 0)));
        // At 17:30 the steps run 9, 11, 13, 15 and 17, and 19:00 is past the end, so the next is
        // 9:00 the next day.
        assertEquals(at(15, 9, 0), Alarms.calculateNextAlarmTime(a, at(14, 17, 30)));
        a.periodDay = "1";
        // Restricted to Monday, the next begin falls on the following Monday, day 21.
        assertEquals(at(21, 9, 0), Alarms.calculateNextAlarmTime(a, at(14, 17, 30)));
    }

    @Test
    public void storesSchedulesAndFires() {
        SystemClock.setCurrentTimeMillis(at(14, 10, 0));
        ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        Alarm late = alarm(12, 0);
        Alarms.addAlarm(mContext, late);
        Alarm early = alarm(11, 0);
        early.periodDay = "1,2";
        early.ringToneId.add("7");
        early.ringToneId.add("9");
        Alarms.addAlarm(mContext, early);
        // addAlarm writes the new provider id back into the passed object.
        assertTrue(early._id > 0);

        Alarm stored = Alarms.getAlarm(mContext.getContentResolver(), early._id);
        assertEquals("11:00", stored.title);
        assertEquals("1,2", stored.periodDay);
        assertEquals("9", stored.ringToneId.get(1));
        // Of the two alarms, 11:00 is scheduled ahead of 12:00.
        assertEquals(at(14, 11, 0), am.peekNextScheduledAlarm().triggerAtTime);

        // A snooze before it wins; disabling the early alarm leaves the late one.
        Alarms.saveSnoozeAlert(mContext, late._id, at(14, 10, 5));
        assertEquals(at(14, 10, 5), am.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(Alarms.getSnoozedIds(mContext).contains(String.valueOf(late._id)));
        Alarms.disableSnoozeAlert(mContext, late._id);
        // Disabling with the last flag true also marks the alarm cancelled, as the next assertion
        // checks.
        Alarms.enableAlarm(mContext, early._id, false, true);
        assertTrue(Alarms.getAlarm(mContext.getContentResolver(), early._id).isCancel);
        assertEquals(at(14, 12, 0), am.peekNextScheduledAlarm().triggerAtTime);
        Alarms.enableAlarm(mContext, early._id, true, true);

        // Fire the early one at its time: the ringing screen opens with the alarm.
        SystemClock.setCurrentTimeMillis(at(14, 11, 0));
        ShadowAlarmManager.ScheduledAlarm next = am.getNextScheduledAlarm();
        // The receiver is called directly with the intent saved in the scheduled PendingIntent.
        new AlarmReceiver().onReceive(mContext, Shadows.shadowOf(next.operation).getSavedIntent());
        Intent alert = Shadows.shadowOf((android.app.Application) mContext).getNextStartedActivity();
        assertEquals(AlarmAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(early._id, ((Alarm) alert.getSerializableExtra("intent.extra.alarm"))._id);
        // The alert intent carries the trigger time as well as the alarm.
        assertEquals(at(14, 11, 0), alert.getLongExtra("extra_alarm_time", 0));

        // Stopping: the repeating alarm moves to Tuesday, the one-shot one is disabled.
        Alarms.onAlarmStop(mContext, early);
        assertEquals(at(15, 11, 0), Alarms.getAlarm(mContext.getContentResolver(), early._id).nextAlarmTime);
        Alarms.onAlarmStop(mContext, late);
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), late._id).enabled);

        Alarms.deleteAlarm(mContext, early._id);
        assertNull(Alarms.getAlarm(mContext.getContentResolver(), early._id));
        // With the late alarm disabled and the early one deleted, nothing is left scheduled.
        assertNull(am.peekNextScheduledAlarm());
    }

    @Test
    public void bootSchedulesARepeatingAlarmWhoseTimePassed() {
        SystemClock.setCurrentTimeMillis(at(14, 10, 0));
        ShadowAlarmManager am = Shadows.shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        Alarm alarm = alarm(11, 0);
        alarm.periodDay = "1,3";
        Alarms.addAlarm(mContext, alarm);
        // the phone was off at 11:00 and starts at noon
        SystemClock.setCurrentTimeMillis(at(14, 12, 0));
        new AlarmInitReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // At noon the Monday 11:00 time has passed, so boot schedules the next of days 1 and 3,
        // Wednesday the 16th.
        assertEquals(at(16, 11, 0), am.peekNextScheduledAlarm().triggerAtTime);
    }
}
