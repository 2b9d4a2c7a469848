/*
 * Receives GCM callbacks for the app and offers helpers to post, clear and convert notification
 * data. The constructor passes CommonUtilities.SENDER_ID to GCMBaseIntentService;
 * PushNotificationManager overwrites that field from a string resource. The registration, message,
 * deletion and error callbacks here only log. generateNotification builds and posts one
 * notification, hideAll cancels every notification the app has posted, and fromBundleToJson copies
 * intent extras into a JSONObject.
 */
package com.lanrozo.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i("PushNotification", "PushNotification onRegistered");
    }

    /**
     * Chiamato quando il dispositivo viene rimosso dal servizio di notifica
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i("PushNotification", "PushNotification onUnregistered");
    }

    /**
     * Chiamato quando ricevi un messaggio.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i("PushNotification", "PushNotification onMessage");
    }

    /**
     * Quando vengono cancellati molti messaggi, GCM garantisce l'arrivo del messaggio
     * "all pending messages have been deleted" al client in modo da evitare di doverli ripristinare
     * in futuro
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i("PushNotification", "PushNotification onDeletedMessages");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i("PushNotification", "PushNotification onError");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i("PushNotification", "PushNotification onRecoverableError");
        // Returning the base class's answer keeps its default decision on whether the operation is
        // retried.
        return super.onRecoverableError(context, errorId);
    }

    public void generateNotification(Context context, int id, int icon,
                                     Bitmap largeIcon, String title, String text,
                                     Intent intent) throws JSONException {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so only the
        // latest intent's extras are delivered. FLAG_ONE_SHOT lets that pending intent fire once.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(icon)
                .setContentIntent(contentIntent)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .build();
        // Vibration is added to the defaults after build(), on top of the explicit sound. Posting
        // with an id already in use replaces the earlier notification that has that id.
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(id, notification);
    }

    public static void hideAll(Context con) {
        NotificationManager notificationManager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public JSONObject fromBundleToJson(Bundle bundle){
        JSONObject json = new JSONObject();
        try{
            for (String key : bundle.keySet()){
                // Values go in as they are through put(String, Object). If put throws, the loop
                // stops and the keys copied so far are still returned.
                json.put(key, bundle.get(key));
            }
        } catch(JSONException e){}
        return json;
    }
}
