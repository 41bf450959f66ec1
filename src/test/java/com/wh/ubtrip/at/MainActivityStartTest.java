/*
 * Drives MainActivity under Robolectric through its launch: the consent dialog and its two linked
 * pages, the stored consent flag, the version check against PortalBackend, and the offline and
 * back-key exit dialogs. Consent is kept in the "privacyFlag" preferences under "firstPrivacy".
 * Tests read that flag, or preset it to skip the dialog. Each test builds its own activity, either
 * with Robolectric.buildActivity or with the AppTestSupport helpers. Dialogs are found with
 * ShadowDialog.getLatestDialog, so each lookup must come right after the action that opens the
 * dialog; process death is read with ShadowProcess.wasKilled on this pid.
 */
package com.wh.ubtrip.at;

import static com.wh.ubtrip.at.AppTestSupport.PORTAL;
import static com.wh.ubtrip.at.AppTestSupport.click;
import static com.wh.ubtrip.at.AppTestSupport.lastUrl;
import static com.wh.ubtrip.at.AppTestSupport.startPortal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.wh.ubtrip.at.ui.MainActivity;
import com.wh.ubtrip.at.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import portal.PortalBackend;

/** Jobs 1 to 4: privacy consent, its two pages, no network and exit, version check to the portal. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void agreeingStoresConsentAndLoadsPortalAndSecondLaunchAsksNoMore() throws Exception {
        // startPortal is given no launch intent; the assertions below require that the consent
        // flag then reads false and that the WebView's last URL is PORTAL.
        MainActivity activity = startPortal(null).get();
        Context app = RuntimeEnvironment.getApplication();
        // The flag defaults to true when absent, so false can only come from the app having stored
        // consent.
        assertFalse(app.getSharedPreferences("privacyFlag", Context.MODE_PRIVATE).getBoolean("firstPrivacy", true));
        assertEquals(PORTAL, lastUrl(activity));

        // Clearing ShadowDialog drops the first launch's dialog, so a null latest dialog after the
        // second build proves no consent dialog was shown.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void versionCheckErrorFailureOrRefusalStillLoadsThePortal() throws Exception {
        // Presetting firstPrivacy to false skips consent so the version check runs at once; commit
        // makes the value visible before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("privacyFlag", Context.MODE_PRIVATE).edit().putBoolean("firstPrivacy", false).commit();
        // Three failures of the VersionPrompt call: HTTP 500, a connection dropped after the
        // request, and a JSON body with Success false; each must still end on the portal.
        for (MockResponse answer : new MockResponse[]{new MockResponse().setResponseCode(500),
                new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST), new MockResponse().setBody("{\"Success\":false}")}) {
            PortalBackend.serve("V1.0.0", "V1.0.0", new byte[0]);
            // Each pass sets up the backend, then replaces only the VersionPrompt answer with that
            // pass's failure.
            PortalBackend.answer("VersionPrompt", answer);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The portal load follows the network answer rather than setup itself, so the last URL
            // is polled.
            AppTestSupport.waitUntil(() -> PORTAL.equals(lastUrl(activity)));
        }
    }

    @Test
    public void disagreeingEndsTheProcess() throws Exception {
        // No consent is preset, so the consent dialog is the latest dialog and R.id.cancel is its
        // decline button.
        PortalBackend.serve("V1.0.0", "V1.0.0", new byte[0]);
        Robolectric.buildActivity(MainActivity.class).setup();
        click(ShadowDialog.getLatestDialog(), R.id.cancel);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void privacyLinksOpenTheirPagesInWebViewActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The consent dialog's R.id.spannable text carries the clickable links.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.spannable);
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // Titles are in span order: the first link's page must show the first title.
        String[] titles = {"服务协议", "个人信息保护政策"};
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(text);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(titles[i], page.getTitle());
            // The WebView is the first child of the content frame and must have loaded exactly the
            // URL sent as the webViewUrl extra.
            assertEquals(intent.getStringExtra("webViewUrl"), shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
        }
        // Checked after the loop so that, with no spans, the loop cannot pass by running zero
        // times.
        assertEquals(2, links.length);
    }

    @Test
    public void offlineLaunchWarnsAndBackKeyAsksBeforeExit() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is how the app is made to see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = AppTestSupport.launchAndAgree("V1.0.0", "V1.0.0", new byte[0], null).get();
        // After consent, the offline warning must be the latest dialog, read from its tv_msg view.
        assertEquals("暂无网络连接,请检查网络.", message(ShadowDialog.getLatestDialog()));

        pressBack(activity);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出程序吗？", message(exit));
        // Cancelling the exit dialog must leave the process alive; the next back press then
        // confirms with tv_ok and kills it.
        click(exit, R.id.tv_cancel);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        pressBack(activity);
        click(ShadowDialog.getLatestDialog(), R.id.tv_ok);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * Reads R.id.tv_msg, the message view shared by the offline and exit dialogs.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString();
    }

    /**
     * Sends both down and up, like a real key press; the exit dialog must follow from this pair.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
