package com.jalvimex.http.components;

import com.jalvimex.http.HttpBaseRestClient;
import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.http.util.METHOD;
import com.jalvimex.util.AppConfiguration;

/**
 * A command of the Connector: the action is sent as the "command" parameter, always by POST to
 * the connector URL.
 */
public class AppService {

	private String action;

	public AppService(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	public String getUrl() {
		// The URL is read from AppConfiguration on every call, so it follows the current app of
		// the shared client.
		return AppConfiguration.server_url(HttpBaseRestClient.getInstance().getApp());
	}

	public METHOD getMethod() {
		return METHOD.POST;
	}

	/**
	 * No service carries its own callback: the caller's one is used (HttpUtil.startHttpService).
	 */
	public HttpCallbackInterface getCallback() {
		return null;
	}
}
