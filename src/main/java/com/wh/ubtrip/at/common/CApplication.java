/*
 * Application subclass that stores itself as a static instance, registers the push intent service
 * at startup if privacy consent was already given, and relays push events to the main activity.
 * PushIntentService turns each push callback into a Message tagged with one of the four codes and
 * passes it to sendMessage. The static handler runs those messages on the main looper, reads the
 * shared weak reference mainActivity, and calls the matching activity method with msg.obj. Any
 * event that arrives while mainActivity is null or already cleared is dropped, not queued.
 */
package com.wh.ubtrip.at.common;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.igexin.sdk.PushManager;
import com.wh.ubtrip.at.ui.MainActivity;

import java.lang.ref.WeakReference;

public class CApplication extends Application {
    /**
     * These codes are the Message.what values that PushIntentService sets and the handler switches
     * on, so both sides must use the same constants.
     */
    public static final int SET_CID = 1;
    public static final int FOREGROUND_PUSH = 2;
    public static final int BIND_ALIAS_RESULT = 3;
    public static final int UNBIND_ALIAS_RESULT = 4;

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static CApplication instance;
    /**
     * A weak reference lets this static field point at the activity without keeping a destroyed
     * activity alive.
     */
    public static WeakReference<MainActivity> mainActivity;

    // 把推送服务收到的事件交给当前的 MainActivity（没有存活的页面时丢弃）
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mainActivity == null ? null : mainActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case SET_CID:
                    activity.setCid(msg.obj);
                    break;
                case FOREGROUND_PUSH:
                    activity.foregroundPush(msg.obj);
                    break;
                case BIND_ALIAS_RESULT:
                    activity.bindAliasResult(msg.obj);
                    break;
                case UNBIND_ALIAS_RESULT:
                    activity.unBindAliasResult(msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    public static CApplication getInstance() {
        return instance;
    }

    public static void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // 已同意隐私政策时直接初始化SDK，否则等用户在 MainActivity 中同意后再调用 init()
        if (!getSharedPreferences("privacyFlag", Context.MODE_PRIVATE).getBoolean("firstPrivacy", true)) {
            init();
        }
    }

    //需要在同意隐私政策之后才能进行的SDK初始化
    public void init() {
        PushManager.getInstance().registerPushIntentService(this, PushIntentService.class);
    }
}
