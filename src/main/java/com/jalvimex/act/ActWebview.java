/*
 * Shows one page in a single WebView, choosing content and title from intent extras, where a
 * non-empty "allegati" takes precedence over "loadurl". PDF links open through an online document
 * viewer, while some page URLs load directly with a progress dialog shown while each page loads.
 * Any other "loadurl" value is treated as an image address and wrapped in generated HTML with no
 * progress dialog. initPDF and initWEBPAGE create the dialog that listener later shows and
 * dismisses, so listener must run after one of them.
 */
package com.jalvimex.act;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.util.AppUtil;

public class ActWebview extends ActBase {

	/**
	 * Created by initPDF or initWEBPAGE; shown on page start and dismissed on page finish by the
	 * client set in listener.
	 */
	ProgressDialog pDialog;

	private WebView webView;

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_act_webview);
		BindaMenu(this);

		Intent intent = this.getIntent();
		String url = intent.getStringExtra("loadurl");
		String linkAllegati = intent.getStringExtra("allegati");

		if(linkAllegati != null && !AppUtil.isEmptyString(linkAllegati)){
			this.showTitle(getString(R.string.Allegati));

			// Any ".pdf" substring anywhere in the link sends it to the viewer, not only a file
			// ending.
			if(linkAllegati.contains(".pdf")){
				initPDF(linkAllegati);
			}
			else{
				initWEBPAGE(linkAllegati,false);
			}

			listener();
		}
		else if (url != null && !AppUtil.isEmptyString(url)) {

			// The substring checks run in order and the first match wins; a URL holding both
			// "creacl.aspx" and "/TM/" gets the "last report" title and a cleared cache.
			if(url.contains("PianiDAzione")){
				this.showTitle(getString(R.string.Ultimo_verbale));
				initPDF(url);
				listener();
			}
			else if(url.contains("creacl.aspx")){
				this.showTitle(getString(R.string.Ultimo_verbale));
				this.initWEBPAGE(url,true);

				listener();
			}
            else if(url.contains("/TM/")){
                this.showTitle(getString(R.string.terms_and_conditions));

                this.initWEBPAGE(url,false);

                listener();
            }
			else {
				// Image branch: MyBrowser keeps followed links inside this view, and no progress
				// dialog is created.
				webView = (WebView) findViewById(R.id.webview_augmented);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setAllowFileAccess(true);
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setWebViewClient(new MyBrowser());
				webView.setWebChromeClient(new WebChromeClient());

				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.setScrollbarFadingEnabled(true);

				final WebSettings webSettings = webView.getSettings();
				webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
				webSettings.setAllowFileAccessFromFileURLs(true);

				webSettings.setDefaultTextEncodingName("utf-8");
                this.showTitle(getString(R.string.Allegati));

				final String mime = "text/html";
				final String encoding = "utf-8";
				// the image URL is escaped so it cannot break out of the src attribute
				final String data = "<!DOCTYPE html>" +
						"<head> " +
						"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> " +
						"</head>" +
						"<body>" +
						"<img style=\"margin:50px;\" src=\"" + TextUtils.htmlEncode(url) + "\" /></body></html>";

				webView.loadDataWithBaseURL("file://", data, mime, encoding, null);
            }
		}

	}

	private void initPDF(String url){
		webView = (WebView) findViewById(R.id.webview_augmented);
		webView.getSettings().setJavaScriptEnabled(true);

		pDialog = new ProgressDialog(this);
		pDialog.setTitle("PDF");
		pDialog.setMessage("Loading...");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);

		// The document URL is appended as the viewer's url query parameter.
		String finalUrl = "https://docs.google.com/viewer?url="+url;
		webView.loadUrl(finalUrl);
	}

	private void initWEBPAGE(String url,final boolean clearCache){
		webView = (WebView) findViewById(R.id.webview_augmented);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAllowFileAccess(true);


		pDialog = new ProgressDialog(this);
		// When true, cached content is dropped so the page is fetched fresh; otherwise the app
		// cache is enabled.
		if(clearCache){
			webView.clearCache(true);
			pDialog.setTitle(getString(R.string.Ultimo_verbale));

		}
		else
			webView.getSettings().setAppCacheEnabled(true);

		pDialog.setMessage("Loading...");
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);

		webView.loadUrl(url);
	}

	/**
	 * Replaces any client set earlier so each page load drives the progress dialog.
	 */
	private void listener(){
		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pDialog.show();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pDialog.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Every followed link loads in this same view; returning true tells the WebView the load was
	 * handled.
	 */
	private class MyBrowser extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
