/*
 * Lists which of three fixed map apps are installed and launches driving directions in the one
 * chosen. MAP_NAMES and MAP_PACKAGES are parallel arrays: an index found by display name in the
 * first array selects both the package and the URI format. Destination coordinates arrive in
 * BD-09. The Baidu URI passes them through with coord_type=bd09ll, while the other two apps get
 * the GCJ-02 result of bd2gd.
 */
package com.wh.ubtrip.at.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapUtils {
    /**
     * This array and MAP_PACKAGES must keep the same length and order, because one index is used
     * to read both.
     */
    private static final String[] MAP_NAMES = {"高德地图", "百度地图", "腾讯地图"};
    private static final String[] MAP_PACKAGES = {"com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map"};

    // 已安装的地图应用名称
    public static String[] getSupportedMaps(Context context) {
        List<String> maps = new ArrayList<>();
        for (int i = 0; i < MAP_PACKAGES.length; i++) {
            try {
                // getPackageInfo either succeeds or throws NameNotFoundException; reaching the add
                // line therefore means the package is installed.
                context.getPackageManager().getPackageInfo(MAP_PACKAGES[i], 0);
                maps.add(MAP_NAMES[i]);
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装
            }
        }
        return maps.toArray(new String[0]);
    }

    /**
     * 用页面选中的地图应用规划到终点的路线；页面给的坐标是百度坐标系 (BD-09)
     */
    public static void goMapRoute(Context context, String address, double endLatitude, double endLongitude, String endName) {
        // A name that is not one of the three display names returns silently without starting
        // anything.
        int index = Arrays.asList(MAP_NAMES).indexOf(address);
        if (index < 0) {
            return;
        }
        // The destination name is URI-encoded because it is concatenated straight into a query
        // string.
        String name = Uri.encode(endName);
        double[] gcj = bd2gd(endLatitude, endLongitude);
        String uri;
        if (index == 0) {
            uri = "amapuri://route/plan/?dlat=" + gcj[0] + "&dlon=" + gcj[1] + "&dname=" + name
                    + "&dev=0&t=0&sourceApplication=" + context.getPackageName();
        } else if (index == 1) {
            uri = "baidumap://map/direction?destination=latlng:" + endLatitude + "," + endLongitude + "|name:" + name
                    + "&coord_type=bd09ll&mode=driving&src=" + context.getPackageName();
        } else {
            uri = "qqmap://map/routeplan?type=drive&to=" + name + "&tocoord=" + gcj[0] + "," + gcj[1]
                    + "&referer=" + context.getPackageName();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // setPackage limits the intent to the chosen app; if that app is not installed,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage(MAP_PACKAGES[index]);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 百度坐标系 (BD-09) 转火星坐标系 (GCJ-02)，返回 {lat, lng}
     */
    private static double[] bd2gd(double bd_lat, double bd_lon) {
        // Undoes BD-09's fixed offset and its small radius and angle perturbations to get GCJ-02.
        // Element 0 of the result is latitude and element 1 is longitude, which is why gcj[0]
        // fills dlat and tocoord's first value.
        final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}
