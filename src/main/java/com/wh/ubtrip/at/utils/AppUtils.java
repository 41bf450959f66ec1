/*
 * Helpers that read the app's version name and install a downloaded APK. checkSystemVersion is the
 * entry point for installing. On Android 8.0 and later, when install permission is missing, it
 * only requests that permission and returns; installApk is then left to the activity's permission
 * result handling. Otherwise it installs at once.
 */
package com.wh.ubtrip.at.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;

public class AppUtils {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package lookup fails, the caller gets an empty string rather than
            // null.
            return "";
        }
    }

    /**
     * Android 8.0 以上需要"安装未知应用"的许可，没有时先申请，结果由 onRequestPermissionsResult 处理
     */
    public static void checkSystemVersion(Activity activity, String apkPath, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, requestCode);
        } else {
            installApk(activity, apkPath);
        }
    }

    public static void installApk(Activity activity, String apkPath) {
        // The authority is the package name plus ".fileprovider", and it must match a provider
        // declared in the manifest. The file must lie under that provider's configured paths, or
        // getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(apkPath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts the install
        // screen in its own task.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
