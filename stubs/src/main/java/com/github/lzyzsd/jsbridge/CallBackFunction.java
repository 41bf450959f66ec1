/* Stand-in for JsBridge (not served by a registry): answers the page's callback. */
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
