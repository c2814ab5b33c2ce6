/*
 * Adjusts the current window's status bar: whether content draws beneath it, whether the content
 * view is padded for it, the tone of its icons, and its background color.
 */
package com.brivolix.app.util.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具: 透明、内容避让、文字深浅、背景颜色
 */
public class StatusBarUtil {
    // 透明状态栏时内容延伸到状态栏下方
    public static void setTranslucent(Activity activity, boolean translucent) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        // These flags lay content out under the status bar; turning translucency off clears only
        // these flags and leaves the bar color as it was.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (translucent) {
            // setStatusBarColor takes effect only while the window draws system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | flags);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~flags);
        }
    }

    // 内容视图为状态栏留出空间
    public static void fitSystemWindows(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Acts on the first child of the content frame, so it must follow setContentView; with no
        // child nothing changes.
        if (content.getChildCount() > 0) {
            content.getChildAt(0).setFitsSystemWindows(true);
        }
    }

    // 状态栏文字和图标使用深色
    public static void setDarkText(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        // Reading the current value first keeps the other visibility flags, such as those set by
        // setTranslucent.
        int visibility = decorView.getSystemUiVisibility();
        if (dark) {
            visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            visibility &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(visibility);
    }

    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // A translucent status flag would override the color, so it is cleared first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
