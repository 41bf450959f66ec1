/*
 * Shows a single web page that fills the screen, taking its URL from the webViewUrl extra and its
 * title from the webViewTitle extra.
 */
package com.wh.ubtrip.at.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 显示服务协议、隐私政策等网页
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("webViewTitle"));
        // Setting a plain WebViewClient makes link navigation stay inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("webViewUrl"));
    }
}
