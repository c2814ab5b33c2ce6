/*
 * Base activity whose subclasses look up layouts, views and other resources by name, getting 0
 * when absent.
 */
package com.brivolix.app;

import android.app.Activity;

/**
 * 所有界面的基类: 按名称查找资源
 */
public class MyActivity extends Activity {
    // type为资源类型(layout/id/drawable/style/string), name为资源名称, 找不到时返回0
    public int getResourceId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }
}
