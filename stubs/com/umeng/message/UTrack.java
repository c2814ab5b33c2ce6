// Stand-in for Umeng push's alias tracking (see PushAgent).
package com.umeng.message;

public class UTrack {
    public interface ICallBack {
        void onMessage(boolean success, String message);
    }
}
