/*
 * Keeps one shared AsyncHttpClient, created lazily by getInstance, limited to
 * AppConfiguration.maxConnections connections with a 600000 ms (ten minute) timeout.
 * startHttpRequest checks connectivity, adds the saved token as a "token" parameter and sends the
 * request with the HTTP method its service declares, wrapping the callback in an
 * HttpBaseJsonRestResponseManager. setApp must be called first, as the online check, the token
 * lookup and the offline toast all use that context.
 */
package com.jalvimex.http;

import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalvimex.ApplicationContext;
import com.jalvimex.R;
import com.jalvimex.http.components.AppRequest;
import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppLog;
import com.jalvimex.util.AppUtil;
import com.loopj.android.http.AsyncHttpClient;

public class HttpBaseRestClient extends AsyncHttpClient {

	private static HttpBaseRestClient istanza;
	public static final String oAuthToken = "_token";
	private ApplicationContext app;
	private HttpBaseJsonRestResponseManager manager;

	public static HttpBaseRestClient getInstance() {
		if (istanza == null) {
			istanza = new HttpBaseRestClient();
		}

		return istanza;
	}

	public HttpBaseRestClient() {
		super();
		this.setMaxConnections(AppConfiguration.maxConnections);
		this.setTimeout(600000);
	}

	public synchronized void startHttpRequest(final AppRequest request,
			final HttpCallbackInterface callback,final boolean silentMode) {
		// When offline only a toast is shown and the callback is never invoked.
		if (AppUtil.isOnLine(this.app)) {
			AppLog.i("Start http request:" + request.getService().getUrl());
			AppLog.i("params:" + request.getParams().toString());
			// Replaced on every request; the handler keeps its own callback and silentMode.
			manager = new HttpBaseJsonRestResponseManager(callback,silentMode);
			// The token is read from default preferences under the oAuthToken key; with no saved
			// token an empty string is sent.
			request.putParam("token", PreferenceManager.getDefaultSharedPreferences(this.app).getString(oAuthToken, ""));
			switch (request.getService().getMethod()) {
			case GET:
				this.get(request.getService().getUrl(), request.getParams(),manager);
				break;
			case POST:
				this.post(request.getService().getUrl(), request.getParams(),manager);
				break;
			case PUT:
				this.put(request.getService().getUrl(), request.getParams(),manager);
				break;
			case DELETE:
				// DELETE uses the overload that takes a context and headers, here null, so the
				// parameters can still be sent.
				this.delete(app,request.getService().getUrl(), null, request.getParams(), manager);
				break;
			}
		} else
			Toast.makeText(this.app, R.string.Nessuna_connessione_attiva,Toast.LENGTH_LONG).show();
	}



	public ApplicationContext getApp() {
		return app;
	}

	public void setApp(ApplicationContext app) {
		this.app = app;
	}
}
