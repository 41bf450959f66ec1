/*
 * Opens this app's page in the system notification settings. NEW_TASK allows starting it from a
 * non-activity Context, and the settings action exists from Android 8.0.
 */
package com.wh.ubtrip.at.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class NotificationUtils {

    // 打开本应用的通知设置页面
    public static void goSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
