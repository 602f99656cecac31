/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * A plain request an app fills.
 */
package com.sap.mobile.lib.sdmconnectivity;

import com.sap.smd.e2e.trace.bustrans.impl.Request;

import java.io.InputStream;
import java.util.Map;

public class SDMBaseRequest implements ISDMRequest {

    private ISDMNetListener listener;
    private boolean streamEnabled;
    private String requestUrl;
    private int requestMethod = REQUEST_METHOD_GET;
    private Map<String, String> headers;
    private byte[] data;
    private InputStream dataStream;
    private String passport;
    private String transId;
    private Request e2eRequest;

    public ISDMNetListener getListener() { return listener; }
    public void setListener(ISDMNetListener value) { listener = value; }
    public boolean isStreamEnabled() { return streamEnabled; }
    public void setStreamEnabled(boolean value) { streamEnabled = value; }
    public String getRequestUrl() { return requestUrl; }
    public void setRequestUrl(String value) { requestUrl = value; }
    public int getRequestMethod() { return requestMethod; }
    public void setRequestMethod(int value) { requestMethod = value; }
    public Map<String, String> getHeaders() { return headers; }
    public void setHeaders(Map<String, String> value) { headers = value; }
    public byte[] getData() { return data; }
    public void setData(byte[] value) { data = value; }
    public InputStream getDataStream() { return dataStream; }
    public void setDataStream(InputStream value) { dataStream = value; }
    public String getPassport() { return passport; }
    public void setPassport(String value) { passport = value; }
    public String getTransId() { return transId; }
    public void setTransId(String value) { transId = value; }

    public synchronized Object getE2eRequest() {
        if (e2eRequest == null) {
            e2eRequest = new Request();
        }
        return e2eRequest;
    }
}
