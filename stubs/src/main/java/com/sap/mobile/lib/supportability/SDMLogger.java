/*
 * Stand-in for the maker's SDM request library (com.sap.mobile.lib), which cannot be had.
 * Logs to the Android log; also holds the end-to-end trace step and passport trace level.
 */
package com.sap.mobile.lib.supportability;

import android.util.Log;

public class SDMLogger implements ISDMLogger {

    public static int e2eStep = 0;
    public static int passportTraceLevel = 0;

    public boolean canLog() {
        return true;
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }
}
