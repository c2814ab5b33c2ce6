package com.brivolix.app.act.main;

import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// J9, J10: a page's call through the zybapp bridge
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    @Test
    public void toastCallReachesHandlerAndReplyReachesPageCallback() throws Exception {
        MainAct act = AppTestSupport.startMain();
        JSONObject res = AppTestSupport.call(act, "{\"operation\":\"doToast\",\"msg\":\"你好\"}");
        assertEquals(1, res.getIntValue("res_code"));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }
}
