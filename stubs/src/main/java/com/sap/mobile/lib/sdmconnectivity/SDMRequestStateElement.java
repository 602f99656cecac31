/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.sdmconnectivity;

import org.apache.http.HttpResponse;

public class SDMRequestStateElement implements ISDMRequestStateElement {

    private int errorCode = -1;
    private int httpStatusCode;
    private Exception exception;
    private HttpResponse httpResponse;

    public SDMRequestStateElement() {
    }

    public SDMRequestStateElement(int errorCode) {
        this.errorCode = errorCode;
    }

    public SDMRequestStateElement(int errorCode, Exception exception) {
        this.errorCode = errorCode;
        this.exception = exception;
    }

    public SDMRequestStateElement(int errorCode, int httpStatusCode) {
        this.errorCode = errorCode;
        this.httpStatusCode = httpStatusCode;
    }

    public SDMRequestStateElement(int errorCode, int httpStatusCode, Exception exception) {
        this(errorCode, httpStatusCode);
        this.exception = exception;
    }

    public int getErrorCode() { return errorCode; }
    public int getHttpStatusCode() { return httpStatusCode; }
    public void setHttpStatusCode(int status) { httpStatusCode = status; }
    public HttpResponse getHttpResponse() { return httpResponse; }
    public void setHttpResponse(HttpResponse response) { httpResponse = response; }
    public Exception getException() { return exception; }
}
