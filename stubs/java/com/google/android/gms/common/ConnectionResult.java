/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (old play-services, which no
 * registry serves): the SUCCESS code and the result handed to onConnectionFailed.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
