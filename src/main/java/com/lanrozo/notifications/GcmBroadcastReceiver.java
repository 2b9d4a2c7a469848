/*
 * Forwards each incoming GCM intent to the intent service whose class name is read from a string
 * resource, holding a wake lock while the start is handed over. startWakefulService takes its own
 * wake lock for the service, so the local lock covers only onReceive itself.
 */
package com.lanrozo.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanrozo.R;

/**
 * WakefulBroadcastReceiver che riceve i messaggi GCM e viene inviati tramite Intent
 * al GCMIntentService.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private String GCM_SERVICE = GCMIntentService.class.getName();
    private String GCM_RECEIVER = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The resource value overrides the class-name default set in the field.
        GCM_SERVICE = context.getString(R.string.GCMIntentService);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GCM_RECEIVER);
        wl.acquire();

        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GCM_SERVICE)));

        wl.release();

        setResultCode(Activity.RESULT_OK);
    }
}
