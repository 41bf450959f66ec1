/* Stand-in for JsBridge (not served by a registry): adds a script element to the page. */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;

import org.json.JSONObject;

public class BridgeUtil {

    public static void webViewLoadJs(WebView view, String scriptUrl) {
        view.loadUrl("javascript:(function(){var s=document.createElement('script');s.src="
                + JSONObject.quote(scriptUrl) + ";document.body.appendChild(s);})()");
    }
}
