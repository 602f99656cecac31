/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 */
package com.sybase.mo;

public class MessagingClientException extends Exception {

    private static final long serialVersionUID = 1L;
    private final int errorCode;

    public MessagingClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
