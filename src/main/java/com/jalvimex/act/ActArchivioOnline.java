package com.jalvimex.act;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvimex.R;
import com.jalvimex.act.base.ActBase;
import com.jalvimex.util.AppConfiguration;
import com.jalvimex.util.AppConstants;

/**
 * Side-menu entry "Archivio online" (module MODULO_ARCHIVIO_ONLINE): the online archive in a
 * WebView. The archive site (MODULO_ARCHIVIO_ONLINE_URL) is opened on its token page
 * (AppConfiguration.url_archivio_online) with the session token, so no second login is asked.
 */
public class ActArchivioOnline extends ActBase {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_act_archivio_online);
        BindaMenu(this);

        String base = AppConstants.MODULO_ARCHIVIO_ONLINE_URL();
        // Adds the slash once, so base "a" and base "a/" both join as "a/" followed by the page
        // name.
        if (!base.endsWith("/"))
            base = base + "/";
        // The token is URI-encoded so characters such as + or & cannot break the query. With no
        // stored token the value is empty.
        String url = base + AppConfiguration.url_archivio_online + "?token=" + Uri.encode(sp.getString("_token", ""));

        WebView webView = (WebView) findViewById(R.id.webview_archivio);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // i link dell'archivio restano nella WebView
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
