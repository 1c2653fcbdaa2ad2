package com.lannovo.alarm.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the AlarmManager alarm set by Alarms.setNextAlert and opens the ringing screen.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Alarms.EXTRA_ALARM_ID, -1);
        long time = intent.getLongExtra(Alarms.EXTRA_ALARM_TIME, System.currentTimeMillis());
        Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
        // A fired snooze is used up; the ringing screen saves a new one on the next tap.
        Alarms.disableSnoozeAlert(context, id);
        if (alarm != null) {
            Intent alarmAlert = new Intent(context, AlarmAlertActivity.class);
            alarmAlert.putExtra("intent.extra.alarm", alarm);
            alarmAlert.putExtra("extra_alarm_time", time);
            alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmAlert);
        }
        Alarms.setNextAlert(context);
    }
}
