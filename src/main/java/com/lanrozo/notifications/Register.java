/*
 * An AsyncTask that gets a GCM registration ID off the main thread. It stores the ID with the
 * current app version in the same SharedPreferences file that PushNotificationManager reads, then
 * passes it to ServerUtilities.register on the main thread. Storing the version lets
 * PushNotificationManager's version check discard the ID after an app update.
 */
package com.lanrozo.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 Registra il dispositivo al servizio Google Cloud Messaging 
 */

public class Register extends AsyncTask<Void, Integer, Void> {

	private Activity context;
	private GoogleCloudMessaging gcm;
	private String regid;
	
	public Register(final Activity context, final GoogleCloudMessaging gcm){
		super();
		this.context = context;
		this.gcm = gcm;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
            // If register throws IOException, nothing is stored and regid keeps its previous
            // value, which onPostExecute still forwards.
            regid = gcm.register(CommonUtilities.SENDER_ID);

			// Salva il regId per evitare tentativi successivi
			storeRegistrationId(context, regid);
        } catch (IOException ex) { }
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		ServerUtilities.register(context, regid);
    }

	@Override
    protected void onProgressUpdate(Integer... progress) {}
	
	
	/**
	 * Salva la registration ID in memoria.
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = context.getSharedPreferences(
	            PushNotificationManager.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	    int appVersion = PushNotificationManager.getAppVersion(context);
	    Log.i(CommonUtilities.TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(CommonUtilities.PROPERTY_REG_ID, regId);
	    editor.putInt(CommonUtilities.PROPERTY_APP_VERSION, appVersion);
	    // apply() writes asynchronously, so the preferences may not yet be on disk when
	    // onPostExecute runs.
	    editor.apply();
	}
	
}
