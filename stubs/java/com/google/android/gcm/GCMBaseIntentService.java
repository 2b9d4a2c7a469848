/*
 * Stand-in for com.google.android.gcm.GCMBaseIntentService (the old GCM client jar, which no
 * registry serves). A plain IntentService: it hands the GCM intents the app's receiver passes on
 * (GcmBroadcastReceiver) to the callbacks the app overrides. Written from the app's callers.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GCMBaseIntentService extends IntentService {

    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Returns true when the registration may be tried again. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) return;
        try {
            Context context = getApplicationContext();
            String action = intent.getAction();
            if (INTENT_REGISTRATION.equals(action)) {
                String error = intent.getStringExtra("error");
                String unregistered = intent.getStringExtra("unregistered");
                if (error != null) {
                    // The return value is ignored, so no retry follows, unlike the GCM library,
                    // which retries registration with backoff.
                    if ("SERVICE_NOT_AVAILABLE".equals(error)) onRecoverableError(context, error);
                    else onError(context, error);
                } else if (unregistered != null) {
                    onUnregistered(context, unregistered);
                } else {
                    onRegistered(context, intent.getStringExtra("registration_id"));
                }
            } else if (INTENT_RECEIVE.equals(action)) {
                if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                    String total = intent.getStringExtra("total_deleted");
                    onDeletedMessages(context, total == null ? 0 : Integer.parseInt(total));
                } else {
                    onMessage(context, intent);
                }
            }
        } finally {
            // releases the wake lock taken by WakefulBroadcastReceiver.startWakefulService
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
