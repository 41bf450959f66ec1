/*
 * Permission and location-service helpers for activities. verifyStoragePermissions asks for both
 * storage permissions together as soon as either one is missing. isEnabledSystemLocation treats
 * either the GPS provider or the network provider as enough. toSetting shows a dialog that reports
 * the user's choice to a listener and, on confirm, opens the location settings for a result.
 */
package com.wh.ubtrip.at.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    // MainActivity 的 REQUEST_CODE_LOCATION，返回后重新检查定位
    private static final int REQUEST_CODE_LOCATION = 111;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // 动态申请存储权限
    public static void verifyStoragePermissions(Activity activity, int requestCode) {
        for (String permission : PERMISSIONS_STORAGE) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // The whole array is requested, not just the missing permission, and the answer
                // arrives in the activity's onRequestPermissionsResult with requestCode. When
                // every permission is already granted, nothing is requested and no callback
                // follows.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, requestCode);
                return;
            }
        }
    }

    // 系统定位服务是否打开
    public static boolean isEnabledSystemLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // An enabled network provider alone counts as location being on, even when GPS is off.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public interface LocationPermissionsListener {
        void onClick(Boolean isEnable);
    }

    // 提示打开系统定位服务
    public static void toSetting(Activity activity, boolean cancelable, LocationPermissionsListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage("定位服务未开启，请打开系统定位")
                .setCancelable(cancelable)
                .setPositiveButton("去设置", (dialog, which) -> {
                    // The listener is told before the settings screen starts. When cancelable is
                    // true, dismissing with back triggers neither button, so the listener is not
                    // called at all.
                    listener.onClick(true);
                    activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION);
                })
                .setNegativeButton("取消", (dialog, which) -> listener.onClick(false))
                .show();
    }
}
