/*
 * Stand-in for the Getui push SDK and its push server (the SDK is not served by a registry).
 * Only the members the app calls. It makes a client id per install (kept in SharedPreferences),
 * keeps the bound aliases, and hands every event to the registered GTIntentService on the main
 * looper. It shows no notifications.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    /** Result code of a command the server refuses: unbinding an alias that is not bound. */
    private static final String CODE_ALIAS_NOT_BOUND = "1";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<String> aliases = new HashSet<>();
    private Class<? extends GTIntentService> serviceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        serviceClass = service;
    }

    public void initialize(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE);
        String cid = prefs.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("cid", cid).apply();
        }
        String clientId = cid;
        deliver(service -> service.onReceiveClientId(app, clientId));
    }

    public String getVersion(Context context) {
        return "getui-stand-in";
    }

    public void bindAlias(Context context, String alias) {
        aliases.add(alias);
        deliver(service -> service.onReceiveCommandResult(context, new BindAliasCmdMessage("0")));
    }

    public void unBindAlias(Context context, String alias, boolean isSelf) {
        String code = aliases.remove(alias) ? "0" : CODE_ALIAS_NOT_BOUND;
        deliver(service -> service.onReceiveCommandResult(context, new UnBindAliasCmdMessage(code)));
    }

    private interface Delivery {
        void to(GTIntentService service);
    }

    private void deliver(Delivery delivery) {
        Class<? extends GTIntentService> cls = serviceClass;
        if (cls == null) {
            return;
        }
        main.post(() -> {
            try {
                delivery.to(cls.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
