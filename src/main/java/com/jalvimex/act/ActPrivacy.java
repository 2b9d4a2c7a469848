/*
 * Shows a web page given in the "url" extra, with JavaScript, zoom gestures and file access
 * enabled. A non-cancelable progress dialog covers each page from load start to finish. Both the
 * close icon and the back key just finish the screen.
 */
package com.jalvimex.act;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.util.AppUtil;

public class ActPrivacy extends ActBase {
	private WebView wv1;
	ProgressDialog pDialog;
	private ImageView btnChiudi;

	@Override
	protected void onCreate(Bundle BC) {
		super.onCreate(BC);
		setContentView(R.layout.layout_act_privacy);

		String loadURL = getIntent().getStringExtra("url");

		// With no URL the web view is never configured and only the close icon works.
		if (loadURL != null && !AppUtil.isEmptyString(loadURL))
		{
			showTitle(getString(R.string.terms_and_conditions));
			initWEBPAGE(loadURL);
			// Must run after initWEBPAGE, because it uses the wv1 and pDialog that method creates.
			listener();
		}

		btnChiudi = (ImageView) findViewById(R.id.btnChiudi);
		btnChiudi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
			});

	}

	private void initWEBPAGE(String loadURL) {

		wv1 = (WebView) findViewById(R.id.webview_augmented);

		wv1.getSettings().setJavaScriptEnabled(true);

		wv1.getSettings().setLoadWithOverviewMode(true);
		wv1.getSettings().setUseWideViewPort(true);
		wv1.getSettings().setBuiltInZoomControls(true);
		wv1.getSettings().setDisplayZoomControls( false);

		wv1.getSettings().setAllowFileAccess(true);

		// Created non-cancelable, so once shown it stays up until onPageFinished dismisses it.
		pDialog = new ProgressDialog(this);
		wv1.getSettings().setAppCacheEnabled(true);
		pDialog.setMessage(getString(R.string.loading_title));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);

		wv1.loadUrl(loadURL);

	}

	private void listener() {
		wv1.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pDialog.show();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pDialog.dismiss();

			}

		});

	}



	@Override
	public void onBackPressed() {
		finish();
	}
}
