/*
 * Exercises MyApplication.httpSend with a LocalServer standing in for HOST. Each request gets
 * client-type, identity, timestamp and signature fields, answers may be cached for offline use,
 * and res_code decides success, a toast or a restart of MainAct. Answers reach the test through
 * the callback, which records them with the ok flag; the handled flag is what both callback
 * methods return, and tests that expect the app's own toasts set it false.
 */
package com.brivolix.app.util.http;

import android.content.*;
import android.net.*;
import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.*;
import com.brivolix.app.act.main.MainAct;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// httpSend (signing, cache, res_code) over HttpHelper
@RunWith(RobolectricTestRunner.class)
public class HttpSendTest {
    private final MyApplication app = AppTestSupport.app();
    /**
     * Shared with background threads that deliver answers, hence a copy-on-write list.
     */
    private final List<JSONObject> got = new CopyOnWriteArrayList<>();
    private boolean handled = true;
    private final MyApplication.HttpCallback cb = new MyApplication.HttpCallback() {
        public boolean handleError(String m) { return handled; }
        public boolean handleResponse(boolean ok, JSONObject r) { got.add(r.fluentPut("ok", ok)); return handled; }
    };
    /**
     * The value mixes non-ASCII text, a space and an ampersand to check form encoding.
     */
    private final Map<String, Object> p = new HashMap<>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer().serve("/x", "{\"res_code\":1,\"v\":7}");
        // Relative paths such as "/x" are resolved against HOST.
        app.configGetInfo().put("HOST", server.base());
        p.put("a", "中文 &");
    }

    @After
    public void tearDown() { server.close(); }

    // idles the main looper until done, 5 s at most
    public static void await(BooleanSupplier done) throws Exception {
        // 500 rounds of 10 ms gives about 5 s before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private JSONObject send(Context ctx, boolean cache, boolean get, String url) throws Exception {
        // Notes the answer count first so only an answer to this call ends the wait.
        int n = got.size();
        app.httpSend(ctx, cache, get, url, p, cb);
        await(() -> got.size() > n);
        return got.get(n);
    }

    @Test
    public void signedFormSentAnswerCachedForOffline() throws Exception {
        JSONObject r = send(null, true, false, "/x");
        assertTrue(r.getBoolean("ok"));
        assertEquals(7, r.getIntValue("v"));
        assertEquals("POST", server.requests.get(0).method);
        Map<String, String> f = new HashMap<>();
        // Each form pair is split on the first "=" and URL-decoded, which recovers the ampersand.
        for (String kv : server.requests.get(0).bodyText().split("&")) {
            f.put(kv.split("=")[0], URLDecoder.decode(kv.split("=")[1], "UTF-8"));
        }
        assertEquals("中文 &", f.get("a"));
        assertEquals("android", f.get("zyb_client_type"));
        assertEquals("YOUR_CLIENT_IDENTITY", f.get("zyb_client_identity"));
        // The signature is the uppercase MD5 of identity, secret and the sent timestamp joined by
        // underscores.
        assertEquals(app.getMd5("YOUR_CLIENT_IDENTITY_YOUR_CLIENT_SECRET_" + f.get("zyb_client_ts")).toUpperCase(),
                f.get("zyb_client_signa"));

        // offline: the one connected network (mobile) drops
        shadowOf(app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo())
                .setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertFalse(app.isNetworkAvailable());
        // Offline, a cached request is answered from the earlier response without reaching the
        // server.
        assertEquals(7, send(null, true, false, "/x").getIntValue("v"));
        handled = false;
        r = send(null, false, false, "/x"); // no cache
        assertFalse(r.getBoolean("ok"));
        // Without cache the failure arrives as res_code 0, and the callback declining lets the
        // network toast show.
        assertEquals(0, r.getIntValue("res_code"));
        assertEquals("网络连接异常,请检查无线网络是否已开启", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void getUsesQueryAndImageUploadKeySendsMultipart() throws Exception {
        // An absolute URL is used as given, and the third argument true selects GET.
        send(null, false, true, server.base() + "/x"); // 3rd argument true: GET
        assertEquals("GET", server.requests.get(0).method);
        // For GET the same signed fields go in the query string.
        assertTrue(server.requests.get(0).uri.matches("/x\\?.*zyb_client_type=android.*"));

        File img = File.createTempFile("pic", ".jpg");
        Files.write(img.toPath(), "JPEGDATA".getBytes());
        // A key starting with imageUpload_ has its value treated as a file path and sent as a
        // multipart file part.
        p.put("imageUpload_pic", img.getPath());
        send(null, false, false, "/x");
        LocalServer.Request req = server.requests.get(1);
        assertTrue(req.contentType.startsWith("multipart/form-data"));
        assertTrue(req.bodyText().contains("name=\"imageUpload_pic\"; filename=\"pic"));
        assertTrue(req.bodyText().contains("JPEGDATA"));
    }

    @Test
    public void otherCodesFailCode2RestartsMainNoServerFails() throws Exception {
        MainAct act = AppTestSupport.startMain();
        server.serve("/e", "{\"res_code\":5,\"res_msg\":\"bad\"}").serve("/o", "{\"res_code\":2,\"res_msg\":\"out\"}");
        handled = false;
        // An unknown code such as 5 fails, and its res_msg is toasted when the callback declines.
        assertFalse(send(act, false, false, "/e").getBoolean("ok"));
        assertEquals("bad", ShadowToast.getTextOfLatestToast());

        // Code 2 restarts MainAct on top of the stack and toasts res_msg; the wait is on the
        // started activity.
        app.httpSend(act, false, false, "/o", p, cb);
        await(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent main = shadowOf(act).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        int top = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        assertEquals(top, main.getFlags() & top);
        assertEquals("out", ShadowToast.getTextOfLatestToast());

        assertEquals(0, send(act, false, false, "/\"").getIntValue("res_code")); // a message with quotes
        // With the server gone, the failure message starts with the connection-failure text.
        server.close();
        JSONObject r = send(act, false, false, "/e");
        assertEquals(0, r.getIntValue("res_code"));
        assertTrue(r.getString("res_msg").startsWith("连接服务器失败"));
        // The socket accepts connections but never answers, so the call can finish only by timing
        // out.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // connects, never answers
            app.httpSend(act, false, false, "http://127.0.0.1:" + silent.getLocalPort(), p, cb);
            // The fixed 9 s sleep plus await's 5 s covers the request timeout.
            Thread.sleep(9000);
            await(() -> got.size() > 3);
        }
        assertTrue(got.get(3).getString("res_msg").contains("timed out"));
    }
}
