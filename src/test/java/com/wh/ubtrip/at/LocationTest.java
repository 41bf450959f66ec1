/*
 * Robolectric tests of MainActivity's requestLocation. Each test starts from the portal, sets up
 * permission, network and location-service state, and checks the
 * javascript:didReceiveLocation(lng, lat, status) URL the web view last loaded. Status 0 carries a
 * converted fix, 1 follows a denied permission or a declined location-service prompt, 3 means no
 * network, and any other value is the SDK's error code.
 */
package com.wh.ubtrip.at;

import static com.wh.ubtrip.at.AppTestSupport.answerPermissions;
import static com.wh.ubtrip.at.AppTestSupport.click;
import static com.wh.ubtrip.at.AppTestSupport.lastUrl;
import static com.wh.ubtrip.at.AppTestSupport.mobile;
import static com.wh.ubtrip.at.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.wh.ubtrip.at.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** Job 9: mobile.requestLocation answers didReceiveLocation(lng, lat, status) in BD-09. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startPortal() throws Exception {
        controller = AppTestSupport.startPortal(null);
        activity = controller.get();
    }

    @Test
    public void grantedLocationSendsTheFixInBd09() {
        // The argument is a timeout; the failure test below shows it becoming the location
        // option's HTTP timeout.
        mobile(activity).requestLocation(5);
        // Granting the permission is what makes the activity create and start its location client.
        answerPermissions(activity, true);
        assertNotNull(activity.mlocationClient);

        // the location SDK's fix, GCJ-02 (the SDK gives none under Robolectric)
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        fix.setLatitude(39.908692);
        fix.setLongitude(116.397477);
        // The listener is fed directly. The GCJ-02 fix 39.908692, 116.397477 comes out in BD-09 as
        // about 39.9151, 116.4039, roughly 0.0064 higher on both axes.
        activity.new MyLocationListener().onLocationChanged(fix);

        // The regex keeps only the text inside the parentheses, and splitting on ", " gives
        // longitude, latitude and status in that order.
        String[] args = lastUrl(activity).replaceAll(".*\\((.*)\\)", "$1").split(", ");
        assertEquals(116.4039, Double.parseDouble(args[0]), 0.0002);
        assertEquals(39.9151, Double.parseDouble(args[1]), 0.0002);
        assertEquals("0", args[2]);
    }

    @Test
    public void failureSendsItsCodeAndEachClientIsDestroyedOnTheNextRequestOrOnLeaving() throws Exception {
        mobile(activity).requestLocation(8000);
        answerPermissions(activity, true);
        // The requestLocation argument, 8000 here, is applied as the option's HTTP timeout.
        assertEquals(8000, activity.mLocationOption.getHttpTimeOut());
        AMapLocation failure = new AMapLocation("");
        failure.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
        activity.new MyLocationListener().onLocationChanged(failure);
        // A failed fix sends zero coordinates together with the SDK's own error code as the
        // status.
        assertEquals(didReceive(AMapLocation.ERROR_CODE_FAILURE_CONNECTION), lastUrl(activity));

        AMapLocationClient first = activity.mlocationClient;
        mobile(activity).requestLocation(8000);
        // A new request must stop the previous client, and destroying the activity must stop the
        // current one. Both are polled with waitUntil rather than checked once.
        waitUntil(() -> !first.isStarted());
        controller.pause().stop().destroy();
        waitUntil(() -> !activity.mlocationClient.isStarted());
    }

    @Test
    public void refusedPermissionSendsStatus1() {
        mobile(activity).requestLocation(5);
        answerPermissions(activity, false);
        assertEquals(didReceive(1), lastUrl(activity));
    }

    @Test
    public void offlineSendsStatus3() {
        shadowOf(activity.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // With no active network, NetworkUtils reports offline, so the request answers status 3
        // straight away.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mobile(activity).requestLocation(5);
        assertEquals(didReceive(3), lastUrl(activity));
    }

    @Test
    public void locationOffAsksToTurnItOn() {
        // With location turned off, isEnabledSystemLocation is false and requestLocation shows the
        // toSetting dialog instead of locating.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        mobile(activity).requestLocation(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(didReceive(1), lastUrl(activity));

        mobile(activity).requestLocation(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The positive button opens location settings for a result using PermissionUtils' request
        // code 111.
        assertEquals(111, settings.requestCode);
    }

    private static String didReceive(int status) {
        // Locale.US keeps a dot as the decimal separator, so %f prints 0.0 as 0.000000, exactly as
        // the activity formats it.
        return String.format(Locale.US, "javascript:didReceiveLocation(%f, %f, %d)", 0.0, 0.0, status);
    }
}
