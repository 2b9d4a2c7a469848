/*
 * Parses a push payload with Gson into a PushNotificationModel and attaches the Intent its
 * notification should launch. The target activity depends on whether the default SharedPreferences
 * hold a "_token" key and on the model's id. The raw JSON is attached as the "INTENT-DATA" extra,
 * so the opened screen receives the full payload.
 */
package com.jalvimex.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalvimex.act.ActHome;
import com.jalvimex.act.ActLogin;
import com.jalvimex.act.ActShowNotification;
import com.jalvimex.act.ActSincronizza;
import com.jalvimex.pushnotification.models.PushNotificationModel;
import com.google.gson.Gson;

public class UtilNotification {

    /**
     * One Gson instance is shared by all calls; fromJson keeps no per-call state in it.
     */
    private static Gson gson = new Gson();

    public static PushNotificationModel createNotification(Context context, String json) {
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        PushNotificationModel model = gson.fromJson(json, PushNotificationModel.class);

        Intent intent = new Intent();
 
       // Only the presence of the key decides the branch; its stored value is never read here.
       if (prefs.contains("_token")) {
            intent = createIntentUserLogged(context, model);
        } else {
            intent = createIntentUserNotLogged(context, model);
        }
 
        // Added after either branch, so every returned intent carries the full JSON, whichever
        // activity it targets.
        intent.putExtra("INTENT-DATA", json);
        model.setIntent(intent);
 
        return model;
    }
     
    /**
     * Id 1 opens ActShowNotification, id 2 opens ActSincronizza and any other id opens ActHome.
     */
    private static Intent createIntentUserLogged(Context context, PushNotificationModel model) {
         
        Intent intent = null;
         
        switch (model.getId()) {
        case 1:
            intent = new Intent(context, ActShowNotification.class);
            break;
        case 2:
            intent = new Intent(context, ActSincronizza.class);
            break;
        default:
            intent = new Intent(context, ActHome.class);
        }
        return intent;
         
    }
 
    /**
     * Without a token, id 1 still opens ActShowNotification. Every other id, including 2, leads to
     * ActLogin instead.
     */
    private static Intent createIntentUserNotLogged(Context context, PushNotificationModel model) {
         
        Intent intent = null;
         
        if(model.getId() != 1) {
            intent = new Intent(context, ActLogin.class);
        } else {
            intent = new Intent(context, ActShowNotification.class);
        }
         
        return intent;
         
    }
 
}
