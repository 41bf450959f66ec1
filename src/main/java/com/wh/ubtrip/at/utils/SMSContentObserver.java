/*
 * Reacts to SMS changes by reading the body of the newest inbox message and taking the first
 * standalone run of 4 to 6 digits. That code is posted with what 666 to the handler passed in. The
 * same handler is handed to the ContentObserver superclass, so onChange runs on that handler's
 * thread.
 */
package com.wh.ubtrip.at.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 监听短信数据库，读取最新一条短信中的验证码（4到6位数字），以 what = 666 发给 handler
 */
public class SMSContentObserver extends ContentObserver {
    /**
     * The lookarounds stop a match from being part of a longer number. For example, "code 123456"
     * yields 123456, but "1234567" yields nothing, because no 4 to 6 digit run there is bounded by
     * non-digits.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)");
    private final Context mContext;
    private final Handler mHandler;

    public SMSContentObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Sorting by date descending makes moveToFirst land on the newest message;
        // try-with-resources closes the cursor on every path, including the early return.
        try (Cursor cursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"body"}, null, null, "date desc")) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            Matcher matcher = CODE.matcher(cursor.getString(0));
            if (matcher.find()) {
                mHandler.obtainMessage(666, matcher.group()).sendToTarget();
            }
        }
    }
}
