/*
 * Drives the app's WeChat login, share and pay bridge under Robolectric. A JSON call on MainAct
 * makes the SDK start an activity in the com.tencent.mm package, and sent() reads that request
 * back from the intent. reply() then builds an entry activity and hands it a response the way
 * WeChat would. Each test checks the outgoing request fields and the JSON the page then receives
 * through lastReply.
 */
package com.brivolix.app.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.LocalServer;
import com.brivolix.app.act.main.MainAct;
import com.brivolix.app.util.http.HttpSendTest;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// WeChat login, share and pay; the test plays WeChat, which answers through the entry activities
@RunWith(RobolectricTestRunner.class)
public class WeixinTest {
    // the request the SDK handed to WeChat
    private static Bundle sent() {
        // getNextStartedActivity consumes the intent, so repeated calls see successive requests;
        // if none was started, i is null and the next line fails.
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", i.getComponent().getPackageName());
        return i.getExtras();
    }

    // WeChat's reply, as the SDK hands it to the entry activity
    private static void reply(Class<? extends WXEntryActivity> cls, BaseResp resp) {
        WXEntryActivity entry = Robolectric.buildActivity(cls).get();
        // Forcing errCode 0 (success) means every reply in these tests takes the success path,
        // whatever the response object held.
        resp.errCode = 0;
        entry.onResp(resp);
        // The entry activity must finish after handling a single reply.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void loginReplyReachesPageOnce() throws Exception {
        MainAct act = startMain();
        // A null result means the call gives no immediate answer; it arrives later through the
        // reply.
        assertNull(call(act, "{\"operation\":\"doWxAppLogin\",\"state\":\"s1\"}"));
        // Rebuilding SendAuth.Req from the sent bundle proves the page's state "s1" was passed to
        // WeChat.
        assertEquals("s1", new SendAuth.Req(sent()).state);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "c1";
        resp.state = "s1";
        reply(WXEntryActivity.class, resp);
        JSONObject res = lastReply(act);
        assertEquals(1, res.getIntValue("res_code"));
        assertEquals("c1", res.getString("code"));
        assertEquals("s1", res.getString("state"));
        // the callback is cleared: a second reply reaches no page callback
        systemWebView(act).evaluateJavascript("mark", null);
        reply(WXEntryActivity.class, resp);
        assertNull(lastReply(act));
    }

    @Test
    public void shareLoadsThumbnailAndReplyReachesPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 300x200 PNG lets the share code decode a thumbnail from what the server returns.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        try (LocalServer server = new LocalServer().serve("/t.png", "image/png", png.toByteArray())) {
            MainAct act = startMain();
            assertNull(call(act, "{\"operation\":\"doWxAppShare\",\"title\":\"t\",\"description\":\"d\",\"thumbImageUrl\":\""
                    + server.base() + "/t.png\",\"webpageUrl\":\"http://w/\",\"scene\":\"WXSceneSession\"}"));
            // the share request is sent on its own thread
            for (int i = 0; i < 1000 && shadowOf(app()).peekNextStartedActivity() == null; i++) {
                // Polls at most 1000 times at 10 ms, about 10 seconds, before sent() reads the
                // request.
                Thread.sleep(10);
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req(sent());
            // The thumbnail URL is fetched exactly once.
            assertEquals(1, server.requests.size());
            assertTrue(req.message.thumbData.length > 0);
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            reply(WXEntryActivity.class, new SendMessageToWX.Resp());
            assertEquals(1, lastReply(act).getIntValue("res_code"));
        }
    }

    @Test
    public void shareWithMissingImageToastsAndReports() throws Exception {
        try (LocalServer server = new LocalServer().serve("/api/app/crash", "{\"res_code\":1}")) {
            // HOST points at the local server so the error report lands there too.
            app().configGetInfo().put("HOST", server.base());
            call(startMain(), "{\"operation\":\"doWxAppShare\",\"title\":\"t\",\"description\":\"d\",\"thumbImageUrl\":\""
                    + server.base() + "/none.png\",\"webpageUrl\":\"http://w/\",\"scene\":\"WXSceneSession\"}");
            // Waits for both requests: the failed fetch of /none.png and the report to
            // /api/app/crash.
            HttpSendTest.await(() -> server.requests.size() == 2);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载微信分享时发生异常"));
        }
    }

    @Test
    public void payReplyReachesPageWithExtData() throws Exception {
        MainAct act = startMain();
        String pay = "{\"operation\":\"doWxAppPay\",\"appId\":\"a\",\"nonceStr\":\"n\",\"packageValue\":\"p\","
                + "\"partnerId\":\"pa\",\"prepayId\":\"pr\",\"sign\":\"s\",\"timeStamp\":\"1\"";
        // Without extData, the pay call answers at once with res_code 0 instead of waiting for
        // WeChat.
        assertEquals(0, call(act, pay + "}").getIntValue("res_code"));
        // With extData the answer is deferred until the pay reply arrives.
        assertNull(call(act, pay + ",\"extData\":\"e1\"}"));
        PayResp resp = new PayResp();
        resp.extData = "e1";
        // Pay replies go to WXPayEntryActivity, which the bound on reply() requires to extend
        // WXEntryActivity.
        reply(WXPayEntryActivity.class, resp);
        // The extData sent with the request comes back to the page unchanged.
        assertEquals("e1", lastReply(act).getString("extData"));
    }
}
