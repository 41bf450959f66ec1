/*
 * A manual entry point that launches MainActivity against a backend whose latest and oldest
 * versions are both V1.0.0, with an empty APK. It prints the privacy dialog text and taps agree.
 * It then waits until the web view has loaded something and checks that the URL is the portal.
 */
package com.wh.ubtrip.at;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.wh.ubtrip.at.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalBackend;

/** The start: `mvn test -Dtest=AppStart` launches the app as a user would and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PortalBackend.serve("V1.0.0", "V1.0.0", new byte[0]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView privacy = ShadowDialog.getLatestDialog().findViewById(R.id.spannable);
        System.out.println("隐私政策对话框: " + privacy.getText());
        AppTestSupport.click(ShadowDialog.getLatestDialog(), R.id.sure);
        // waitUntil keeps idling the main looper for up to 20 s, so work that background threads
        // post back has a chance to run.
        AppTestSupport.waitUntil(() -> AppTestSupport.lastUrl(activity) != null);
        System.out.println("WebView 加载: " + AppTestSupport.lastUrl(activity));
        assertEquals(AppTestSupport.PORTAL, AppTestSupport.lastUrl(activity));
    }
}
