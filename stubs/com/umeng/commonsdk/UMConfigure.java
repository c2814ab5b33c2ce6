// Stand-in for Umeng's common SDK configuration. The served SDK (common 9.8.9) fails this JVM's
// verifier and Umeng's servers are not here; this keeps the settings the app hands in.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    static String appKey = null;
    static boolean logEnabled = false;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}
