/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * The device's telephony state is not watched here: a plain stand-in for the device.
 */
package com.sybase.mo;

import android.content.Context;

public class MessagingService {

    public static class MoTelephonyListener {
        public static void initialize(Context context) {
        }
    }
}
