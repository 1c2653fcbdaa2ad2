/*
 * Handles the broadcast set by Alarms.setNextAlert. It loads the alarm named in the extras and
 * drops that id's snooze. It then posts a full-screen notification and starts the ringing activity
 * with the alarm and its time. Finally it reschedules.
 */
package com.lannovo.alarm.alarmclock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lannovo.alarm.R;

/**
 * Receives the AlarmManager alarm set by Alarms.setNextAlert and opens the ringing screen.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Alarms.EXTRA_ALARM_ID, -1);
        long time = intent.getLongExtra(Alarms.EXTRA_ALARM_TIME, System.currentTimeMillis());
        // Null when the row was deleted after the alarm was set; then nothing rings, but the next
        // alert is still set.
        Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
        // A fired snooze is used up; the ringing screen saves a new one on the next tap.
        Alarms.disableSnoozeAlert(context, id);
        if (alarm != null) {
            Intent alarmAlert = new Intent(context, AlarmAlertActivity.class);
            alarmAlert.putExtra("intent.extra.alarm", alarm);
            alarmAlert.putExtra("extra_alarm_time", time);
            alarmAlert.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NEW_TASK);
            showNotification(context, alarm, alarmAlert);
            context.startActivity(alarmAlert);
        }
        // Runs after the snooze is removed, so the one that just fired cannot be picked. A
        // one-shot alarm's stored time is now past and is skipped; a repeating one counts with its
        // next time.
        Alarms.setNextAlert(context);
    }

    /**
     * Newer systems do not let a receiver open a screen from the background; the full-screen
     * notification opens it there.
     */
    private static void showNotification(Context context, Alarm alarm, Intent alarmAlert) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE, from API 23, keeps holders of the PendingIntent from changing its
        // intent; FLAG_UPDATE_CURRENT puts this firing's extras into an existing one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the alarm id as the request code gives each alarm its own PendingIntent. The same
        // id is the notification id that AlarmAlertFullScreenActivity cancels in onDestroy.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, alarm._id, alarmAlert, flags);
        Notification.Builder builder;
        // From API 26 a notification needs a channel, so the high-importance channel "alarm" is
        // created before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("alarm",
                    context.getString(R.string.alarms_default_label), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, "alarm");
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(alarm.getLabelOrDefault(context))
                .setContentText(context.getString(R.string.alarms_notify_text))
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true);
        nm.notify(alarm._id, builder.build());
    }
}
