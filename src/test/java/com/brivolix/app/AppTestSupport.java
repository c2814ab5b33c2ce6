package com.brivolix.app;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.act.main.MainAct;
import com.tencent.smtt.sdk.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app as the manifest makes it, MainAct built by Robolectric, and a
 * page's call to the bridge with the page's callback read back from the script run in the WebView.
 */
public final class AppTestSupport {
    private static final Pattern REPLY = Pattern.compile(
            "__zybReply\\((\"(?:[^\"\\\\]++|\\\\.)*+\"),(\"(?:[^\"\\\\]++|\\\\.)*+\")\\)$");

    private AppTestSupport() {}

    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    public static MainAct startMain() {
        return start(MainAct.class);
    }

    public static WebView x5(MainAct act) {
        return act.findViewById(act.getResourceId("id", "webView"));
    }

    public static android.webkit.WebView systemWebView(MainAct act) {
        return (android.webkit.WebView) x5(act).getView();
    }

    public static ShadowWebView web(MainAct act) {
        return shadowOf(systemWebView(act));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page's call: the bridge is entered on another thread, as the WebView's JS thread does. */
    public static JSONObject call(MainAct act, String json) throws Exception {
        final Object bridge = web(act).getJavascriptInterface("__zybNativeBridge");
        final Method method = bridge.getClass().getMethod("call", String.class, String.class, String.class);
        final String id = "cb" + System.nanoTime();
        final Throwable[] error = new Throwable[1];
        Thread page = new Thread(() -> {
            try {
                method.invoke(bridge, "zybapp", json, id);
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        page.start();
        while (page.isAlive()) {
            idle();
            page.join(5);
        }
        idle();
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        return lastReply(act, id);
    }

    /** The reply delivered to the page's callback with this id, or null when the last script is another. */
    public static JSONObject lastReply(MainAct act, String id) {
        String script = web(act).getLastEvaluatedJavascript();
        Matcher m = script == null ? null : REPLY.matcher(script);
        if (m == null || !m.find()) {
            return null;
        }
        if (id != null && !id.equals(JSON.parse(m.group(1)))) {
            return null;
        }
        return JSON.parseObject((String) JSON.parse(m.group(2)));
    }

    public static JSONObject lastReply(MainAct act) {
        return lastReply(act, null);
    }
}
