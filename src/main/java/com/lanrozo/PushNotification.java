package com.lanrozo;

import android.app.Activity;

import com.lanrozo.notifications.PushNotificationManager;
import com.lanrozo.notifications.ServerUtilities;

/**
 * Classe per register dei dispositivi attraverso PushNotification
 */

public class PushNotification {
    private Activity act;

    private PushNotificationManager pushManager;

    /**
     * Setta la gestione della registrazione al server attraverso una clas custom o attraverso GCM android
     */
    public PushNotification(final Activity act, final boolean customServerRegistration) {
        this.act = act;
        ServerUtilities.CUSTOM_SERVER_REGISTRATION = customServerRegistration;
    }

    /**
     * Returns false when Play services are missing; PushNotificationManager.checkPlayServices may
     * then show a dialog or finish the activity.
     */
    public boolean register() {
        if (PushNotificationManager.checkPlayServices(act)) {
            pushManager = new PushNotificationManager(act);
            pushManager.register();
            return true;
        }
        return false;
    }
}
