/*
 * Holds a JSON text that a handler hands back for the page callback.
 */
package com.brivolix.app.util.jsbridge;

/**
 * 送回页面的JSON数据
 */
public class MarshallableObject {
    private final String json;

    public MarshallableObject(String json) {
        this.json = json;
    }

    public String toJson() {
        return json;
    }
}
