/*
 * Hosts the hybrid web page in a WebView and connects it to native features: push aliases and
 * messages, location, notification settings, file upload, SMS codes, maps, clipboard and app
 * updates. Startup runs onCreate, then initPrivacy (a first-run consent dialog), init, ensureUi
 * and checkUpdate, and initWebView loads the portal page only after the update check resolves. The
 * page calls native code through the object injected as mobile, and those methods mostly move
 * their work to the UI thread. Native code answers by loading javascript: URLs that call named
 * page functions, passing text arguments through escapeJs. Results from the chooser, settings and
 * install screens return through onActivityResult, keyed by the request code constants, and SMS
 * codes and map lists reach the page through mHandler.
 */
package com.wh.ubtrip.at.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.wh.ubtrip.at.R;
import com.wh.ubtrip.at.common.CApplication;
import com.wh.ubtrip.at.common.NetworkUtils;
import com.wh.ubtrip.at.resultobject.NotificationData;
import com.wh.ubtrip.at.update.ResponseVersionPrompt;
import com.wh.ubtrip.at.update.UpdateManager;
import com.wh.ubtrip.at.utils.AppUtils;
import com.wh.ubtrip.at.utils.DialogUtils;
import com.wh.ubtrip.at.utils.ESBridgeHandlers;
import com.wh.ubtrip.at.utils.FileUtils;
import com.wh.ubtrip.at.utils.MapUtils;
import com.wh.ubtrip.at.utils.NotificationUtils;
import com.wh.ubtrip.at.utils.PermissionUtils;
import com.wh.ubtrip.at.utils.SMSContentObserver;
import com.wh.ubtrip.at.utils.StringUtils;
import com.wh.ubtrip.at.views.CustomDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements CustomDialog.DialogClick: its positive-button callback ends the process and its
 * negative callback does nothing.
 */
public class MainActivity extends BaseActivity implements CustomDialog.DialogClick {
    private static final String TAG = "MainActivity";
    private WebView webView;
    private String versionName;
    private RxPermissions rxPermissions;
    /**
     * Request code checked in onActivityResult; returning with it runs initPermission again, so
     * the location request is retried.
     */
    private int REQUEST_CODE_LOCATION = 111;
    /**
     * Passed to AppUtils.checkSystemVersion from the update callback and matched in
     * onRequestPermissionsResult, which either installs the downloaded package or opens the
     * unknown-sources settings.
     */
    final int INSTALL_PACKAGES_REQUESTCODE = 200;
    /**
     * Request code for the unknown-sources settings screen; onActivityResult calls installApk on
     * return without looking at resultCode.
     */
    final int GET_UNKNOWN_APP_SOURCES = 300;
    /**
     * Request code for the image chooser started by takePhoto; its result is routed to chooseBelow
     * or chooseAbove.
     */
    final int FILECHOOSER_RESULTCODE = 333;
    /**
     * Path of the downloaded update package, set in the UpdateManager success callback and read by
     * both install routes.
     */
    private String apkPath = "";
    private ImageView ivLauncher;

    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;
    private MyLocationListener myListener = null;
    private boolean isWebViewloadError = false;//判断加载页面是否发生错误,true错误，false没有错误
    /**
     * Guards the one-time setup in MyWebChromeClient.onProgressChanged; it is never reset, so
     * reloads don't resend the images or the launch push.
     */
    private boolean isWebViewloadSuccessed = false;//标识webview是否成功加载

    /**
     * Zero leaves the location SDK's own timeout in place; requestLocation stores only positive
     * values from the page, and the last stored value stays for later requests.
     */
    private int locationTimeout = 0;//定位超时时间

    /**
     * Holds the single-Uri callback from the openFileChooser overloads; the array callback below
     * comes from onShowFileChooser, and onActivityResult checks this one first.
     */
    private ValueCallback<Uri> mUploadCallbackBelow;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * File Uri the camera writes to, made by takePhoto; it is the result when the chooser returns
     * no intent, and it is always the media-scan target.
     */
    private Uri imageUri;

    /**
     * Push client id delivered by setCid; it stays empty until then, and bindAliasOfCid and
     * unBindAliasOfCid report a failure while it is empty.
     */
    private String cid = "";// 得到个推的cid
    /**
     * These three come from the launch intent in init and are forwarded once to the page when it
     * first reaches full progress.
     */
    private String start_userId = "";
    private String start_type = "";
    private String start_value = "";

    private boolean notificationEnabled = false;//判断是否打开通知栏

    private boolean needCheckNotificationEnabled = false;//H5页面是否需要检查当前的APP通知栏权限状态

    /**
     * After returning from settings, reports the notification state again, but only while the page
     * has asked for it: getNotificationisEnabled sets the flag and noNeedCheckNotificationEnabled
     * clears it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needCheckNotificationEnabled) {
            checkAgainNotificationEnabled();
        }
    }

    /**
     * Created lazily by registerSMSObserver so it is registered at most once, and unregistered in
     * onDestroy.
     */
    private SMSContentObserver mSMSObserver;

    private void initSecurity() {
        // The setting is static, so it turns off remote debugging of WebView contents for every
        // WebView in the process before any page loads.
        WebView.setWebContentsDebuggingEnabled(false);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("初始化!!!!!!!!!!!");

        // The layout must be set before initPrivacy, because init reaches ensureUi, which looks up
        // iv_launcher and webView.
        setContentView(R.layout.activity_main);
        initSecurity();
        initPrivacy();
    }

    private void initPrivacy() {
        // firstPrivacy defaults to true, so a fresh install shows the consent dialog; it is
        // written false only on agreement, so refusing shows the dialog again on the next launch.
        SharedPreferences preferences = getSharedPreferences("privacyFlag", Context.MODE_PRIVATE);
        Boolean flag = preferences.getBoolean("firstPrivacy", true);
        if (flag) {
            DialogUtils.privacyDialog(MainActivity.this, () -> {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("firstPrivacy", false);
                editor.apply();
                //首次同意隐私政策以后需要手动调用SDK初始化
                CApplication.getInstance().init();
                init();
            }, () -> {
                // Refusing consent ends the process, so init never runs.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        } else {
            init();
        }
    }

    //初始化操作只进行一次
    private void init() {
        // Starts the push SDK, which must come after consent; initPrivacy enforces this by calling
        // init only after agreement or on a later launch.
        PushManager.getInstance().initialize(this);
        String version = PushManager.getInstance().getVersion(this);
        Log.d("Getui", "sdk版本号: " + version);

        // Published as a WeakReference so that holders of CApplication.mainActivity don't keep a
        // destroyed activity alive.
        CApplication.mainActivity = new WeakReference<>(this);

        // Extras may be null when the app starts normally; onProgressChanged forwards them only
        // when type and value are both non-empty.
        start_userId = getIntent().getStringExtra("userId");
        start_type = getIntent().getStringExtra("type");
        start_value = getIntent().getStringExtra("value");
        Log.d(TAG, "onCreate接收数据:" + start_userId + "--" + start_type + "--" + start_value);

        ensureUi();
    }

    private void checkSMSPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both the read and receive permissions are needed; if either is missing, both are
            // requested, and the observer registers only when the user grants both.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
                rxPermissions.request(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS).subscribe(isAllSms -> {
                    if (isAllSms) {
                        registerSMSObserver();
                    }
                });
            } else {
                registerSMSObserver();
            }
        } else {
            registerSMSObserver();
        }
    }

    private void registerSMSObserver() {
        if (mSMSObserver == null) {
            mSMSObserver = new SMSContentObserver(MainActivity.this, mHandler);
            getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, mSMSObserver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launch intent.
        setIntent(intent);
        String userId = getIntent().getStringExtra("userId");
        String type = getIntent().getStringExtra("type");
        String value = getIntent().getStringExtra("value");
        Log.d(TAG, "onNewIntent接收数据:" + userId + "--" + type + "--" + value);
        // Only type and value are required; a null userId is sent as the text null because of
        // String.valueOf.
        if (type != null && value != null) {
            Log.d(TAG, "发送APP后台运行推送");
            // Example: the value it's reaches the script as it\'s, so the quote doesn't end the
            // JavaScript string.
            webView.loadUrl("javascript:ReceiveAppBackgroundPush({'userId':'" + escapeJs(String.valueOf(userId)) + "', 'type':'" + escapeJs(type) + "', 'value':'" + escapeJs(value) + "'})");
        }
    }

    private void bindAliasOfCid(String alias) {
        Log.d(TAG, "绑定的别名: " + alias);
        // Without a client id, the page gets a failure status through ReceiveBindAliasResult
        // instead of no answer.
        if (TextUtils.isEmpty(cid)) {
            bindAliasResult("未获取到cid，请重新绑定");
            return;
        }
        // A blank alias returns without any message to the page.
        if (TextUtils.isEmpty(alias.trim())) {
            return;
        }
        PushManager.getInstance().bindAlias(this, alias);
    }

    private void unBindAliasOfCid(String alias) {
        Log.d(TAG, "解绑的别名: " + alias);
        if (TextUtils.isEmpty(cid)) {
            unBindAliasResult("未获取到cid，请重新绑定");
            return;
        }
        if (TextUtils.isEmpty(alias.trim())) {
            return;
        }
        PushManager.getInstance().unBindAlias(this, alias, true);
    }

    public void foregroundPush(Object data) {
        // The argument must be a JSON string; it is parsed into NotificationData and forwarded
        // only when both type and value are present.
        String values = (String) data;
        NotificationData val = new Gson().fromJson(values, NotificationData.class);
        Log.d(TAG, "foregroundPush接收数据:" + values);

        if (val.type != null && val.value != null) {
            Log.d(TAG, "发送APP前台运行推送");
            webView.loadUrl("javascript:ReceiveAppFrontPush({'userId':'" + escapeJs(String.valueOf(val.userId)) + "', 'type':'" + escapeJs(String.valueOf(val.type)) + "', 'value':'" + escapeJs(String.valueOf(val.value)) + "'})");
        }
    }

    public void setCid(Object clientId) {
        // Callers must pass a String, because the cast fails for any other type.
        cid = (String) clientId;
        Log.d(TAG, "setCid接收数据:" + cid);
    }

    public void bindAliasResult(Object status) {
        String val = (String) status;
        Log.d(TAG, "bindAliasResult接收数据:" + val);
        // Sends the status together with the current cid, which is still empty when bindAliasOfCid
        // calls this for a missing id.
        webView.loadUrl("javascript:ReceiveBindAliasResult({'clientId':'" + escapeJs(String.valueOf(cid)) + "', 'status':'" + escapeJs(String.valueOf(val)) + "'})");
    }

    public void unBindAliasResult(Object status) {
        String val = (String) status;
        Log.d(TAG, "unBindAliasResult接收数据:" + val);
        webView.loadUrl("javascript:ReceiveUnBindAliasResult({'clientId':'" + escapeJs(String.valueOf(cid)) + "', 'status':'" + escapeJs(String.valueOf(val)) + "'})");
    }

    public void checkNotificationEnabled() {
        // Below API 19 the page receives no answer at all.
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        // The value is stored so checkAgainNotificationEnabled can compare against it when the
        // user comes back from settings.
        notificationEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled();
        webView.loadUrl("javascript:ReceiveNotificationEnabled({'enabled':'" + notificationEnabled + "'})");
    }

    // 从设置页面返回后，通知栏权限有变化时再告诉页面
    public void checkAgainNotificationEnabled() {
        // Only a change is reported, so returning from settings without toggling anything sends
        // nothing to the page.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled() != notificationEnabled) {
            checkNotificationEnabled();
        }
    }

    /**
     * Bound to the main looper, so messages posted from SMSContentObserver or from the JavaScript
     * bridge thread update the WebView on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 666 carries the code string from the SMS observer, 555 asks for SMS permission, and
            // 444 carries the comma-joined list built by checkSupportedMaps.
            if (msg.what == 666) {
                // 短信验证码
                Log.d("sms code", (String) msg.obj);
                String captcha = (String) msg.obj;
                webView.loadUrl(String.format("javascript:getSMSCode('%s')", captcha));
            } else if (msg.what == 555) {
                // 请求短信权限
                checkSMSPermissions();
            } else if (msg.what == 444 && msg.obj != null) {
                // 返回已安装的地图
                String url = String.format("javascript:getSupportedMaps('%s')", msg.obj);
                webView.loadUrl(url);
            }
        }
    };

    private void ensureUi() {
        // Created before any permission request, because checkSMSPermissions and initPermission
        // both use it.
        rxPermissions = new RxPermissions(this);
        ivLauncher = findViewById(R.id.iv_launcher);
        webView = findViewById(R.id.webView);

        // Without a network, neither checkUpdate nor initWebView runs, so the page stays unloaded
        // behind the dialog.
        if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
            checkUpdate();
        } else {
            CustomDialog.showNoNetWorkDialog(MainActivity.this, "暂无网络连接,请检查网络.", "取消", "确定", R.layout.dialog_cancle_back_hint);
        }
    }

    /**
     * Counts onPageFinished calls so that scheme data is sent only after the first finished page.
     */
    private int pageFinishLoadCount = 0;

    // 转义文本，使其可放入通过 javascript: 地址执行的单引号字符串中
    private static String escapeJs(String text) {
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again; for example a'b\c becomes a\'b\\c. The percent sign becomes %25
        // so it survives the URL decoding applied to javascript: addresses; 50% is sent as 50%25.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("%", "%25");
    }

    // 本地方法 mobile 只交给门户自己的页面，其他网站的页面拿不到
    private void exposeMobileTo(String url) {
        // An added or removed interface takes effect on the next page load, which is why callers
        // run this just before loadUrl or goBack for that page.
        if (url.startsWith("https://www.h5-portal.example/")) {
            webView.addJavascriptInterface(new JavaScriptinterface(this), "mobile");
        } else {
            webView.removeJavascriptInterface("mobile");
        }
    }

    private void sendDataBySchemeOpen() {
        // 通过scheme打开APP
        if (webView != null) {
            // Runs after the first page has finished, so the page function sendParamsThroughScheme
            // exists; the page gets the full opening Uri, or the marker notFromScheme.
            Intent intent = getIntent();
            Uri uri = intent.getData();
            if (uri != null) {
                webView.loadUrl("javascript:sendParamsThroughScheme({'scheme':'" + escapeJs(uri.toString()) + "'})");
            } else {
                webView.loadUrl("javascript:sendParamsThroughScheme({'scheme':'notFromScheme'})");
            }
        }
    }

    private void initWebView() {
        WebSettings settings = webView.getSettings();
        //如果访问的页面中有Javascript，则webview必须设置支持Javascript
        settings.setJavaScriptEnabled(true);

        //设置是否可以访问文件
        webView.getSettings().setAllowFileAccess(true);
        //设置为false是解决File域安全漏洞方案
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        //设置为false是解决File域安全漏洞方案
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        //设置缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置 WebView 是否需要支持 DOM storage API
        settings.setDomStorageEnabled(true);
        //启用数据库存储
        settings.setDatabaseEnabled(true);
        //启用地理定位
        settings.setGeolocationEnabled(true);
        //设置定位的数据库路径
        settings.setGeolocationDatabasePath(getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath());

        // versionName goes into the start URL as Version=V followed by the name.
        versionName = AppUtils.getVersionName(MainActivity.this);
        // The check is strictly greater than 21, so API 21 keeps the default mixed content mode.
        if (Build.VERSION.SDK_INT > 21) {
            // 允许 https 页面中加载 http 图片等混合内容，但不加载 http 脚本
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setBlockNetworkImage(false);


        //提供添加本地方法给页面调用
        webView.addJavascriptInterface(new JavaScriptinterface(this), "mobile");


        // The mobile bridge is added just before this, so the first page, the portal URL, sees it;
        // from then on this client decides per navigation through exposeMobileTo, and it also
        // handles payment and dialer links.
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            /**
             * 处理支付宝、微信支付和拨号链接
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links with this payment prefix are handed to the system to open in another app
                // instead of being loaded in the WebView.
                if (url.contains("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                //支付宝链接交给支付宝客户端处理
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    // The startsWith alipay test also matches alipays:; when no app handles the
                    // Uri, startActivity throws and the dialog offers a download page instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(MainActivity.this).setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                    }
                                }).setNegativeButton("取消", null).show();

                    }
                    // Returning true means the WebView never loads these scheme links itself,
                    // whether or not an app opened them.
                    return true;
                }

                Uri uri = Uri.parse(url);
                // tel: links open the dialer with the number filled in; ACTION_DIAL does not place
                // the call.
                if ("tel".equals(uri.getScheme())) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }

                if (uri.toString().contains("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    return true;
                }

                // Every other link is reloaded by this method with a Referer header, after
                // deciding whether that page gets mobile; returning true stops the WebView's own
                // load of the same URL.
                exposeMobileTo(url);
                Map extraHeaders = new HashMap();
                extraHeaders.put("Referer", "http://www.referer-site.example");
                view.loadUrl(url, extraHeaders);
                return true;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback also fires for failing sub-resources on newer WebView versions, so
                // the flag can be set even when the main page loaded.
                super.onReceivedError(view, request, error);
                isWebViewloadError = true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load of any page whose certificate check fails, rather than
                // proceeding.
                handler.cancel();
                super.onReceivedSslError(view, handler, error);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.i("======================================= url", url);
                // Scheme data goes out once per activity; later page loads skip it.
                if (pageFinishLoadCount == 0) {
                    sendDataBySchemeOpen();
                }
                pageFinishLoadCount++;
            }
        });


        //设置webChromeClient以处理页面加载进度
        webView.setWebChromeClient(new MyWebChromeClient());

        // The start URL carries DeviceType and the app version built above.
        webView.loadUrl("https://www.h5-portal.example/h5/#/index?DeviceType=Android" + "&Version=V" + versionName);
    }

    /**
     * 显示webview
     */
    private void showWebView() {
        // The launcher image stays up for one second after the page first reaches full progress,
        // then it is hidden. The Handler takes the calling thread's looper, which is the UI thread
        // here.
        new Handler().postDelayed(() -> ivLauncher.setVisibility(View.GONE), 1000);

    }

    // 调用相机和图库照相
    private void takePhoto() {
        // The photo goes into the public Pictures directory, with a name built from the current
        // time formatted with Locale.CHINA; imageUri is a file Uri to it.
        String filePath = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;
        String fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";
        File out = new File(filePath + fileName);
        imageUri = Uri.fromFile(out);
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // The gallery picker is the chooser's main intent and the camera is offered as an extra
        // initial intent; the camera writes to imageUri through EXTRA_OUTPUT.
        Intent chooserIntent = Intent.createChooser(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
    }

    /**
     * Gives the single-Uri callback the picked Uri when the result intent has one, null when the
     * intent has no data, imageUri when no intent came back (the camera case), and null on cancel.
     */
    private void chooseBelow(int resultCode, Intent data) {
        Log.d("MyWebChromeClient", "返回调用方法--chooseBelow");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                Uri result = data.getData();
                if (result != null) {
                    Log.d("MyWebChromeClient", "系统返回URI：" + result.toString());
                    mUploadCallbackBelow.onReceiveValue(result);
                } else {
                    mUploadCallbackBelow.onReceiveValue(null);
                }
            } else {
                Log.d("MyWebChromeClient", "自定义结果：" + imageUri.toString());
                mUploadCallbackBelow.onReceiveValue(imageUri);
            }
        } else {
            mUploadCallbackBelow.onReceiveValue(null);
        }
        // Every branch above calls onReceiveValue exactly once; clearing the field lets the next
        // onActivityResult tell which callback style is waiting.
        mUploadCallbackBelow = null;
    }

    /**
     * Uses the same branching as chooseBelow, but wraps the Uri in a one-element array for the
     * callback from onShowFileChooser.
     */
    private void chooseAbove(int resultCode, Intent data) {
        Log.d("MyWebChromeClient", "返回调用方法--chooseAbove");
        if (RESULT_OK == resultCode) {
            updatePhotos();
            if (data != null) {
                Uri result = data.getData();
                if (result != null) {
                    Uri[] results = new Uri[]{result};
                    for (int i = 0, length = results.length; i < length; i++) {
                        Log.d("MyWebChromeClient", "系统返回URI：" + results[i].toString());
                    }
                    mUploadCallbackAboveL.onReceiveValue(results);
                } else {
                    mUploadCallbackAboveL.onReceiveValue(null);
                }
            } else {
                Uri[] results = new Uri[]{imageUri};
                Log.d("MyWebChromeClient", "自定义结果：" + imageUri.toString());
                mUploadCallbackAboveL.onReceiveValue(results);
            }
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * Runs on every successful result, including gallery picks, and always scans imageUri, the
     * camera target.
     */
    private void updatePhotos() {
        // 该广播即使多发(即选取照片成功时也发送)也没有关系，只是唤醒系统刷新媒体文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(imageUri);
        sendBroadcast(intent);
    }

    private void sendLocation(double longitude, double latitude, int status, int errorCode) {
        // Locale.US keeps the decimal point a dot, so a coordinate like 114.5 is never written as
        // 114,5, which would split into extra arguments. On a fix the status is
        // AMapLocation.LOCATION_SUCCESS; 1 is sent when location is off or refused, 3 when there
        // is no network, and any other SDK error code is passed through with 0,0 coordinates.
        System.out.println("location value:" + String.format(Locale.US, "javascript:didReceiveLocation(%f, %f, %d)", longitude, latitude, status) + "  :" + Thread.currentThread().getName());
        webView.loadUrl(String.format(Locale.US, "javascript:didReceiveLocation(%f, %f, %d)", longitude, latitude, status));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant installs apkPath; any other result opens the unknown-sources settings under
        // GET_UNKNOWN_APP_SOURCES, and onActivityResult then tries the install again.
        if (requestCode == INSTALL_PACKAGES_REQUESTCODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AppUtils.installApk(MainActivity.this, apkPath);
            } else {
                Intent in = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivityForResult(in, GET_UNKNOWN_APP_SOURCES);
            }
        }
    }

    public void initPermission() {
        // With system location switched off, PermissionUtils.toSetting is shown and the page gets
        // status 1 when its callback reports false; this call returns either way without starting
        // location.
        if (!PermissionUtils.isEnabledSystemLocation(this)) {
            PermissionUtils.toSetting(this, false, new PermissionUtils.LocationPermissionsListener() {
                @Override
                public void onClick(Boolean aBoolean) {
                    if (!aBoolean) {
                        sendLocation(0, 0, 1, 0);
                    }
                }
            });
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Coarse and fine permissions are requested together, and any denial reports status 1
            // to the page.
            if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ).subscribe(isAllLocation -> {
                    if (isAllLocation) {
                        startLocation();
                    } else {
                        sendLocation(0, 0, 1, 0);
                    }
                });
            } else {
                startLocation();
            }
        } else {
            // Below Marshmallow, permissions are granted at install time, so location starts
            // directly.
            startLocation();
        }

    }

    /*
     * 开始执行高德定位
     * */
    private void startLocation() {
        // With no network, the page gets status 3 and no client is created.
        if (!NetworkUtils.isNetworkConnected(this)) {
            sendLocation(0, 0, 3, 0);
            return;
        }
        if (mlocationClient != null) {
            // 页面再次请求定位时先销毁上一次的定位
            mlocationClient.onDestroy();
        }
        try {
            // Privacy consent must be reported to the location SDK before the client is
            // constructed, or construction fails.
            AMapLocationClient.updatePrivacyShow(this, true, true);// 高德隐私合规
            AMapLocationClient.updatePrivacyAgree(this, true);
            //初始化定位
            mlocationClient = new AMapLocationClient(this);
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位回调监听
            mlocationClient.setLocationListener(new MyLocationListener());
            //设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // The client runs in interval mode at 2000 ms, but MyLocationListener stops it after
            // its first callback, so each page request yields one result.
            mLocationOption.setInterval(2000);
            // A timeout from the page is passed to the SDK as given; zero keeps the SDK default.
            if (locationTimeout > 0) {
                mLocationOption.setHttpTimeOut(locationTimeout);
            }
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 此方法为每隔固定时间会发起一次定位请求，定位成功后调用stopLocation()方法来取消定位请求
            //启动定位
            mlocationClient.startLocation();
        } catch (Exception e) {
            // 集中处理 初始化失败异常
            throw new RuntimeException(e);
        }
    }


    @Override
    public void onPositiveClicked(int id) {
        // The id isn't checked, so every positive button routed here ends the process outright
        // instead of finishing the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onNegativeClicked() {

    }

    @Override
    public void onBackPressed() {
        // Reached only when the WebView has no history, because onKeyDown consumes back presses
        // otherwise.
        CustomDialog.showHintDialog(MainActivity.this, "确定要退出程序吗？", "取消", "确定", R.layout.dialog_cancle_back_hint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // webView.canGoBack() 判断这个页面在webView自己的内部是否能返回
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The previous history entry (current index minus one) decides whether mobile is
            // exposed, set before goBack because exposeMobileTo only affects the next load.
            WebBackForwardList history = webView.copyBackForwardList();
            exposeMobileTo(history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl());
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the observer and destroys the location client so that neither keeps
        // reporting into a destroyed activity.
        FileUtils.clearWebViewCache(MainActivity.this);

        if (mSMSObserver != null) {
            getContentResolver().unregisterContentObserver(mSMSObserver);
        }
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 为高德打车页面返回
        if (requestCode != 99) {
            if (requestCode == REQUEST_CODE_LOCATION) {
                initPermission();
                return;
            }
            if (requestCode == GET_UNKNOWN_APP_SOURCES) {
                AppUtils.installApk(MainActivity.this, apkPath);
                return;
            }
            // Any other request code returns here without onCloseWebview; both the chooser result
            // and the code 99 return fall through to the onCloseWebview call below.
            if (requestCode != FILECHOOSER_RESULTCODE) {
                return;
            }
            // The single-Uri callback is checked first; if neither callback is waiting, a toast
            // appears and the result is dropped.
            if (mUploadCallbackBelow != null) {
                chooseBelow(resultCode, data);
            } else if (mUploadCallbackAboveL != null) {
                chooseAbove(resultCode, data);
            } else {
                Toast.makeText(MainActivity.this, "发生错误", Toast.LENGTH_SHORT).show();
            }
        }
        // Tells the page that a native screen has closed, after both the code 99 return and a file
        // chooser result.
        webView.loadUrl("javascript:onCloseWebview();");
    }


    public void checkUpdate() {
        PackageInfo info = null;
        try {
            info = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This local versionName shadows the field and fills both version fields of the form.
        String versionName = info.versionName;

        String url = "https://www.h5-portal.example/h5/H5Api/api/MobileV13_H5";
        Log.d("api地址", url);


        // A new client with a 20-second connect timeout is built for each check.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).build();
        FormBody.Builder mBuilder = new FormBody.Builder();
        mBuilder.add("NewMobileVersion", "V" + versionName);
        mBuilder.add("Version", "V" + versionName);
        mBuilder.add("DeviceType", "Android");
        mBuilder.add("OptCode", "Ubtrip_Opt");
        RequestBody requestBody = mBuilder.build();
        // Posts the version form to the VersionPrompt endpoint; a failed request, a non-2xx status
        // and Success false all fall back to initWebView, so the page still loads.
        Request request = new Request.Builder().url(url + "/VersionPrompt").post(requestBody).build();
        // OkHttp runs these callbacks off the UI thread, so all WebView and dialog work is wrapped
        // in runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //  请求失败，仍然加载网页
                runOnUiThread(() -> initWebView());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //  请求成功
                if (!response.isSuccessful()) {
                    response.close();
                    runOnUiThread(() -> initWebView());
                    return;
                }
                Gson gson = new Gson();
                // The body is read once as a string and parsed with Gson into
                // ResponseVersionPrompt.
                ResponseVersionPrompt result = gson.fromJson(response.body().string(), ResponseVersionPrompt.class);
                if (!result.Success) {
                    runOnUiThread(() -> initWebView());
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When a prompt is shown, the page loads only if the download fails and
                        // the update isn't forced; a successful download starts the install flow
                        // and doesn't load the page here.
                        if (result.IsShowVersionPrompt) {
                            UpdateManager mUpdateManager = new UpdateManager(MainActivity.this, result.DownloadUrl);
                            mUpdateManager.checkUpdateInfo(result.IsForced, result.getPromptInfo());
                            mUpdateManager.setMyCallBack(new UpdateManager.myCallBack() {
                                @Override
                                public void success(String filePath) {
                                    apkPath = filePath;
                                    // apkPath must be set before this call, because both install
                                    // routes read it.
                                    AppUtils.checkSystemVersion(MainActivity.this, apkPath, INSTALL_PACKAGES_REQUESTCODE);
                                }

                                @Override
                                public void fail(boolean isForce) {
                                    if (!isForce) {
                                        //加载网页地址
                                        initWebView();
                                    }
                                }
                            });
                        } else {
                            //加载网页地址
                            initWebView();
                        }
                    }
                });

            }
        });
    }

    /**
     * Sends one result to the page per callback and stops the client, converting a successful fix
     * with gd2bd before sending it.
     */
    public class MyLocationListener implements AMapLocationListener {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            int state = 0;
            // A null location leaves state at 0 and falls to the code below, which sends 0,0 with
            // that state.
            if (amapLocation != null) {
                state = amapLocation.getErrorCode();
                System.out.println("location change info:" + amapLocation.getErrorInfo());
                // 定位成功
                if (state == AMapLocation.LOCATION_SUCCESS) {
                    // gd2bd returns {lat, lon}, so index 1 goes in as longitude and index 0 as
                    // latitude, matching sendLocation's order.
                    double[] gps = gd2bd(amapLocation.getLatitude(), amapLocation.getLongitude());

                    sendLocation(gps[1], gps[0], state, state);

                    System.out.println("bdLocation:" + gps[0] + ":" + gps[1]);
                    mlocationClient.stopLocation();
                    return;
                }
            }
            System.out.println("location error :" + state);
            // 定位失败时告诉页面并停止定位
            sendLocation(0, 0, state, state);
            mlocationClient.stopLocation();
        }

        /**
         * Computes the same shifted radius and angle as gd2bd, but returns only the shifted
         * latitude, paired with the input longitude unchanged.
         */
        public double[] bd_encrypt(double gg_lat, double gg_lon){
            final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
            double x = gg_lon;
            double y = gg_lat;
            double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
            double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
            double bd_lat = z * Math.sin(theta) + 0.006;
            return new double[]{bd_lat, gg_lon};
        }

        /**
         * 火星坐标系 (GCJ-02) 与百度坐标系 (BD-09) 的转换算法 将 GCJ-02 坐标转换成 BD-09 坐标
         */
        public double[] gd2bd(double gg_lat, double gg_lon) {
            double bd_lat;
            double bd_lon;
            // x_pi scales the coordinates, which are in degrees, for the small sine and cosine
            // corrections below.
            final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
            double x = gg_lon, y = gg_lat;
            // The point becomes a radius z and an angle theta, each with a tiny periodic
            // correction; they are converted back and offset by 0.0065 in longitude and 0.006 in
            // latitude.
            double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * x_pi);
            double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * x_pi);
            bd_lon = z * Math.cos(theta) + 0.0065;
            bd_lat = z * Math.sin(theta) + 0.006;
            return new double[]{bd_lat, bd_lon};

        }
    }


    /**
     * Does one-time setup when the page first reaches full progress, sends every file input
     * request to takePhoto, and answers geolocation prompts.
     */
    public class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress can reach 100 more than once, so the flag limits this block to the first
            // time.
            if (newProgress == 100 && !isWebViewloadSuccessed) {
                // The flag is set before the calls below; three asset images are then sent as the
                // strings StringUtils.imageToBase64 returns, all in one getHomeImgUrls call.
                isWebViewloadSuccessed = true;
                //传输图片数据到Hybrid
                view.loadUrl("javascript:getHomeImgUrls({'HomeLogo':'" + StringUtils.imageToBase64(MainActivity.this, "index_logo.png") + "'," + " 'WxPay':'" + StringUtils.imageToBase64(MainActivity.this, "weixin-pay.png") + "', 'Yun':'" + StringUtils.imageToBase64(MainActivity.this, "yun.png") + "'})");
                if (!TextUtils.isEmpty(start_type) && !TextUtils.isEmpty(start_value)) {
                    view.loadUrl("javascript:ReceiveAppStartPush({'userId':'" + escapeJs(String.valueOf(start_userId)) + "', 'type':'" + escapeJs(start_type) + "', 'value':'" + escapeJs(start_value) + "'})");
                }
                showWebView();
            }
            super.onProgressChanged(view, newProgress);
        }


        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            Log.d(TAG, "openFileChoose(ValueCallback<Uri> uploadMsg)");
            mUploadCallbackBelow = uploadMsg;
            takePhoto();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            Log.d(TAG, "openFileChoose( ValueCallback uploadMsg, String acceptType )");
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.d(TAG, "openFileChoose(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");
            openFileChooser(uploadMsg);
        }

        /**
         * Returning true promises the WebView that filePathCallback will be called, which
         * chooseAbove does; the accept types in fileChooserParams are not read, and the same photo
         * chooser always opens.
         */
        @Override
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.d("MyWebChromeClient", "运行方法 onShowFileChooser");
            mUploadCallbackAboveL = filePathCallback;
            takePhoto();
            return true;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grants location to any origin that asks; the false flag keeps the grant only for the
            // current page, so later pages are asked again.
            callback.invoke(origin, true, false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }


    /*
     * 注入到页面中供 JavaScript 调用的本地方法，页面中以 mobile 访问
     * */

    public class JavaScriptinterface {
        Context context;

        public JavaScriptinterface(Context cont) {
            this.context = cont;

        }

        @JavascriptInterface
        public void requestLocation(int timeout) {
            // Bridge methods run on a WebView background thread, so the timeout change and the
            // permission flow are posted to the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A zero or negative timeout keeps whatever value was stored earlier.
                    if (timeout > 0) {
                        locationTimeout = timeout;
                    }
                    initPermission();
                }
            });
        }

        @JavascriptInterface
        public void bindAlias(String alias) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindAliasOfCid(alias);
                }
            });
        }

        @JavascriptInterface
        public void unBindAlias(String alias) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unBindAliasOfCid(alias);
                }
            });
        }

        @JavascriptInterface
        public void noNeedCheckNotificationEnabled() {
            // Runs directly on the bridge thread; onResume reads this flag on the UI thread.
            needCheckNotificationEnabled = false;
        }

        @JavascriptInterface
        public void getNotificationisEnabled() {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Setting the flag makes onResume check again after the user returns from the
                    // settings screen.
                    needCheckNotificationEnabled = true;
                    checkNotificationEnabled();
                }
            });
        }

        @JavascriptInterface
        public void goSetting() {
            // Opens notification settings through NotificationUtils; if the page has enabled
            // checking, onResume reports any change afterwards.
            NotificationUtils.goSetting(context);
        }


        @JavascriptInterface
        public void goMapRoute(String address, double endLatitude, double endLongitude, String endName) {
            // An empty address shows a toast and stops before MapUtils is called.
            if (address.isEmpty()) {
                Toast.makeText(context, "位置信息错误", Toast.LENGTH_LONG).show();
                return;
            }
            MapUtils.goMapRoute(context, address, endLatitude, endLongitude, endName);
        }

        @JavascriptInterface
        public void checkSupportedMaps() {
            // Builds the list on the bridge thread and hands the page call to mHandler with a 100
            // ms delay, which moves it onto the UI thread.
            String[] supportedMaps = MapUtils.getSupportedMaps(context);
            if (supportedMaps.length == 0) {
                Toast.makeText(context, "当前手机没有所支持的地图，请前往应用市场下载", Toast.LENGTH_LONG).show();
            } else {
                String baseString = "", realString;
                for (String supportedMap : supportedMaps) {
                    baseString += ("," + supportedMap);
                }
                // Each name gets a leading comma, so the first character is dropped: maps a and b
                // build ,a,b and send a,b. The empty list returns earlier, so there is always a
                // comma to remove.
                realString = baseString.substring(1);
                Message message = new Message();
                message.what = 444;
                message.obj = realString;
                mHandler.sendMessageDelayed(message, 100);
            }
        }

        @JavascriptInterface
        public void gotoSendSMS() {
            // Opens a message composer for a fixed recipient with a fixed body; the action is
            // switched to ACTION_VIEW after construction, keeping the smsto: data.
            Uri uri = Uri.parse("smsto:" + "12306");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", "666");
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        @JavascriptInterface
        public void requestSMSPermissions() {
            // Routed through mHandler so that checkSMSPermissions and its RxPermissions request
            // run on the UI thread.
            mHandler.sendEmptyMessageDelayed(555, 100);
        }

        /*
         * jsonData：String(url, referrer, 也可以传入高德地图的 param)
         * */
        @JavascriptInterface
        public void gotoGdTaxi(String jsonData) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With JSON, its url and param.defaultTitle open AMapWebActivity under request
                    // code 99, whose return onActivityResult answers only with onCloseWebview;
                    // without JSON, a bundled asset page opens with a fixed title.
                    if (jsonData != null && !jsonData.isEmpty()) {
                        ESBridgeHandlers.MainJumpJsonData data = new Gson().fromJson(jsonData, ESBridgeHandlers.MainJumpJsonData.class);

                        AMapWebActivity.openAMapUrl(MainActivity.this, data.url, data.param == null ? null : data.param.defaultTitle, true, 99);
                    } else {
                        AMapWebActivity.openAMapUrl(MainActivity.this, "file:///android_asset/ExampleApp_injection.html", "我是测试标题");

                    }
                }
            });
        }

        /**
         * 动态存储权限请求
         */
        @JavascriptInterface
        public void reqPermission() {
            // Asks PermissionUtils for storage permissions under request code 222.
            PermissionUtils.verifyStoragePermissions(MainActivity.this, 222);
        }

        /**
         * 虚拟键盘是否显示
         */
        @JavascriptInterface
        public void setKeyBoardStateChange(final boolean show) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "键盘是否显示:" + show);
                    // FLAG_SECURE is set while the keyboard is shown, which keeps the window out
                    // of screenshots and screen recordings during typing, and it is cleared when
                    // the keyboard hides.
                    if (show) {
                        MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
                    } else {
                        MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    }
                }
            });
        }

        /**
         * 复制剪贴板内容
         */
        @JavascriptInterface
        public void copyBoard() {
            // Reads the clipboard on the bridge thread and posts only the WebView call to the UI
            // thread; a missing service or an empty clipboard sends an empty copyboard value.
            ClipboardManager clipboard = (ClipboardManager) MainActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null || !clipboard.hasPrimaryClip()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:ReceiveAppCopyBoard({'copyboard':''})");
                    }
                });
            } else {
                ClipData clipData = clipboard.getPrimaryClip();
                if (clipData != null && clipData.getItemCount() > 0) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first clip item is sent, coerced to text, so a Uri or
                            // intent item arrives as its text form.
                            String copyboard = clipData.getItemAt(0).coerceToText(MainActivity.this).toString();   //text
                            Log.i(TAG, "copyBoard:" + copyboard);
                            webView.loadUrl("javascript:ReceiveAppCopyBoard({'copyboard':'" + escapeJs(copyboard) + "'})");
                        }
                    });
                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:ReceiveAppCopyBoard({'copyboard':''})");
                        }
                    });
                }
            }
        }
    }
}
