/*
 * Robolectric tests of the taxi page flow. MainActivity's gotoGdTaxi starts AMapWebActivity, and
 * the tests then call the page's bridge handlers the way page script would. Each test begins from
 * a loaded portal. call invokes a handler through the JsBridge interface and idles the main looper
 * so that posted work runs. response rebuilds the exact callback URL the bridge loads for callback
 * id cb.
 */
package com.wh.ubtrip.at;

import static com.wh.ubtrip.at.AppTestSupport.lastUrl;
import static com.wh.ubtrip.at.AppTestSupport.mobile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.wh.ubtrip.at.ui.AMapWebActivity;
import com.wh.ubtrip.at.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 14: mobile.gotoGdTaxi opens the map-taxi page, whose bridge handlers the page calls. */
@RunWith(RobolectricTestRunner.class)
public class AMapWebTest {
    /**
     * The portal activity, already showing the portal URL, as returned by startPortal.
     */
    private MainActivity main;

    @Before
    public void startPortal() throws Exception {
        main = AppTestSupport.startPortal(null).get();
    }

    @Test
    public void taxiPageOpensForResultRunsItsHandlersAndClosesBackToThePage() {
        // The JSON carries the page url and param.defaultTitle, and defaultTitle becomes the new
        // page's title.
        mobile(main).gotoGdTaxi("{\"url\":\"https://taxi.example/\",\"param\":{\"defaultTitle\":\"打车\"}}");
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 99 is the request code under which MainActivity starts the page; it is reused below to
        // deliver the page's result.
        assertEquals(99, started.requestCode);
        AMapWebActivity page = Robolectric.buildActivity(AMapWebActivity.class, started.intent).setup().get();
        BridgeWebView webView = bridgeWebView(page);
        assertEquals("打车", page.getTitle());
        assertEquals("https://taxi.example/", shadowOf(webView).getLastLoadedUrl());

        // Finishing the page load triggers script injection, which shows up as a javascript: URL
        // that adds a loader.js script tag.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://taxi.example/");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("s.src=\"loader.js\""));

        call(webView, "setTitle", "{\"title\":\"新标题\"}");
        assertEquals("新标题", page.getTitle());
        // A call without a title key is only required not to throw; there is no assertion after
        // it.
        call(webView, "setTitle", "{}");

        call(webView, "setClipboard", "{\"text\":\"复制的文字\"}");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制的文字", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        call(webView, "pushWindow", "{\"url\":\"https://taxi.example/2\",\"param\":{\"defaultTitle\":\"第二页\"}}");
        Intent pushed = shadowOf(page).getNextStartedActivity();
        assertEquals(AMapWebActivity.class.getName(), pushed.getComponent().getClassName());
        assertEquals("https://taxi.example/2", pushed.getStringExtra("url"));
        assertEquals("第二页", pushed.getStringExtra("title"));
        // Without param, pushWindow still opens a new page with the given url.
        call(webView, "pushWindow", "{\"url\":\"https://taxi.example/3\"}");
        assertEquals("https://taxi.example/3", shadowOf(page).getNextStartedActivity().getStringExtra("url"));

        call(webView, "popWindow", "");
        assertTrue(page.isFinishing());

        // Delivering the result back to the portal activity makes it tell its web page that the
        // taxi page closed.
        shadowOf(main).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
        assertEquals("javascript:onCloseWebview();", lastUrl(main));

        // Data without param still opens the page for a result, with just the url.
        mobile(main).gotoGdTaxi("{\"url\":\"https://taxi.example/\"}");
        assertEquals("https://taxi.example/", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }

    @Test
    public void emptyDataOpensTheExamplePage() {
        // Empty data falls back to the bundled example page with a fixed test title, and it is
        // started plainly rather than for a result.
        mobile(main).gotoGdTaxi("");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals("file:///android_asset/ExampleApp_injection.html", started.getStringExtra("url"));
        assertEquals("我是测试标题", started.getStringExtra("title"));
    }

    @Test
    public void currentLocationIsTheGpsFixInGcj02OrError1WithoutPermission() {
        mobile(main).gotoGdTaxi("");
        AMapWebActivity page = Robolectric.buildActivity(AMapWebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        BridgeWebView webView = bridgeWebView(page);

        // Without location permission the handler answers zero coordinates with error 1.
        call(webView, "getCurrentLocation", "");
        assertEquals(response("{\"latitude\":0,\"longitude\":0,\"error\":1}"), shadowOf(webView).getLastLoadedUrl());

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.907333);
        fix.setLongitude(116.391278);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation makes this GPS fix the provider's last known location, which the second
        // call then converts.
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        call(webView, "getCurrentLocation", "");
        // WGS-84 to GCJ-02 moves a Beijing fix about 0.0014 north and 0.0062 east
        assertEquals(response("{\"latitude\":39.908734,\"longitude\":116.397519,\"error\":null}"), shadowOf(webView).getLastLoadedUrl());
    }

    private static BridgeWebView bridgeWebView(Activity page) {
        // The BridgeWebView is the content frame's only child, because setContentView was given
        // the view directly.
        return (BridgeWebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a handler as the page's JS does, through the bridge's JavaScript interface. */
    private static void call(BridgeWebView webView, String handler, String data) {
        ((BridgeWebView.Bridge) shadowOf(webView).getJavascriptInterface("JsBridge")).callHandler(handler, data, "cb");
        // Idling the main looper runs the work the bridge posted, so the handler's response has
        // been loaded before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String response(String json) {
        // JSONObject.quote turns the JSON into a quoted, escaped string literal, as the bridge
        // passes it to _handleResponse.
        return "javascript:WebViewJavascriptBridge._handleResponse(\"cb\"," + org.json.JSONObject.quote(json) + ")";
    }
}
