/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 */
package com.sybase.mo;

public enum eConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
