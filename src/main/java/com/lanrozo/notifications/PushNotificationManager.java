package com.lanrozo.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lanrozo.R;

public class PushNotificationManager {
    static final String TAG = "Notifica per android";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private GoogleCloudMessaging gcm;
    private String regid;

    private BroadcastReceiver mHandleMessageReceiver;
    private Activity context;
    private AsyncTask<Void, Integer, Void> mRegisterTask;

    /**
     * Costruttore che inizializza il sender per le notifiche sul dispositivo
     */
    public PushNotificationManager(final Activity context) {
        this.context = context;
        // Sets the global sender ID that Register and GCMIntentService read later.
        CommonUtilities.SENDER_ID = context.getString(R.string.gcm_sender_id);

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(context);

        // Make sure the manifest was properly set - comment out this line
        // while developing the app, then uncomment it when it's ready.
        GCMRegistrar.checkManifest(context);

        gcm = GoogleCloudMessaging.getInstance(context);
        // Read once here; register() uses this cached value.
        regid = getRegistrationId(context);
    }

    /**
     * Registrazione di un GCM se necessaria.
     */
    public void register() {
        // An empty ID means it was never stored or the app version changed, so a new one is
        // requested.
        if (regid.isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * Registrazione asincrona.
     */
    private void registerInBackground() {
        mRegisterTask = new Register(context, gcm);
        mRegisterTask.execute();
    }

    /**
     * Cancels a running registration and unregisters the receiver if one was set; unregister
     * errors are only printed.
     */
    public void destroy() {
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            if (mHandleMessageReceiver != null) {
                context.unregisterReceiver(mHandleMessageReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ritorna la registration ID da memoria
     * Se non esiste l'App ritornerà una stringa vuota
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PushNotificationManager.class.getSimpleName(),
                Context.MODE_PRIVATE);
        String registrationId = prefs.getString(CommonUtilities.PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Controlla se esiste o se è stato cambiato
        int registeredVersion = prefs.getInt(CommonUtilities.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A registration saved by a different app version is treated as missing and forces a new
        // one.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Controlla se il dispositivo ha o no i play services APK. Se non lo ha visualizza il dialog "enable it"
     */
    public static boolean checkPlayServices(Activity mAct) {
        // Any result other than SUCCESS returns false; a recoverable error shows a dialog, any
        // other error finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mAct);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil
                        .getErrorDialog(resultCode, mAct, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                mAct.finish();
            }
            return false;
        }
        return true;
    }
}
