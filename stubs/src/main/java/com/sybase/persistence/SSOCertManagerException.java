/*
 * Stand-in for the maker's persistence library (com.sybase.persistence), which cannot be had.
 */
package com.sybase.persistence;

public class SSOCertManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SSOCertManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
