/*
 * Reads an asset file fully into memory and returns it as single-line Base64, or an empty string
 * when the asset cannot be opened or read.
 */
package com.wh.ubtrip.at.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    // assets 中图片的 Base64（不换行，要放进 javascript: 地址）
    public static String imageToBase64(Context context, String assetName) {
        try (InputStream is = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Copies the stream in 4 KB chunks until read returns -1; a zero-length asset
            // therefore gives an empty Base64 string.
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
