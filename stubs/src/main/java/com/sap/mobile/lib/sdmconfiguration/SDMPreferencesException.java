/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.sdmconfiguration;

public class SDMPreferencesException extends Exception {

    private static final long serialVersionUID = 1L;

    public SDMPreferencesException(String message) {
        super(message);
    }
}
