/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesClient (old play-services, which no
 * registry serves): the two listener interfaces LocationClient reports to.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
