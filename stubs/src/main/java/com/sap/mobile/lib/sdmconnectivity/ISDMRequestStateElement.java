/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * The outcome of one request; the error code is -1 when there is none.
 */
package com.sap.mobile.lib.sdmconnectivity;

import org.apache.http.HttpResponse;

public interface ISDMRequestStateElement {
    int getErrorCode();

    int getHttpStatusCode();

    void setHttpStatusCode(int status);

    HttpResponse getHttpResponse();

    void setHttpResponse(HttpResponse response);

    Exception getException();
}
