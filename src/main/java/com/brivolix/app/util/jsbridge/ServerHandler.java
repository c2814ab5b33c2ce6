/*
 * A named native operation that pages call through JsBridge, answering through a callback.
 */
package com.brivolix.app.util.jsbridge;

/**
 * 页面可调用的本地处理器, 以getHandlerName()的名称出现在页面的window上
 */
public interface ServerHandler {
    String getHandlerName();

    // data为页面传入的JSON文本, 结果通过callback返回给页面; 在WebView的JS桥线程上调用
    void handle(String data, ServerCallback callback);
}
