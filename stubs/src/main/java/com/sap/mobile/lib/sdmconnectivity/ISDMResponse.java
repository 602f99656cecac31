/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.sdmconnectivity;

import java.util.Map;

import org.apache.http.HttpResponse;

public interface ISDMResponse extends HttpResponse {
    Map<String, String> getHeadersMap();
}
