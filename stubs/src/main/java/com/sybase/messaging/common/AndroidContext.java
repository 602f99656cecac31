/*
 * Stand-in for the maker's messaging common library (com.sybase.messaging.common), which cannot be
 * had: holds the application context for the messaging library.
 */
package com.sybase.messaging.common;

import android.content.Context;

public final class AndroidContext {

    private static Context context;

    private AndroidContext() {
    }

    public static void setContext(Context value) {
        context = value;
    }

    public static Context getContext() {
        return context;
    }
}
