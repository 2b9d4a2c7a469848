/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (old play-services, which no
 * registry serves): the services are always reported available (SUCCESS), as the push and
 * location stand-ins need nothing else.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Always SUCCESS; the real one checks the installed services.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services non disponibili (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
