/*
 * Stand-in for the maker's end-to-end trace library (com.sap.smd.e2e.trace.bustrans), which cannot be had.
 * A traced response: status, headers, body and size.
 */
package com.sap.smd.e2e.trace.bustrans.impl;

import java.util.Map;

public class Response {

    int responseCode;
    Map<String, String> headers;
    String content;
    long receivedBytes;

    public void setResponseCode(int value) {
        responseCode = value;
    }

    public void setHeaders(Map<String, String> value) {
        headers = value;
    }

    public void setContent(String value) {
        content = value;
    }

    public void setReceivedBytes(long value) {
        receivedBytes = value;
    }
}
