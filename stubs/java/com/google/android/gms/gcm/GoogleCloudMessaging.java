/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (old play-services, which no
 * registry serves): register() gives the app a registration id generated on the device and kept
 * in the app's preferences, so the same id comes back on later calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(GCMRegistrar.PREFERENCES, Context.MODE_PRIVATE);
        String regId = prefs.getString("regId", null);
        if (regId == null) {
            // A local UUID, not an id issued by GCM servers.
            regId = UUID.randomUUID().toString();
            prefs.edit().putString("regId", regId).commit();
        }
        return regId;
    }
}
