/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * A failed call to the server; the native error code is the transport's own, 0 when none.
 */
package com.sybase.mo;

public class MoException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;
    private final int nativeErrorCode;

    public MoException(int errorCode, String message) {
        this(errorCode, message, 0);
    }

    public MoException(int errorCode, String message, int nativeErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.nativeErrorCode = nativeErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getNativeErrorCode() {
        return nativeErrorCode;
    }
}
