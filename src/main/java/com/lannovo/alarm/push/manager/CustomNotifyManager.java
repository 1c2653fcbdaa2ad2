/*
 * Posts a system notification for a push. It builds it with the given title and text, then
 * attaches a PendingIntent that starts the given Intent when tapped. On Android O and later it
 * first ensures the notification channel exists and rebuilds the notification onto that channel.
 */
package com.lannovo.alarm.push.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lannovo.alarm.R;

public class CustomNotifyManager {
	private static final String CHANNEL_ID = "alarm_push";

	/**
	 * intent must not be null, since flags are added to it before the PendingIntent is made.
	 */
	public static void showNotification(Context context, String title, String contentText, Intent intent){
        
        @SuppressWarnings("deprecation")
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        
        builder.setAutoCancel(true).setContentTitle(title)
        .setContentText(contentText)
        .setSmallIcon(R.drawable.ic_launcher)
        .setWhen(0);
        Notification notification = builder.build();
        
        // The Intent is started from a non-activity Context, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous push's PendingIntent, so
        // only the latest extras are delivered.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE; // required from Android 12 on
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                 intent, flags);
        notification.contentIntent = pendingIntent;
        
        NotificationManager notifiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run on every push.
            notifiManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            // The compat builder was made without a channel, so the notification is rebuilt with
            // CHANNEL_ID set.
            notification = Notification.Builder.recoverBuilder(context, notification)
                    .setChannelId(CHANNEL_ID).build();
        }
        // Fixed id 1: each new push replaces the one still showing.
        notifiManager.notify(1, notification);
    }
}
