/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.sdmconnectivity;

public interface ISDMNetListener {
    void onSuccess(ISDMRequest request, ISDMResponse response);

    void onError(ISDMRequest request, ISDMResponse response, ISDMRequestStateElement state);
}
