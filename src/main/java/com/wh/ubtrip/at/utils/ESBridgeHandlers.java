/*
 * Registers named handlers on a BridgeWebView so page scripts can ask the hosting activity for its
 * location, close it, copy text, set its title or open another map web page. The location handler
 * checks service and permission state through permissionCheck and reads a fix through
 * LocationUtils. It then shifts the fix from WGS-84 to GCJ-02 with wgs84togcj02 and its two series
 * helpers, and answers through the bridge callback; failure replies come from genJson. injectionJs
 * installs a client that loads loader.js into each page once it finishes loading.
 */
package com.wh.ubtrip.at.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeUtil;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.wh.ubtrip.at.ui.AMapWebActivity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

public class ESBridgeHandlers {

    private static final double pi = 3.14159265358979324;
    /**
     * Krasovsky 1940
     * a= 6378245.0
     */
    private static final double semiMajorAxis = 6378245.0;
    /**
     * Squared first eccentricity of the same ellipsoid. With the semi-major axis, it sets the
     * curvature radii used in wgs84togcj02.
     */
    private static final double eccentricitySquared = 0.00669342162296594323;

    /**
     * Arguments alternate key and value, and the loop runs args.length / 2 times. Only Integer,
     * String and Double values are written, Doubles with six decimals. Example: ("latitude", 0,
     * "longitude", 0, "error", 1) gives {"latitude":0,"longitude":0,"error":1}.
     */
    private static String genJson(Object... args) {

        StringBuffer buffer = new StringBuffer();
        buffer.append("{");
        for (int i = 0; i < args.length / 2; i++) {
            boolean isLast = (args.length - 1) == (i * 2 + 1);
            String key = args[i * 2].toString();
            Object value = args[i * 2 + 1];
            buffer.append("\"" + key + "\":");
            if (value instanceof Integer) {
                buffer.append(value);
            } else if (value instanceof String) {
                buffer.append("\"" + value + "\"");
            } else if (value instanceof Double) {
                buffer.append(String.format("%.6f", value));
            }
            if (!isLast) {
                buffer.append(",");
            }

        }
        buffer.append("}");
        return buffer.toString();
    }

    public static void regGetCurrentLocation(AMapWebActivity act, BridgeWebView bridgeWebView) {
        bridgeWebView.registerHandler("getCurrentLocation", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                //是否授权
                boolean hasGPS = permissionCheck(act);
                // Denied or disabled location is answered at once with zero coordinates and error
                // 1. permissionCheck may also have opened settings or requested permission, so a
                // later call can succeed.
                if (!hasGPS) {
                    String str = genJson("latitude", 0,"longitude", 0,"error",1);
                    function.onCallBack(str);
                    return;
                }
                LocationManager lm = (LocationManager) act.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (isGpsProvider) {
                     // This check only logs; execution continues to the location lookup either
                     // way.
                     if (ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                         System.out.println("ESBridgeHandlers.我没有gps权限1");
                    }
                    Map<String, Object> bestLocation = LocationUtils.getBestLocation(act);
                    // The map values are cast straight to double, so LocationUtils must store them
                    // as Double. A longitude of exactly 0.0 is taken to mean no fix and triggers
                    // the last-known fallback.
                    double longitude =   (double)bestLocation.get("longitude");
                    double latitude = (double)bestLocation.get("latitude");
                    if(longitude == 0.0) {
                        Location loc = LocationUtils.getLastKnownLocation(act);
                        if (loc != null) {
                            longitude = loc.getLongitude();
                            latitude = loc.getLatitude();
                        }
                    }
                    if(longitude == 0.0){
                        System.out.println("ESBridgeHandlers.我没有获取到gps信息");
                    }else {
                        //转换成国标
                        double[] doubles = ESBridgeHandlers.wgs84togcj02(longitude, latitude);
                        // Built by hand rather than with genJson, because genJson cannot write a
                        // null value. The array holds longitude at index 0 and latitude at index
                        // 1.
                        String json = "{\"latitude\":" + doubles[1] + ",\"longitude\":" + doubles[0] + ",\"error\":null}";
                        function.onCallBack(json);
                        return;
                    }
                } else {
                    System.out.println("ESBridgeHandlers.我没有gps权限2");
                }
                // Reached when the GPS provider is off or no fix was found; the reply is the same
                // as for a permission failure.
                String str = genJson("latitude", 0,"longitude", 0,"error",1);
                function.onCallBack(str);
            }
        });
    }

    /* wgs84坐标系转国家测绘局的坐标系 */
    private static double[] wgs84togcj02(double lng, double lat){
        // Both series are evaluated at offsets from longitude 105 and latitude 35. Their raw
        // results are then turned into degrees at the input latitude.
        double dLat = transformlat(lng - 105.0, lat - 35.0);
        double dLng = transformlng(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * pi;
        double magic = sin(radLat);
        magic = 1 - eccentricitySquared * magic * magic;//eccentricitySquared  偏心率平方
        double sqrtMagic = sqrt(magic);
        // magic * sqrtMagic is (1 − e² sin² φ)^1.5, so the divisor is the meridian radius of
        // curvature times π/180. That turns the latitude offset into degrees.
        dLat = (dLat * 180.0) / ((semiMajorAxis * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);//semiMajorAxis长半轴
        // Longitude is handled the same way, using the parallel radius a / sqrt(1 − e² sin² φ) ·
        // cos φ.
        dLng = (dLng * 180.0) / (semiMajorAxis / sqrtMagic * cos(radLat) * pi);
        double mgLng = lng + dLng;
        // 固定使用点作小数分隔符，才能再解析回来
        String lngStr= String.format(Locale.US, "%.6f", mgLng);
        double roundedLng=Double.parseDouble(lngStr);
        double mgLat =lat + dLat;
        String latStr= String.format(Locale.US, "%.6f", mgLat);
        double roundedLat=Double.parseDouble(latStr);
        return new double[]{roundedLng, roundedLat};
    }

    /**
     * Empirical series for the latitude shift, taking offsets from (105, 35). The result is in the
     * raw unit that wgs84togcj02 scales, not in degrees.
     */
    private static double transformlat(double lng, double lat) {
        double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat + 0.2 * sqrt(abs(lng));
        ret += (20.0 * sin(6.0 * lng * pi) + 20.0 * sin(2.0 * lng * pi)) * 2.0 / 3.0;
        ret += (20.0 * sin(lat * pi) + 40.0 * sin(lat / 3.0 * pi)) * 2.0 / 3.0;
        ret += (160.0 * sin(lat / 12.0 * pi) + 320 * sin(lat * pi / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Counterpart series for the longitude shift, with the same inputs and unit as transformlat.
     */
    private static double transformlng(double lng, double lat) {
        double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat + 0.1 * sqrt(abs(lng));
        ret += (20.0 * sin(6.0 * lng * pi) + 20.0 * sin(2.0 * lng * pi)) * 2.0 / 3.0;
        ret += (20.0 * sin(lng * pi) + 40.0 * sin(lng / 3.0 * pi)) * 2.0 / 3.0;
        ret += (150.0 * sin(lng / 12.0 * pi) + 300.0 * sin(lng / 30.0 * pi)) * 2.0 / 3.0;
        return ret;
    }

    public static void regPopWindow(Activity act, BridgeWebView bridgeWebView) {
        bridgeWebView.registerHandler("popWindow", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                // runOnUiThread runs finish at once on the UI thread, or posts it from any other
                // thread. No reply is sent to the page.
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        act.finish();
                    }
                });

            }

        });
    }

    public static void regSetClipboard(AMapWebActivity activity, BridgeWebView bridgeWebView) {
        bridgeWebView.registerHandler("setClipboard", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Expects a JSON object of string values and copies its text field as plain text.
                // The page receives no callback.
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                HashMap<String, String> param = gson.fromJson(data, type);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", param.get("text")));
            }
        });
    }

    public static void regSetTitle(AMapWebActivity act, BridgeWebView bridgeWebView) {
        bridgeWebView.registerHandler("setTitle", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Gson gson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                // Parsed the same way as setClipboard. An absent title field gives null, which is
                // passed to setTitle as is.
                HashMap<String, String> param = gson.fromJson(data, type);
                String title = param.get("title");
                act.setTitle(title);
            }
        });
    }

    public static void regPushWindow(AMapWebActivity act, BridgeWebView bridgeWebView) {
        bridgeWebView.registerHandler("pushWindow", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Gson gson = new Gson();
                        Type type = new TypeToken<PushWindowJSObject>(){}.getType();
                        // Expects {url, param:{defaultTitle}}. param may be omitted, in which case
                        // a null title is passed on.
                        PushWindowJSObject o = gson.fromJson(data, type);

                        AMapWebActivity.openAMapUrl(act, o.url, o.param == null ? null : o.param.defaultTitle);
                    }
                });
            }
        });
    }



    /**
     * Returns true only when system location is enabled and, on API 23 and up, both coarse and
     * fine permissions are granted. Otherwise it opens the settings prompt or an asynchronous
     * permission request and ignores its result. It then returns false at once, so the current
     * caller fails and must ask again.
     */
    public static boolean permissionCheck(FragmentActivity activity) {
        RxPermissions mRxPermissions = new RxPermissions(activity) ;
        if (!PermissionUtils.isEnabledSystemLocation(activity)) {
            PermissionUtils.toSetting(activity, false, new PermissionUtils.LocationPermissionsListener() {
                @Override
                public void onClick(Boolean isEnable) {
                }
            });
            return false;
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        &&  PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return true;
                } else {
                    mRxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe(b -> {
                    });
                    return false;
                }
            }
        }
        return true;
    }

    public static void injectionJs(Activity act, BridgeWebView bridgeWebView) {
        // Replaces any earlier client. super.onPageFinished keeps the bridge's own page handling
        // before loader.js is loaded, and this runs after every page load.
        bridgeWebView.setWebViewClient(new BridgeWebViewClient(bridgeWebView) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                BridgeUtil.webViewLoadJs(bridgeWebView, "loader.js");
            }
        });
    }


    static class PushWindowJSParam {
        public String defaultTitle;
    }

    /**
     * Gson target for pushWindow data; fields stay null when the JSON omits them.
     */
    static class PushWindowJSObject {
        public String url;
        public PushWindowJSParam param;
    }

    public static class MainJumpParamData {
        public String defaultTitle;
    }

    /**
     * Same url and param.defaultTitle shape as PushWindowJSObject, but public.
     */
    public static class MainJumpJsonData {
        public String url;
        public MainJumpParamData param;

    }


}
