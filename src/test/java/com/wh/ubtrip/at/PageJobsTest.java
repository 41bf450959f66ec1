package com.wh.ubtrip.at;

import static com.wh.ubtrip.at.AppTestSupport.answerPermissions;
import static com.wh.ubtrip.at.AppTestSupport.lastUrl;
import static com.wh.ubtrip.at.AppTestSupport.mobile;
import static com.wh.ubtrip.at.AppTestSupport.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wh.ubtrip.at.ui.MainActivity;
import com.wh.ubtrip.at.utils.WeChatShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 6 to 8, 11 to 13 and 15 to 19: what the page asks of the app once the portal is loaded. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
    /**
     * Kept so tests can pause, resume and destroy this same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startPortal() throws Exception {
        // This URI is what the page later receives as its scheme through sendParamsThroughScheme.
        controller = AppTestSupport.startPortal(new Intent(Intent.ACTION_VIEW, Uri.parse("ubtrip://open?page=order")));
        activity = controller.get();
        webView = webView(activity);
    }

    /**
     * Advances the paused main looper clock by millis and runs everything due within it; idle(0)
     * runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Single-line Base64 (NO_WRAP) of an asset, matching the form the app must send; a wrapped
     * encoding would hold newlines and fail the string compare.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return Base64.encodeToString(in.readAllBytes(), Base64.NO_WRAP);
        }
    }

    @Test
    public void pageStartSendsSchemeAndImagesThenHidesTheLaunchImage() throws Exception {
        // Finishing the portal page must hand the launch intent's URI to the page.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppTestSupport.PORTAL);
        assertEquals("javascript:sendParamsThroughScheme({'scheme':'ubtrip://open?page=order'})", lastUrl(activity));

        // Progress 100 triggers the image hand-off: three assets keyed HomeLogo, WxPay and Yun,
        // each as Base64.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals("javascript:getHomeImgUrls({'HomeLogo':'" + asset("index_logo.png") + "', 'WxPay':'"
                + asset("weixin-pay.png") + "', 'Yun':'" + asset("yun.png") + "'})", lastUrl(activity));
        View launcher = activity.findViewById(R.id.iv_launcher);
        // The launch image is still visible at this point and must be gone after one second of
        // looper time.
        assertEquals(View.VISIBLE, launcher.getVisibility());
        idle(1000);
        assertEquals(View.GONE, launcher.getVisibility());
    }

    @Test
    public void linksDialPayOrLoadWithReferer() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // tel: links are consumed and become an ACTION_DIAL intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1"));
        // The weixin: link is consumed and started as an activity carrying the same URI.
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that nothing resolves throws, so the alipays
        // link reaches the not-installed path and must show an AlertDialog instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp?appId=1"));
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // An https portal link is loaded by the app itself, with a fixed Referer header.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.h5-portal.example/h5/#/order"));
        assertEquals("https://www.h5-portal.example/h5/#/order", lastUrl(activity));
        assertEquals("http://www.referer-site.example", shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));

        // the page's native methods are there for the portal's pages alone, also when back from another site
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example/checkout"));
        // Once the WebView is on a foreign site, mobile(activity) must give null.
        assertNull(mobile(activity));
        shadowOf(webView).pushEntryToHistory(AppTestSupport.PORTAL);
        shadowOf(webView).pushEntryToHistory("https://pay.example/checkout");
        // With the foreign page on top of history, back returns to the portal, and the native
        // object must be there again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(mobile(activity));
    }

    @Test
    public void fileChooserGivesThePickedUriOrNullWhenCancelled() {
        List<Uri[]> received = new ArrayList<>();
        // Every callback result is collected, so received.get(0) and get(1) hold the first and
        // second answers.
        ValueCallback<Uri[]> callback = received::add;
        Uri picked = Uri.parse("content://media/external/images/media/7");

        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // RESULT_OK with data must give a one-element array of the picked Uri and tell the page
        // onCloseWebview.
        shadowOf(activity).callOnActivityResult(chooser.requestCode, MainActivity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(0));
        assertEquals("javascript:onCloseWebview();", lastUrl(activity));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // The same request code is reused; a cancel must deliver null rather than an empty array.
        shadowOf(activity).callOnActivityResult(chooser.requestCode, MainActivity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void notificationStateIsToldOnAskingAndAgainWhenChangedInSettings() {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        // Notifications are turned off first, so the page must be told 'false'.
        mobile(activity).getNotificationisEnabled();
        assertEquals("javascript:ReceiveNotificationEnabled({'enabled':'false'})", lastUrl(activity));

        mobile(activity).goSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent must name the app's own package.
        assertEquals("com.wh.ubtrip.at", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // The first resume after goSetting must send the state again, even though it is unchanged.
        controller.pause().resume();
        assertEquals("javascript:ReceiveNotificationEnabled({'enabled':'false'})", lastUrl(activity));
        webView.loadUrl("about:blank");
        // A later resume with the state unchanged must send nothing, which about:blank staying the
        // last URL proves.
        controller.pause().resume();
        assertEquals("about:blank", lastUrl(activity));

        shadowOf(notifications).setNotificationsEnabled(true);
        // A changed state is sent on the next resume.
        controller.pause().resume();
        assertEquals("javascript:ReceiveNotificationEnabled({'enabled':'true'})", lastUrl(activity));
    }

    @Test
    public void mapsListTheInstalledOnesAndRouteInTheChosenOne() {
        mobile(activity).checkSupportedMaps();
        // With no map app installed, a toast says so.
        assertEquals("当前手机没有所支持的地图，请前往应用市场下载", ShadowToast.getTextOfLatestToast());

        // Installs the two map packages the app looks for.
        for (String pkg : new String[]{"com.autonavi.minimap", "com.baidu.BaiduMap"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        mobile(activity).checkSupportedMaps();
        // The list arrives after a delay, so 100 ms of looper time runs first; names are joined by
        // commas in this order.
        idle(100);
        assertEquals("javascript:getSupportedMaps('高德地图,百度地图')", lastUrl(activity));

        // BD-09 (39.915, 116.404) is GCJ-02 (39.90866, 116.39762)
        mobile(activity).goMapRoute("高德地图", 39.915, 116.404, "天安门");
        Intent amap = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", amap.getPackage());
        // The regex pins only the first four decimals, so rounding in the coordinate conversion
        // past that does not matter.
        assertTrue(amap.getDataString(), amap.getDataString().matches("amapuri://route/plan/\\?dlat=39\\.9086\\d*&dlon=116\\.3976\\d*&dname=.*"));

        mobile(activity).goMapRoute("百度地图", 39.915, 116.404, "天安门");
        Intent baidu = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The second map app must get the BD-09 input unchanged, followed by a bar and more text.
        assertTrue(baidu.getDataString(), baidu.getDataString().contains("destination=latlng:39.915,116.404|"));

        mobile(activity).goMapRoute("", 39.915, 116.404, "天安门");
        // An unknown, here empty, map name gives the location-error toast.
        assertEquals("位置信息错误", ShadowToast.getTextOfLatestToast());
    }

    /** The device's SMS inbox: the newest message first. */
    public static class SmsInbox extends ContentProvider {
        /**
         * Message bodies in arrival order; static so receiveSms and the provider share them, which
         * is why the SMS test clears them first.
         */
        static final List<String> bodies = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only a body column; rows are added from the end so the newest message is first.
            MatrixCursor cursor = new MatrixCursor(new String[]{"body"});
            for (int i = bodies.size() - 1; i >= 0; i--) {
                cursor.addRow(new Object[]{bodies.get(i)});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void receiveSms(String body) {
        SmsInbox.bodies.add(body);
        activity.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        idle(0);
    }

    @Test
    public void smsOpensTheComposerAndSendsTheNewestCodeToThePage() {
        mobile(activity).gotoSendSMS();
        // The composer must open on this fixed smsto: number.
        assertEquals("smsto:12306", shadowOf(activity).getNextStartedActivity().getDataString());

        SmsInbox.bodies.clear();
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        mobile(activity).requestSMSPermissions();
        // The permission request comes after a delay; granting it lets the app start watching the
        // inbox.
        idle(100);
        answerPermissions(activity, true);

        receiveSms("您的验证码是 082913");
        // The six digits from the newest message reach the page, leading zero kept.
        assertEquals("javascript:getSMSCode('082913')", lastUrl(activity));
        receiveSms("您的订单已出票");
        // A message without a code sends nothing, so the last URL still holds the previous code.
        assertEquals("javascript:getSMSCode('082913')", lastUrl(activity));
    }

    @Test
    public void storagePermissionsAreAskedWith222() {
        mobile(activity).reqPermission();
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(222, storage.requestCode);
        // Read and write storage must be asked for together, in this order.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                storage.requestedPermissions);
    }

    @Test
    public void secureKeyboardSetsAndClearsFlagSecure() {
        mobile(activity).setKeyBoardStateChange(true);
        // FLAG_SECURE is tested bitwise because other window flags may be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        mobile(activity).setKeyBoardStateChange(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void clipboardTextGoesToThePageEmptyWhenNone() {
        mobile(activity).copyBoard();
        // An empty clipboard must give an empty string to the page.
        assertEquals("javascript:ReceiveAppCopyBoard({'copyboard':''})", lastUrl(activity));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "订单号 A123"));
        mobile(activity).copyBoard();
        assertEquals("javascript:ReceiveAppCopyBoard({'copyboard':'订单号 A123'})", lastUrl(activity));
        // A raw URI clip must be passed as its string form.
        clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://www.h5-portal.example/h5/")));
        mobile(activity).copyBoard();
        assertEquals("javascript:ReceiveAppCopyBoard({'copyboard':'https://www.h5-portal.example/h5/'})", lastUrl(activity));
    }

    @Test
    public void weChatShareAsksToInstallWeChat() {
        // Registers, then shares; with no WeChat app installed, the share must end in a toast.
        WeChatShare.regToWx(activity);
        WeChatShare.shareToWx(activity, "https://www.h5-portal.example/h5/", "标题", "描述", "https://www.h5-portal.example/logo.png");
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyDeletesTheWebViewCaches() {
        // One file under each of files/webcache and cache/webviewCache.
        File webcache = new File(activity.getFilesDir(), "webcache/a");
        File webviewCache = new File(activity.getCacheDir(), "webviewCache/b");
        // Both mkdirs must succeed, so the later absence can only come from destroy.
        assertTrue(webcache.getParentFile().mkdirs() && webviewCache.getParentFile().mkdirs());
        // Destroy must remove both folders along with their contents.
        controller.pause().stop().destroy();
        assertFalse(webcache.getParentFile().exists());
        assertFalse(webviewCache.getParentFile().exists());
    }
}
