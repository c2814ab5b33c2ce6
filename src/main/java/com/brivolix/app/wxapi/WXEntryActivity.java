/*
 * Receives callbacks from the WeChat open SDK. Each intent goes to the app's API handler, which
 * calls onReq or onResp on this activity. Successful login, share and payment responses are passed
 * to MyApplication; failures, cancellations and requests are dropped, and the activity finishes in
 * every case.
 */
package com.brivolix.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivolix.app.MyApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调入口: 把微信的授权、分享、支付结果交给MyApplication, 然后关闭
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleWeixinIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent matches the intent being handled.
        setIntent(intent);
        handleWeixinIntent(intent);
    }

    private void handleWeixinIntent(Intent intent) {
        // An intent the SDK does not recognise produces no callback, so the activity closes here.
        if (!MyApplication.me().weixinGetApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        MyApplication app = MyApplication.me();
        // Login is matched first by response class, then share by command type, then payment by
        // class.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp authResp = (SendAuth.Resp) resp;
                app.weixinOauthEnd(authResp.code, authResp.state);
            } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                app.weixinShareEnd();
            } else if (resp instanceof PayResp) {
                app.weixinPayEnd(((PayResp) resp).extData);
            }
        }
        finish();
    }
}
