// Stand-in for Umeng push's message: the extra key-value pairs and the custom text of a
// notification.
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {
    public Map<String, String> extra;
    public String custom;
}
