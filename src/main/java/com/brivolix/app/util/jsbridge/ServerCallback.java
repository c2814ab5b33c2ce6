/*
 * Callback through which a handler returns its JSON result to the page.
 */
package com.brivolix.app.util.jsbridge;

/**
 * 把处理结果送回发起调用的页面回调
 */
public interface ServerCallback {
    void invoke(String handlerName, MarshallableObject result);
}
