/*
 * Hosts a BridgeWebView page whose URL and title arrive as the "url" and "title" intent extras.
 * Native bridge handlers are registered before the page is loaded. openAMapUrl builds the intent
 * and either starts it plainly or starts it for a result, so the caller's onActivityResult can
 * react when the page closes.
 */
package com.wh.ubtrip.at.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.wh.ubtrip.at.utils.ESBridgeHandlers;

/**
 * 高德打车页面，页面通过 JsBridge 调用 ESBridgeHandlers 中的本地方法
 */
public class AMapWebActivity extends BaseActivity {

    public static void openAMapUrl(Activity act, String url, String title) {
        // A plain start; the request code 0 has no effect because forResult is false.
        openAMapUrl(act, url, title, false, 0);
    }

    public static void openAMapUrl(Activity act, String url, String title, boolean forResult, int requestCode) {
        Intent intent = new Intent(act, AMapWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        if (forResult) {
            act.startActivityForResult(intent, requestCode);
        } else {
            act.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BridgeWebView bridgeWebView = new BridgeWebView(this);
        setContentView(bridgeWebView);
        setTitle(getIntent().getStringExtra("title"));

        // The handlers and the injected script are set up before loadUrl, so they already exist
        // when the page begins to run.
        ESBridgeHandlers.regGetCurrentLocation(this, bridgeWebView);
        ESBridgeHandlers.regPopWindow(this, bridgeWebView);
        ESBridgeHandlers.regSetClipboard(this, bridgeWebView);
        ESBridgeHandlers.regSetTitle(this, bridgeWebView);
        ESBridgeHandlers.regPushWindow(this, bridgeWebView);
        ESBridgeHandlers.injectionJs(this, bridgeWebView);

        bridgeWebView.loadUrl(getIntent().getStringExtra("url"));
    }
}
