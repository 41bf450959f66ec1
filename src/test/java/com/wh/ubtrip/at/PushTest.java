/*
 * Checks that the push SDK's client id, its alias bind and unbind results, and push payloads reach
 * the portal page as javascript: calls on MainActivity's WebView. A push arrives in one of three
 * ways: extras on the launch intent, PushIntentService.onReceiveMessageData while the app runs, or
 * a new intent to the running activity. Each must reach the page as the same literal PUSH, but
 * each way calls a different page function. Results posted to the main thread are read after
 * idling its looper.
 */
package com.wh.ubtrip.at;

import static com.wh.ubtrip.at.AppTestSupport.lastUrl;
import static com.wh.ubtrip.at.AppTestSupport.mobile;
import static com.wh.ubtrip.at.AppTestSupport.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.igexin.sdk.message.GTTransmitMessage;
import com.wh.ubtrip.at.common.PushIntentService;
import com.wh.ubtrip.at.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/** Job 10: the push SDK's client id, alias results and messages reach the page. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Single-quoted object literal built from userId, type and value, in that order.
     */
    private static final String PUSH = "{'userId':'7', 'type':'order', 'value':'123'}";

    private static Intent pushExtras() {
        return new Intent().putExtra("userId", "7").putExtra("type", "order").putExtra("value", "123");
    }

    @Test
    public void clientIdAliasResultsAndPushesReachThePage() throws Exception {
        ActivityController<MainActivity> controller = AppTestSupport.startPortal(pushExtras());
        MainActivity activity = controller.get();
        WebView webView = webView(activity);

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // The launch-intent push is delivered once the page reaches 100%.
        assertEquals("javascript:ReceiveAppStartPush(" + PUSH + ")", lastUrl(activity));

        mobile(activity).bindAlias("u1");
        shadowOf(Looper.getMainLooper()).idle();
        // Status '0' with a 32-digit lowercase hex client id marks a successful bind.
        assertTrue(lastUrl(activity), lastUrl(activity).matches(
                "javascript:ReceiveBindAliasResult\\(\\{'clientId':'[0-9a-f]{32}', 'status':'0'\\}\\)"));

        mobile(activity).unBindAlias("u1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastUrl(activity), lastUrl(activity).matches(".*ReceiveUnBindAliasResult.*'status':'0'.*"));

        // A JSON payload fed straight to the service must reach the page as the front push.
        new PushIntentService().onReceiveMessageData(RuntimeEnvironment.getApplication(),
                new GTTransmitMessage("{\"userId\":\"7\",\"type\":\"order\",\"value\":\"123\"}".getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:ReceiveAppFrontPush(" + PUSH + ")", lastUrl(activity));

        // A new intent to the already running activity is the background path.
        controller.newIntent(pushExtras());
        assertEquals("javascript:ReceiveAppBackgroundPush(" + PUSH + ")", lastUrl(activity));
    }

    @Test
    public void unbindingAnAliasNeverBoundFails() throws Exception {
        MainActivity activity = AppTestSupport.startPortal(null).get();
        mobile(activity).unBindAlias("never-bound");
        shadowOf(Looper.getMainLooper()).idle();
        // Unbinding an alias never bound must report a non-zero numeric status.
        assertTrue(lastUrl(activity), lastUrl(activity).matches(".*ReceiveUnBindAliasResult.*'status':'[1-9][0-9]*'.*"));
    }

    @Test
    public void bindingBeforeTheClientIdArrivesAsksToBindAgain() throws Exception {
        MainActivity activity = AppTestSupport.launchAndAgree("V1.0.0", "V1.0.0", new byte[0], null).get();
        // Built on the activity right after launch, before any client id; the answer must carry an
        // empty clientId and a text status asking to bind again.
        activity.new JavaScriptinterface(activity).bindAlias("u1");
        assertEquals("javascript:ReceiveBindAliasResult({'clientId':'', 'status':'未获取到cid，请重新绑定'})", lastUrl(activity));
    }
}
