/*
 * Starts HTTP calls through the HttpBaseRestClient singleton and shows or hides progress
 * indicators on the activity that ApplicationContext reports as current. One static dialog is
 * shared by showProgress and hideProgress.
 */
package com.jalvimex.http.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.jalvimex.ApplicationContext;
import com.jalvimex.R;
import com.jalvimex.http.HttpBaseRestClient;
import com.jalvimex.http.components.AppRequest;
import com.jalvimex.http.components.AppService;
import com.jalvimex.util.AppLog;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	
	private static Dialog progress;
	
	/**
	 * Synchronised on the class, so concurrent starts run one at a time. A callback supplied by
	 * the service wins over the argument, and the final callback must be non-null because its
	 * class name is logged. Null params keep the request's own fresh set.
	 */
	public static synchronized void startHttpService(AppService service, RequestParams params, boolean isUi, HttpCallbackInterface callback){
		AppRequest request=new AppRequest(service);
		if(params!=null)request.setParams(params);
		if(service.getCallback()!=null){
			callback=service.getCallback();
		}
		AppLog.i("debug - startHttpService: " + request.getService().getUrl());
		AppLog.i("debug - startHttpService max conn: " + HttpBaseRestClient.getInstance().getMaxConnections());
		AppLog.i("debug - startHttpService callback: " + callback.getClass().getSimpleName());
		HttpBaseRestClient.getInstance().startHttpRequest(request, callback, isUi);
	}
	
	public static void showProgress(String text){
		AppLog.i("HttpUtil showProgress");
		Activity a=ApplicationContext.getCurrentAct();
		// A new dialog is built only when none is showing and the activity is not finishing, so
		// repeated calls do not stack dialogs.
		if(progress==null || !progress.isShowing()){
			
			if(!a.isFinishing() ){
				//title,text
				progress=ProgressDialog.show(a, a.getString(R.string.loading_title), text);
			}
		}
	}
	
	public static void showProgress(){
		Activity a=ApplicationContext.getCurrentAct();
		showProgress(a.getString(R.string.loading_text));
	}
	
	public static boolean hideProgress(){
		AppLog.i("HttpUtil hideProgress");
		// Returns true only when a visible dialog was dismissed.
		if(progress!=null && progress.isShowing()){
			progress.dismiss();
			return true;
		}else{
			return false;
		}
	}
	
	public static void showActionBarProgress(){
		Activity a=ApplicationContext.getCurrentAct();
		a.setProgressBarIndeterminateVisibility(Boolean.TRUE);
	}
	
	public static void hideActionBarProgress(){
		Activity a=ApplicationContext.getCurrentAct();
		a.setProgressBarIndeterminateVisibility(Boolean.FALSE);
	}

}
