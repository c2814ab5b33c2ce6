package com.brivolix.app.wxapi;

/**
 * 微信支付回调入口: 微信把支付结果送到此类, 处理与WXEntryActivity相同
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
