/*
 * Stand-in for com.github.javiersantos.appupdater.AppUpdater (an update checker no registry
 * serves): the settings the app gives are accepted; start() shows nothing, as there is no update
 * XML it could read here (ActHome only calls it when AppConstants.MODULO_UPDATE_APP, which is false).
 */
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.content.DialogInterface;

import com.github.javiersantos.appupdater.enums.Display;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

public class AppUpdater {

    public AppUpdater(Context context) {
    }

    /**
     * These setters ignore their argument; the real AppUpdater applies them.
     */
    public AppUpdater setDisplay(Display display) {
        return this;
    }

    public AppUpdater setUpdateFrom(UpdateFrom updateFrom) {
        return this;
    }

    public AppUpdater setCancelable(boolean cancelable) {
        return this;
    }

    public AppUpdater setButtonDoNotShowAgain(String text) {
        return this;
    }

    public AppUpdater setUpdateXML(String xmlUrl) {
        return this;
    }

    public AppUpdater setButtonUpdateClickListener(DialogInterface.OnClickListener listener) {
        return this;
    }

    public void start() {
    }
}
