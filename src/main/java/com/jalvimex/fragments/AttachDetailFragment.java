/*
 * Shows one attachment whose path and extension were stored in preferences as CURRENT-ATTACH-URL
 * and CURRENT-ATTACH-EXTENSION, with the window marked secure. A pdf extension, in any letter
 * case, renders the file in a PDFView fitted to width. Any other extension embeds the path as an
 * image in a small HTML page loaded into a WebView, where MyBrowser keeps link navigation inside
 * that same WebView.
 */
package com.jalvimex.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.jalvimex.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;

public class AttachDetailFragment extends Fragment implements AdapterView.OnItemClickListener {

    // Views
    private static AttachDetailFragment mAttachDetailFragment;
    public SharedPreferences sp;
    private View mView;

    public AttachDetailFragment() {}

    public  static AttachDetailFragment newInstance(int type) {
        // Each call replaces the shared static mAttachDetailFragment with the new instance.
        mAttachDetailFragment = new AttachDetailFragment();
        // Supply position input as an argument.
        Bundle args = new Bundle();
        args.putInt("position", type);
        mAttachDetailFragment.setArguments(args);
        return mAttachDetailFragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.attach_detail_fragment, container, false);

        Typeface.createFromAsset(getActivity().getAssets(), "font/helveticaneueltstd_hv.ttf");
        // FLAG_SECURE blocks screenshots and screen recording; it is set on the hosting activity's
        // whole window and is not cleared here.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Empty defaults mean a missing extension falls to the WebView branch with an empty image
        // source.
        String selected_file_EXTENSION = sp.getString("CURRENT-ATTACH-EXTENSION","");
        String selected_file_URL = sp.getString("CURRENT-ATTACH-URL","");

        if(selected_file_EXTENSION.toLowerCase().equals("pdf")){
            final PDFView pdfView = (PDFView) mView.findViewById(R.id.pdfView);
            pdfView.setVisibility(View.VISIBLE);

            Uri uri = Uri.parse(selected_file_URL);
            // The parsed URI's string form is used directly as the file path; if no file exists
            // there, the PDFView stays visible but empty.
            File file = new File(uri.toString());
            if(file.exists()) {
                pdfView.fromFile(file)
                        .defaultPage(0)
                        .enableSwipe(true)
                        .onRender(new OnRenderListener() {
                            @Override
                            public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                                // Fitting to width waits for the first render, when the page size
                                // is known.
                                pdfView.fitToWidth();
                            }
                        })
                        .load();
            }
        }
        else {
            WebView wv = (WebView) mView.findViewById(R.id.webview);
            wv.setVisibility(View.VISIBLE);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setAllowFileAccess(true);
            wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            wv.setWebViewClient(new MyBrowser());
            wv.setWebChromeClient(new WebChromeClient());
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.setScrollbarFadingEnabled(true);
            WebSettings settings = wv.getSettings();
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setDefaultTextEncodingName("utf-8");

            wv.loadDataWithBaseURL("file://","<!DOCTYPE html><head> <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> </head><body><img style=\"margin:50px;\" src=\"" + TextUtils.htmlEncode(selected_file_URL) + "\" /></body></html>", "text/html", "utf-8", null);
        }

        return mView;
    }

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webpageView, String url) {
            // Every navigated URL is loaded into this same WebView, and returning true tells it
            // the load was handled here.
            webpageView.loadUrl(url);
            return true;
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
