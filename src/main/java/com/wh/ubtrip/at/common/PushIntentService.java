/*
 * Turns the push SDK's callbacks into Messages for CApplication's main-looper handler. Three kinds
 * are forwarded: the client id, a pass-through message payload decoded as UTF-8 text, and the
 * result code of alias bind or unbind commands. Nothing here touches the activity directly; every
 * delivery goes through send and CApplication.sendMessage.
 */
package com.wh.ubtrip.at.common;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.nio.charset.StandardCharsets;

/**
 * 个推消息接收服务，收到的事件经 CApplication 交给 MainActivity
 */
public class PushIntentService extends GTIntentService {
    private static final String TAG = "PushIntentService";

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.d(TAG, "onReceiveClientId -> clientid = " + clientid);
        send(CApplication.SET_CID, clientid);
    }

    // 透传消息
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload is raw bytes, and it is forwarded as a String so that the activity receives
        // readable text in msg.obj.
        String data = new String(msg.getPayload(), StandardCharsets.UTF_8);
        Log.d(TAG, "onReceiveMessageData -> " + data);
        send(CApplication.FOREGROUND_PUSH, data);
    }

    // 绑定、解绑别名的结果
    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        // Only bind and unbind alias results are forwarded; any other command result type is
        // ignored.
        if (cmdMessage instanceof BindAliasCmdMessage) {
            send(CApplication.BIND_ALIAS_RESULT, cmdMessage.getCode());
        } else if (cmdMessage instanceof UnBindAliasCmdMessage) {
            send(CApplication.UNBIND_ALIAS_RESULT, cmdMessage.getCode());
        }
    }

    private void send(int what, Object obj) {
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        CApplication.sendMessage(msg);
    }
}
