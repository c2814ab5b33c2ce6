// Stand-in for Umeng's common SDK configuration. The served SDK (common 9.8.9) fails this JVM's
// verifier and Umeng's servers are not here; the settings the app hands in are accepted as they come.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }

    public static void setLogEnabled(boolean enabled) {
    }
}
