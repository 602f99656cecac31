/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * Byte counts of one call, handed to the request listener.
 */
package com.sybase.mo;

public class RequestInfo {
    public long RequestByteCount;
    public long ResponseByteCount;
}
