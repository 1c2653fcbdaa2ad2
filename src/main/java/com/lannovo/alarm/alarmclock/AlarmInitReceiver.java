/*
 * For any broadcast it receives, it recomputes and registers the next alarm from stored alarms and
 * snoozes, since AlarmManager alarms do not survive a reboot.
 */
package com.lannovo.alarm.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * After boot or a change of time or time zone the AlarmManager alarm is set again.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Alarms.setNextAlert(context);
    }
}
