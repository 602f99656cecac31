/*
 * Stand-in for the maker's performance agent (com.sap.performance.android.lib), which cannot be had.
 */
package com.sap.performance.android.lib.intervals;

public enum IntervalsType {
    EndToEnd,
    HttpRequest
}
