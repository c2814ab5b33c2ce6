package com.brivolix.app;

/**
 * 应用标识信息
 */
public class AppInfo {
    // 日志标签
    public static final String TAG = "brivolix";
    // 追加到WebView UserAgent末尾的标识, 页面据此判断运行在本APP中
    public static final String userAgentTag = "BrivolixApp/1.0";
    // 与清单中的versionName一致
    public static final String appVersion = "1.0";
}
