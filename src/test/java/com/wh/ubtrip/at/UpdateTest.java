/*
 * Covers the update offered when the backend reports a newer version. The flow runs from the
 * prompt, through downloading ubtrip.apk into the external files folder with a progress dialog, to
 * the FileProvider install intent, including the unknown-sources permission path. Each test
 * launches with launchAndAgree and a fixed 50,000-byte APK. Dialog buttons are clicked with a
 * main-looper idle after each click, and waitUntil polls for results that arrive later.
 * FileProvider's static root cache is cleared before each test so paths resolve against this
 * test's own files folder.
 */
package com.wh.ubtrip.at;

import static com.wh.ubtrip.at.AppTestSupport.PORTAL;
import static com.wh.ubtrip.at.AppTestSupport.answerPermissions;
import static com.wh.ubtrip.at.AppTestSupport.lastUrl;
import static com.wh.ubtrip.at.AppTestSupport.launchAndAgree;
import static com.wh.ubtrip.at.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.wh.ubtrip.at.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import portal.PortalBackend;

/** Job 5: the backend's newer version prompts an update that downloads ubtrip.apk and installs it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = new byte[50_000];

    static {
        // Seed 5 gives the same bytes on every run, so comparing the saved file byte for byte is
        // meaningful.
        new Random(5).nextBytes(APK);
    }

    /** FileProvider keeps each authority's roots in a static cache, which outlives each test's own files folder. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches FileProvider's private sCache field by reflection, so this depends on that field
        // name staying the same.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static AlertDialog prompt(MainActivity activity) throws InterruptedException {
        // The prompt shows only after the version answer arrives, so showing is polled.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("软件版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("发现新版本 V1.1.0", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the handlers that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps 下载 and waits for the download to finish: the progress shows 100% and the apk holds the served bytes. */
    private static void download(MainActivity activity, AlertDialog dialog) throws Exception {
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        TextView progress = ShadowDialog.getLatestDialog().findViewById(R.id.tv_pbtext);
        File apk = new File(activity.getExternalFilesDir("."), "ubtrip.apk");
        // Both conditions are needed: 100% text alone could show before the file holds every byte,
        // and the length alone could be reached before the text updates.
        waitUntil(() -> "100%".contentEquals(progress.getText()) && apk.length() == APK.length);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    private static void assertInstallIntent(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Authority is the package name plus .fileprovider, and the apk's root is named apk.
        assertEquals("content://com.wh.ubtrip.at.fileprovider/apk/ubtrip.apk", intent.getData().toString());
        // The read grant is what lets the installer open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void downloadSavesTheApkAndInstallsIt() throws Exception {
        MainActivity activity = launchAndAgree("V1.1.0", "V1.0.0", APK, null).get();
        // With installs allowed, the install intent must follow the download directly.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        download(activity, prompt(activity));
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstallIntent(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installsNotAllowedAskThenOpenUnknownSourcesSettingsThenInstall() throws Exception {
        MainActivity activity = launchAndAgree("V1.1.0", "V1.0.0", APK, null).get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        download(activity, prompt(activity));
        waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        // Without install permission, the app must request it with code 200.
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Denying it must open the unknown-sources settings for result with code 300; RESULT_OK
        // from there must lead to the install intent.
        answerPermissions(activity, false);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(300, settings.requestCode);

        shadowOf(activity).callOnActivityResult(300, Activity.RESULT_OK, null);
        assertInstallIntent(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterLoadsThePortal() throws Exception {
        MainActivity activity = launchAndAgree("V1.1.0", "V1.0.0", APK, null).get();
        click(prompt(activity), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(PORTAL, lastUrl(activity));
    }

    @Test
    public void failedOrCancelledDownloadInstallsNothingAndLoadsThePortal() throws Exception {
        // Three failures: a 404, a connection dropped mid-body, and a body throttled to 2048 bytes
        // per second, about 25 s for 50,000 bytes, slow enough to cancel through R.id.tv_cancle.
        MockResponse[] answers = {new MockResponse().setResponseCode(404),
                new MockResponse().setBody(new Buffer().write(APK)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY),
                new MockResponse().setBody(new Buffer().write(APK)).throttleBody(2048, 1, TimeUnit.SECONDS)};
        for (int i = 0; i < answers.length; i++) {
            // Clearing privacyFlag brings back consent, so each pass starts as a first launch.
            RuntimeEnvironment.getApplication().getSharedPreferences("privacyFlag", Context.MODE_PRIVATE).edit().clear().commit();
            MainActivity activity = launchAndAgree("V1.1.0", "V1.0.0", APK, null).get();
            // Set after launch but before tapping download, so only the apk request gets this
            // pass's answer.
            PortalBackend.answer("ubtrip.apk", answers[i]);
            click(prompt(activity), AlertDialog.BUTTON_POSITIVE);
            if (i == 2) {
                ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancle).performClick();
            }
            waitUntil(() -> PORTAL.equals(lastUrl(activity)));
            // Each failure must close the progress dialog and start no install.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void forcedUpdateOffersOnlyDownload() throws Exception {
        MainActivity activity = launchAndAgree("V1.1.0", "V1.1.0", APK, null).get();
        AlertDialog dialog = prompt(activity);
        // With both version arguments V1.1.0, the update is forced: the later button is hidden.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // A forced update leaves the portal unloaded, so nothing has been loaded into the WebView
        // yet.
        assertNull(lastUrl(activity));
    }
}
