/*
 * Pairs an AppService with the RequestParams sent for it. Callers add entries through putParam or
 * replace the whole set, and getParams stamps the service's action under the command key before
 * handing the params out.
 */
package com.jalvimex.http.components;

import com.loopj.android.http.RequestParams;

public class AppRequest {
	
	private AppService service;
	private RequestParams params = new RequestParams();
	
	public AppRequest(AppService service){
		this.service=service;
		params=new RequestParams();
	}
	
	public AppRequest(AppService service, RequestParams params){
		this.service=service;
		this.params=params;
	}

	public AppService getService() {
		return service;
	}

	public void setService(AppService service) {
		this.service = service;
	}

	public RequestParams getParams() {
		// Runs on every read and overwrites any earlier command entry, so the service must be set
		// before the params are read.
		params.put("command", service.getAction());
		return params;
	}

	public void setParams(RequestParams params) {
		this.params = params;
	}

	public void putParam(String k, Object v) {
		params.put(k, v);
	}

	
	
}
