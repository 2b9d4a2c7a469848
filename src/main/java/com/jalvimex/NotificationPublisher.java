/*
 * Posts the Notification that the alarm intent carries as a parcel under NOTIFICATION, using the
 * int under NOTIFICATION_ID as its notification id. A later alarm with the same id replaces the
 * earlier notification.
 */
package com.jalvimex;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by ActHome.scheduleNotifications and posts the notification it carries.
 */
public class NotificationPublisher extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification-id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Without the id extra every notification gets id 0, so each new one replaces the one
        // shown before; a missing parcel or a missing notification service posts nothing.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && notification != null) nm.notify(id, notification);
    }
}
