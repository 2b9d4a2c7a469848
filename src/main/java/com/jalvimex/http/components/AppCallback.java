/*
 * Wraps another HttpCallbackInterface: failures pass straight through to the wrapped callback with
 * all four arguments, while successes are only written to the log and are not forwarded.
 */
package com.jalvimex.http.components;

import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.util.AppLog;

import org.apache.http.Header;

public class AppCallback implements HttpCallbackInterface{
	
	/**
	 * Receives every forwarded failure; it is not null-checked, so it must be set before a failure
	 * arrives.
	 */
	private HttpCallbackInterface actInterface;
	
	public AppCallback(HttpCallbackInterface actInterface){
		this.actInterface=actInterface;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String response) {
		AppLog.i("onSuccess in baseCallback");
		AppLog.i("response: " + response);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
		actInterface.onFailure(statusCode, headers, responseBody, error);
	}
	
}
