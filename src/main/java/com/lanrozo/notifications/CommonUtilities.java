package com.lanrozo.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate between the notification manager and its broadcast receiver.
 */
public final class CommonUtilities {
    /**
     * Placeholder value; PushNotificationManager overwrites it from resources before registering.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String PROPERTY_APP_VERSION = "appversion";
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "Notifica per android";

    /**
     * Receivers must listen for this exact action and read the text under EXTRA_MESSAGE.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "com.wherego.notifiche.DISPLAY_MESSAGE";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Invia messaggi sull'app
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
