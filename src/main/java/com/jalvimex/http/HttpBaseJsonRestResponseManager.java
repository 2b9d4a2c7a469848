/*
 * Bridges loopj's JsonHttpResponseHandler to the app's HttpCallbackInterface: each event is
 * logged, onStart and onFinish show and hide the shared progress indicator unless silentMode is
 * set, and success and failure go to the callback with status, headers and the body as a string.
 */
package com.jalvimex.http;

import com.jalvimex.http.util.HttpCallbackInterface;
import com.jalvimex.http.util.HttpUtil;
import com.jalvimex.util.AppLog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;

public class HttpBaseJsonRestResponseManager extends JsonHttpResponseHandler {


    private HttpCallbackInterface callback;
    /**
     * When true, the request runs with no progress indicator.
     */
    private boolean silentMode=false;

    public HttpBaseJsonRestResponseManager(HttpCallbackInterface callback, boolean silentMode) {
        super();
        this.callback = callback;
        this.silentMode=silentMode;
    }


     @Override
     public void onStart() {
         super.onStart();
         AppLog.i("onStart");
         if (!silentMode) HttpUtil.showProgress();
     }

     @Override
     public void onFinish() {
         super.onFinish();
         AppLog.i("onFinish");
         if (!silentMode) HttpUtil.hideProgress();
     }

     @Override
     public void onSuccess(int statusCode, Header[] headers, String response) {
         AppLog.i("onSuccess");
         callback.onSuccess(statusCode,headers,response);
     }

     @Override
     public void onFailure(int statusCode, Header[] headers,String responseBody,  Throwable e) {
       AppLog.i("onFailure");
       callback.onFailure(statusCode, headers,responseBody, e);
     }
}
