/*
 * Sends requests through the bridge to a started MainAct and checks the replies. The cases are a
 * toast with non-ASCII text, failure replies for a missing, empty or unknown operation, and a
 * round trip of a value holding quotes, a backslash and a new line.
 */
package com.brivolix.app.act.main;

import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// A page's call through the zybapp bridge
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void toastCallReachesHandlerAndReplyReachesPageCallback() throws Exception {
        MainAct act = AppTestSupport.startMain();
        // The Chinese text must reach the toast unchanged, so the request's characters must
        // survive the bridge.
        JSONObject res = AppTestSupport.call(act, "{\"operation\":\"doToast\",\"msg\":\"你好\"}");
        assertEquals(1, res.getIntValue("res_code"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyAndUnknownOperationsAnswerResCode0() throws Exception {
        MainAct act = AppTestSupport.startMain();
        // A missing operation and an empty one both answer 0, with a message that names the
        // operation field.
        for (String json : new String[]{"{}", "{\"operation\":\"\"}"}) {
            JSONObject res = AppTestSupport.call(act, json);
            assertEquals(0, res.getIntValue("res_code"));
            assertTrue(res.getString("res_msg").contains("operation"));
        }
        // A non-empty name that matches no operation gets a different message, the one containing
        // 暂不支持.
        JSONObject res = AppTestSupport.call(act, "{\"operation\":\"doNoSuchThing\"}");
        assertEquals(0, res.getIntValue("res_code"));
        assertTrue(res.getString("res_msg").contains("暂不支持"));
    }

    @Test
    public void replyQuotingSurvivesQuotesBackslashAndNewLine() throws Exception {
        MainAct act = AppTestSupport.startMain();
        // The value holds a double quote, an apostrophe, a backslash and a new line, and the reply
        // script must escape each of them.
        String value = "a\"b'c\\d\ne";
        JSONObject set = new JSONObject();
        set.put("operation", "doSetClientKeyValue");
        set.put("key", "k");
        set.put("value", value);
        assertEquals(1, AppTestSupport.call(act, set.toJSONString()).getIntValue("res_code"));
        JSONObject res = AppTestSupport.call(act, "{\"operation\":\"doGetClientKeyValue\",\"key\":\"k\"}");
        assertEquals(value, res.getString("value"));
        // the script itself holds no raw new line
        assertTrue(!AppTestSupport.web(act).getLastEvaluatedJavascript().contains("\n"));
    }
}
