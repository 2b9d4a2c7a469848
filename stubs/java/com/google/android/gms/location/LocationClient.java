/*
 * Stand-in for com.google.android.gms.location.LocationClient (old play-services, which no
 * registry serves), done with the platform LocationManager: connect() reports onConnected(null)
 * on the main thread, getLastLocation() is the newest last known location of the enabled providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private final Runnable notifyConnected = new Runnable() {
        @Override
        public void run() {
            callbacks.onConnected(null);
        }
    };

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        // failedListener is ignored, so onConnectionFailed is never called, unlike the real client
        // when connecting fails.
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        handler.post(notifyConnected);
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacks(notifyConnected);
    }

    /** Null when not connected, with no permission, or when no provider has a location. */
    public Location getLastLocation() {
        if (!connected) return null;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException e) {
                // no location permission: no location
            }
        }
        return best;
    }
}
