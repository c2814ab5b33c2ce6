/*
 * Base for the welcome and main screens. onCreate caches the application, context and self
 * references for subclasses, onWelcomeFinished replaces the current screen with MainAct, and
 * requestPermission either reports a permission already held or starts the system request for it.
 */
package com.brivolix.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brivolix.app.act.main.MainAct;

/**
 * 主界面和欢迎界面的基类: 保存应用、上下文和自身引用
 */
public class MyActivityProtocol extends MyActivity {
    private static final int REQ_PERMISSION = 100;

    protected MyApplication _app = null;
    protected Context _ctx = null;
    protected MyActivityProtocol _this = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        _app = (MyApplication) getApplication();
        _ctx = this;
        _this = this;
        super.onCreate(savedInstanceState);
    }

    // 欢迎界面结束 进入主界面
    public void onWelcomeFinished() {
        startActivity(new Intent(this, MainAct.class));
        finish();
    }

    // 已授权返回true, 否则申请该权限并返回false
    public boolean requestPermission(String permission) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // A false return means the answer comes later, in the activity's
        // onRequestPermissionsResult with request code 100.
        requestPermissions(new String[]{permission}, REQ_PERMISSION);
        return false;
    }
}
