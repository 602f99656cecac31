/*
 * Stand-in for the maker's end-to-end trace library (com.sap.smd.e2e.trace.bustrans), which cannot be had.
 * A traced request: its first line, headers and size.
 */
package com.sap.smd.e2e.trace.bustrans.impl;

import java.util.Map;

public class Request {

    String content;
    Map<String, String> headers;
    long sentBytes;

    public void setContent(String value) {
        content = value;
    }

    public void setHeaders(Map<String, String> value) {
        headers = value;
    }

    public void setSentBytes(long value) {
        sentBytes = value;
    }
}
