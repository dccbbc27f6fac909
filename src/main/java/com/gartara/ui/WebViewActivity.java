/*
 * Shows a web page whose URL arrives in the keyExtraUrl intent extra, with JavaScript enabled, and
 * titles the action bar from keyTitleActivity when given. Links stay inside the WebView, and the
 * progress bar is hidden once a page finishes loading.
 */
package com.gartara.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gartara.R;
import com.gartara.MasterActivity;
import com.gartara.utils.AppConstants;

public class WebViewActivity extends MasterActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_webview);
        //Set title for activity
        String titleActivity = getIntent().getStringExtra(AppConstants.keyTitleActivity);
        // Without a title extra the action bar keeps its default title.
        if (titleActivity != null) {
            getActionBar().setTitle(titleActivity);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBarWebview);
        String url = getIntent().getStringExtra(AppConstants.keyExtraUrl);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link navigation inside this
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar is only ever hidden, never shown again, so later navigations inside the
                // page show no progress.
                progressBar.setVisibility(View.GONE);
            }
        });

        setupActionBar();
    }

    @Override
    public int getSelectedMenuId() {
        return 0;
    }
}
