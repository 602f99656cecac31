/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.sdmconnectivity;

public interface ISDMRequestManager {
    /** Queues a request; the connection handler sends it. */
    void makeRequest(ISDMRequest request);

    boolean hasRequests();

    /** The next queued request, or null. */
    ISDMRequest getNextRequest();

    /** Drops the queued requests and stops the connection handler. */
    void terminate();

    void sendOnSuccess(ISDMNetListener listener, ISDMRequest request, ISDMResponse response);

    SDMConnectivityParameters getConnectivityParameters();
}
