/*
 * Stand-in for JsBridge's BridgeWebView (not served by a registry). The page calls
 * WebViewJavascriptBridge.callHandler(name, data, callback); the shim that BridgeWebViewClient
 * injects hands that to the @JavascriptInterface object "JsBridge" below, which runs the
 * registered handler on the main thread and answers the page's callback.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike JsBridge's BridgeWebView, this stub carries calls only from the page to native code: it
 * offers no way for Java to call a handler in the page and has no default handler.
 */
public class BridgeWebView extends WebView {
    static final String INTERFACE_NAME = "JsBridge";
    static final String SHIM = "javascript:(function(){if(window.WebViewJavascriptBridge)return;"
            + "var callbacks={},seq=0;window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var id='cb_'+(++seq);if(cb)callbacks[id]=cb;"
            + INTERFACE_NAME + ".callHandler(name,typeof data==='string'?data:JSON.stringify(data||{}),id);},"
            + "_handleResponse:function(id,data){var cb=callbacks[id];delete callbacks[id];if(cb)cb(data);}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));})()";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), INTERFACE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public class Bridge {
        @JavascriptInterface
        public void callHandler(String handlerName, String data, String callbackId) {
            post(() -> {
                BridgeHandler handler = handlers.get(handlerName);
                if (handler != null) {
                    handler.handler(data, response -> loadUrl("javascript:WebViewJavascriptBridge._handleResponse("
                            + JSONObject.quote(callbackId) + "," + JSONObject.quote(response) + ")"));
                }
            });
        }
    }
}
