package com.jalvimex;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.jalvimex.http.HttpBaseRestClient;

import java.lang.ref.WeakReference;

/**
 * The application class named in the manifest. It keeps the activity on screen (progress dialogs
 * and alerts are shown on it), the app version sent to xs_check_version, hands itself to the
 * http client and creates the channel of the calendar notifications.
 */
public class ApplicationContext extends Application {

    /**
     * The versionCode as text, set in onCreate; sent as current_version by ActSincronizza.
     */
    public static String version;

    /**
     * Held weakly so a closed activity can be garbage collected; getCurrentAct then returns null,
     * and callers must allow for that.
     */
    private static WeakReference<Activity> currentAct;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // versionCode is the integer build number, sent as text. For example, 42 becomes "42".
            version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found. "0" keeps the field non-null once
            // onCreate has run.
            version = "0";
        }

        // senza l'applicazione il client http non ha contesto per la verifica della rete e il token
        HttpBaseRestClient.getInstance().setApp(this);

        // canale delle notifiche del calendario (ActHome.getNotification)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and the name are the same text. Creating a channel whose id already
            // exists does not reset the importance the user chose, so running this on every start
            // is harmless.
            NotificationChannel channel = new NotificationChannel("Checker V3", "Checker V3", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    public static void setCurrentAct(Activity act) {
        currentAct = new WeakReference<Activity>(act);
    }

    /**
     * Returns null before the first setCurrentAct, and after the activity has been collected.
     */
    public static Activity getCurrentAct() {
        return currentAct == null ? null : currentAct.get();
    }
}
