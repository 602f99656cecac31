/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 */
package com.sap.mobile.lib.supportability;

public interface ISDMLogger {
    boolean canLog();

    void e(String tag, String message);

    void d(String tag, String message);
}
