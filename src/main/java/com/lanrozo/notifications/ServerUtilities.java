/*
 * Posts this device's GCM registration and device details to the app's push server through one
 * shared AsyncHttpClient. register() builds the target URL from the app's base URL plus a string
 * resource and stores it in the static url field. get() and post() both use that field, so they
 * reach the right address only after register() has run at least once. Setting
 * CUSTOM_SERVER_REGISTRATION to true makes register() return at once, leaving url unassigned.
 */
package com.lanrozo.notifications;

import android.content.Context;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lanrozo.R;

import java.util.Locale;

import org.apache.http.Header;

/**
 * Util to post on the push notification server
 */
public final class ServerUtilities {

    private static String url;
    public static boolean CUSTOM_SERVER_REGISTRATION;

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(url, params, handler);
    }

    public static void post(RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }

    /**
     * Registrazione dispositivo al server
     */
    public static void register(final Context context, final String regId) {
        if (CUSTOM_SERVER_REGISTRATION) return;

        url = com.jalvimex.util.AppConfiguration.base_url(context) + context.getString(R.string.push_notification_server_url);
        RequestParams params = new RequestParams();
        params.put("regId", regId);
        params.put("VERSION_SDK", Build.VERSION.SDK);
        params.put("VERSION_SO", Build.VERSION.RELEASE);
        params.put("SO", "1");
        params.put("DEVICE_MODEL", Build.MODEL);
        params.put("DEVICE_BRAND", Build.BRAND);
        // getISO3Language gives a three-letter code, for example "eng" for English.
        params.add("LANGUAGE", Locale.getDefault().getISO3Language());

        post(params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // Success only records the registered-on-server flag through GCMRegistrar; the
                // response body is ignored.
                GCMRegistrar.setRegisteredOnServer(context, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // The device is not marked registered on failure, so a failed post is retried
                // through this flag.
                GCMRegistrar.setRegisteredOnServer(context, false);
            }
        });
    }

}
