/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * A request an app hands to a request manager; methods 1 GET, 2 POST, 3 PUT, 4 DELETE.
 */
package com.sap.mobile.lib.sdmconnectivity;

import java.io.InputStream;
import java.util.Map;

public interface ISDMRequest {
    int REQUEST_METHOD_GET = 1;
    int REQUEST_METHOD_POST = 2;
    int REQUEST_METHOD_PUT = 3;
    int REQUEST_METHOD_DELETE = 4;

    ISDMNetListener getListener();

    boolean isStreamEnabled();

    String getRequestUrl();

    int getRequestMethod();

    Map<String, String> getHeaders();

    byte[] getData();

    InputStream getDataStream();

    String getPassport();

    /** The end-to-end trace record of this request. */
    Object getE2eRequest();

    String getTransId();
}
