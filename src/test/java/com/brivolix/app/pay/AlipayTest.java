/*
 * Checks the doAliAppPay path: the page call starts a payment whose outcome arrives as a message
 * on MainAct's payHandler, turning into a toast or a reply to the page. Outcomes other than the
 * real SDK's first answer are injected into that handler in the same result-string format.
 * PayResult's parsing of the status field is also tested directly.
 */
package com.brivolix.app.pay;

import android.os.Handler;

import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.act.main.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;

// Alipay; the served SDK answers unpaid here, a paid or pending answer is handed in as PayTask would
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {
    /**
     * Reads the private handler by reflection and posts message 1 with a result string in the
     * braced key format; idling runs the handler before returning.
     */
    private static void answer(MainAct act, String status) throws Exception {
        Field f = MainAct.class.getDeclaredField("payHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(act);
        h.sendMessage(h.obtainMessage(1, "resultStatus={" + status + "};memo={};result={}"));
        idle();
    }

    @Test
    public void payRunsPayTaskAndEachAnswerReachesPageOrToast() throws Exception {
        MainAct act = startMain();
        // The call answers asynchronously (null now); the payment runs off the main thread, so the
        // loop polls up to 2000 times 10 ms, 20 s in all, for the first toast.
        assertNull(call(act, "{\"operation\":\"doAliAppPay\",\"payInfo\":\"app_id=1\",\"extData\":\"e1\"}"));
        for (int i = 0; i < 2000 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("支付宝 支付失败", ShadowToast.getTextOfLatestToast());
        // Status 8000 only toasts the pending state and does not reply to the page.
        answer(act, "8000");
        assertEquals("支付宝 支付结果确认中", ShadowToast.getTextOfLatestToast());
        // Status 9000 replies to the page with res_code 1 and the extData from the original call.
        answer(act, "9000");
        JSONObject res = lastReply(act);
        assertEquals(1, res.getIntValue("res_code"));
        assertEquals("e1", res.getString("extData"));
        // the callback is cleared after use
        answer(act, "9000");
        // With the callback gone, the same status now produces only the success toast.
        assertEquals("支付宝 支付成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingPayInfoOrExtDataAnswersZero() throws Exception {
        MainAct act = startMain();
        // Both fields are required; if either is missing the call replies at once with res_code 0.
        assertEquals(0, call(act, "{\"operation\":\"doAliAppPay\",\"extData\":\"e\"}").getIntValue("res_code"));
        assertEquals(0, call(act, "{\"operation\":\"doAliAppPay\",\"payInfo\":\"p\"}").getIntValue("res_code"));
    }

    @Test
    public void payResultReadsResultStatus() {
        // Fields may come in any order; a missing resultStatus or a null string gives null.
        assertEquals("9000", new PayResult("resultStatus={9000};memo={};result={x}").getResultStatus());
        assertEquals("6001", new PayResult("memo={a};resultStatus={6001}").getResultStatus());
        assertNull(new PayResult("memo={a};result={}").getResultStatus());
        assertNull(new PayResult(null).getResultStatus());
    }
}
