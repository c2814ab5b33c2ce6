/*
 * Extracts the resultStatus value from a payment result string; the status stays null when the
 * input is null, has no resultStatus={ key, or has no closing brace after it.
 */
package com.brivolix.app.pay;

/**
 * 解析支付宝返回的结果串: resultStatus={9000};result={...};memo={...}
 */
public class PayResult {
    private static final String STATUS_KEY = "resultStatus={";

    private String resultStatus = null;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        int start = rawResult.indexOf(STATUS_KEY);
        if (start < 0) {
            return;
        }
        // E.g. "resultStatus={9000};memo={}" yields "9000".
        start += STATUS_KEY.length();
        int end = rawResult.indexOf('}', start);
        if (end >= 0) {
            resultStatus = rawResult.substring(start, end);
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
