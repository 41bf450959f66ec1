/*
 * Shares a web link to a WeChat chat with a downloaded thumbnail. regToWx must run first because
 * it creates and registers the static api that every share uses. shareToWx checks that api, loads
 * and compresses the thumbnail on a background thread, and then posts the send back to the main
 * thread. If loading fails, the message goes out with an empty thumbnail.
 */
package com.wh.ubtrip.at.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WeChatShare {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static IWXAPI api;
    /**
     * A single worker thread runs thumbnail loads one at a time, in the order the shares were
     * requested.
     */
    private static final ExecutorService IO_POOL = Executors.newSingleThreadExecutor();

    public static void regToWx(Activity activity) {
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
    }

    public static void shareToWx(Activity activity,
                                 String url,
                                 String title,
                                 String desc,
                                 String thumbUrl) {
        // api is still null until regToWx has run, so a share attempted before registration ends
        // here with the toast.
        if (api == null || !api.isWXAppInstalled()) {
            Toast.makeText(activity, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        IO_POOL.execute(() -> {
            byte[] thumbBytes = downloadThumbBytes(activity, thumbUrl.trim());

            // doShare is posted to the main looper, so the send runs on the UI thread once the
            // blocking download is done.
            new Handler(Looper.getMainLooper()).post(() ->
                    doShare(activity, url, title, desc, thumbBytes));
        });
    }

    private static byte[] downloadThumbBytes(Activity activity, String thumbUrl) {
        try {
            // get() blocks until Glide delivers a 100x100 bitmap, which is why this runs only on
            // the worker thread.
            Bitmap bm = Glide.with(activity.getApplicationContext())
                    .asBitmap()
                    .load(thumbUrl)
                    .submit(100, 100)
                    .get();
            // Glide still owns the bitmap (it may serve it again from its cache), so it is not recycled.
            return bmpToByteArray(bm, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void doShare(Activity activity,
                                String url,
                                String title,
                                String desc,
                                byte[] thumbData) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        // A null result from a failed download becomes an empty array, so the share still goes
        // ahead without a thumbnail.
        msg.thumbData = (thumbData != null) ? thumbData : new byte[0];

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Adding the current time gives each request its own transaction string.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneSession sends the link to a chat conversation.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static byte[] bmpToByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

        // Lower the JPEG quality step by step until the thumbnail fits in 32 KB
        while (out.size() > 32 * 1024 && quality > 10) {
            // reset discards the previous attempt's bytes. The quality steps down 90, 80 and so
            // on, and the loop stops at 10 after at most nine retries, even if the result is still
            // over 32 KB.
            out.reset();
            quality -= 10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }

        byte[] data = out.toByteArray();
        if (recycle) {
            bitmap.recycle();
        }
        return data;
    }
}
