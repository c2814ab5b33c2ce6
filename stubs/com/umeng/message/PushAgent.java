// Stand-in for Umeng push's agent. The served SDK (push 6.0.1) fails this JVM's verifier, its
// enable() needs utdid classes that no registry serves, and the push server is not here.
// Registration answers with a device token made once for this install and kept in its own
// preferences; enable, disable and setAlias answer as the service does when it accepts them. No
// notification is shown here, so its sound, vibrate and lights settings are accepted as they come.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance = null;

    private final SharedPreferences store;
    private UmengNotificationClickHandler clickHandler = null;

    private PushAgent(Context context) {
        store = context.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void setNotificationPlayVibrate(int mode) {
    }

    public void setNotificationPlayLights(int mode) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    // where the push service hands a notification click
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    public void register(IUmengRegisterCallback callback) {
        String token = store.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("device_token", token).apply();
        }
        callback.onSuccess(token);
    }

    public void setAlias(String alias, String aliasType, UTrack.ICallBack callback) {
        store.edit().putString("alias_" + aliasType, alias).apply();
        callback.onMessage(true, "alias " + alias + " bound as " + aliasType);
    }

    public void enable(IUmengCallback callback) {
        store.edit().putBoolean("enabled", true).apply();
        callback.onSuccess();
    }

    public void disable(IUmengCallback callback) {
        store.edit().putBoolean("enabled", false).apply();
        callback.onSuccess();
    }
}
