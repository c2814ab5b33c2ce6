// Stand-in for Umeng push's notification click handler. The push service calls the handler that the
// app registered with PushAgent when a notification is clicked; here a test does that. The
// service's own default actions are not part of this stand-in.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {
    public void launchApp(Context context, UMessage message) {
    }

    public void openUrl(Context context, UMessage message) {
    }

    public void openActivity(Context context, UMessage message) {
    }

    public void dealWithCustomAction(Context context, UMessage message) {
    }
}
