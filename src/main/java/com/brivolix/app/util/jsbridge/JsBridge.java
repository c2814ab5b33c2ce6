/*
 * Lets page JavaScript call named native handlers and get an answer back. The constructor exposes
 * this object to the page and register adds handlers. monitor, run after a page load, defines one
 * window function per registered name that stores the page callback under a fresh id and enters
 * call(). call finds the handler, and the handler's callback sends the result through reply(),
 * which runs __zybReply on the main thread to give the parsed JSON to the stored callback once.
 */
package com.brivolix.app.util.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面与本地代码之间的JS桥.
 * 页面中调用: zybapp({operation: 'doToast', msg: '你好'}, function (res) { ... });
 * 每个注册的处理器以其名称成为window上的函数, 由monitor()在页面加载完成后注入.
 */
public class JsBridge {
    public static boolean DEBUG = false;

    private static final String TAG = "JsBridge";
    private static final String INTERFACE_NAME = "__zybNativeBridge";

    private final WebView webView;
    /**
     * A concurrent map, because register runs on the app side while call reads it on the WebView's
     * bridge thread.
     */
    private final Map<String, ServerHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsBridge(WebView webView) {
        this.webView = webView;
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void register(ServerHandler handler) {
        handlers.put(handler.getHandlerName(), handler);
    }

    // 页面加载完成后注入调用函数和回调分发
    public void monitor(String url) {
        StringBuilder script = new StringBuilder();
        // The callback table survives re-injection on the same page; a string argument is passed
        // through as is, anything else is JSON encoded, and a missing one becomes {}.
        script.append("(function(){")
              .append("var bridge=window.").append(INTERFACE_NAME).append(";if(!bridge)return;")
              .append("var cbs=window.__zybCallbacks=window.__zybCallbacks||{};")
              .append("var seq=0;")
              .append("window.__zybReply=function(id,json){var cb=cbs[id];delete cbs[id];")
              .append("if(typeof cb==='function')cb(JSON.parse(json));};")
              .append("function make(name){return function(data,cb){var id=name+'_'+(++seq)+'_'+new Date().getTime();")
              .append("cbs[id]=cb;bridge.call(name,typeof data==='string'?data:JSON.stringify(data||{}),id);};}");
        // Only handlers registered before monitor runs get a window function; each name is written
        // as a quoted JS string.
        for (String name : handlers.keySet()) {
            script.append("window[").append(JSON.toJSONString(name)).append("]=make(")
                  .append(JSON.toJSONString(name)).append(");");
        }
        script.append("})()");
        if (DEBUG) {
            Log.d(TAG, "monitor " + url);
        }
        webView.evaluateJavascript(script.toString(), null);
    }

    // 页面调用入口, 运行在WebView的JS桥线程
    @JavascriptInterface
    public void call(final String handlerName, String data, final String callbackId) {
        if (DEBUG) {
            Log.d(TAG, "call " + handlerName + " " + data);
        }
        ServerHandler handler = handlers.get(handlerName);
        // An unknown name is only logged; the page callback stays stored and is never called.
        if (handler == null) {
            Log.w(TAG, "no handler named " + handlerName);
            return;
        }
        handler.handle(data, new ServerCallback() {
            @Override
            public void invoke(String name, MarshallableObject result) {
                // The name argument is ignored; the reply goes by the callback id captured for
                // this call.
                reply(callbackId, result.toJson());
            }
        });
    }

    // 在主线程把结果交给页面回调, 参数均以JS字符串字面量传入
    private void reply(String callbackId, String json) {
        if (DEBUG) {
            Log.d(TAG, "reply " + callbackId + " " + json);
        }
        final String script = "window.__zybReply&&window.__zybReply("
                + JSON.toJSONString(callbackId) + "," + JSON.toJSONString(json) + ")";
        Runnable run = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        };
        // WebView scripts must run on the main thread, so a reply from the bridge thread or a
        // worker thread is posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }

    public void destroy() {
        webView.removeJavascriptInterface(INTERFACE_NAME);
        handlers.clear();
    }
}
