package com.wh.ubtrip.at;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.wh.ubtrip.at.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import portal.PortalBackend;

/** Plays the user and the device around MainActivity for the tests and AppStart. */
final class AppTestSupport {
    static final String PORTAL = "https://www.h5-portal.example/h5/#/index?DeviceType=Android&Version=V1.0.0";

    private AppTestSupport() {
    }

    /** The backend knows versions up to latest and allows oldest on; MainActivity is launched with intent and 同意 tapped. */
    static ActivityController<MainActivity> launchAndAgree(String latest, String oldest, byte[] apk, Intent intent) throws Exception {
        PortalBackend.serve(latest, oldest, apk);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        click(ShadowDialog.getLatestDialog(), R.id.sure);
        return controller;
    }

    /** Launches with no newer version, agrees, and waits until the portal is loaded. */
    static ActivityController<MainActivity> startPortal(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = launchAndAgree("V1.0.0", "V1.0.0", new byte[0], intent);
        waitUntil(() -> PORTAL.equals(lastUrl(controller.get())));
        return controller;
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static String lastUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static MainActivity.JavaScriptinterface mobile(MainActivity activity) {
        return (MainActivity.JavaScriptinterface) shadowOf(webView(activity)).getJavascriptInterface("mobile");
    }

    /** Plays the user's answer to the last permission request. */
    static void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as the app's background threads post back to it. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
