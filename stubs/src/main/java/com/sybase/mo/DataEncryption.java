/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * Holds the password the library encrypts its stored data with; null means the default key.
 */
package com.sybase.mo;

public final class DataEncryption {

    private static String password;

    private DataEncryption() {
    }

    public static void setPassword(String value) {
        password = value;
    }
}
