/*
 * Clears WebView cache data for a context. It deletes two named databases, then recursively
 * removes a webcache folder under the files directory and a webviewCache folder under the cache
 * directory, when each exists.
 */
package com.wh.ubtrip.at.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class FileUtils {
    private static final String APP_CACHE_DIRNAME = "/webcache";
    private static final String TAG = "FileUtils";

    public static void clearWebViewCache(Context context) {
        //清理Webview缓存数据库
        try {
            // deleteDatabase reports a missing database by returning false, so absent databases
            // are skipped quietly.
            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //WebView 缓存文件
        File appCacheDir = new File(context.getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME);
        Log.e(TAG, "appCacheDir path=" + appCacheDir.getAbsolutePath());

        File webviewCacheDir = new File(context.getCacheDir().getAbsolutePath() + "/webviewCache");
        Log.e(TAG, "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }

        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }

// 删除文件夹和文件夹里面的文件
    public static void deleteFile(File file) {
        Log.i(TAG, "delete file path=" + file.getAbsolutePath());

        // Depth-first: a directory's children are deleted before the directory itself, since
        // File.delete removes only empty directories. A missing path is only logged.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
        }
    }


}
