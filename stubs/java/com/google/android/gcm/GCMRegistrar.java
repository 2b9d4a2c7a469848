/*
 * Stand-in for com.google.android.gcm.GCMRegistrar (the old GCM client jar, which no registry
 * serves): only the members the app calls. The device and manifest checks pass; the "registered
 * on server" flag is kept in the app's preferences beside the registration id.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    /** Preferences file of the push stand-ins (also used by GoogleCloudMessaging). */
    public static final String PREFERENCES = "com.google.android.gcm";

    private GCMRegistrar() {
    }

    /**
     * Empty; the real one throws without GCM support.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean("onServer", flag).apply();
    }
}
