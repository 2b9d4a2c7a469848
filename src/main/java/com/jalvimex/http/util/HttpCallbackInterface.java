/*
 * Contract for receiving an HTTP result, split into a failure handler and a success handler.
 */
package com.jalvimex.http.util;

import org.apache.http.Header;

public interface HttpCallbackInterface {
	public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error);
	public void onSuccess(int statusCode, Header[] headers, String response);

}
