/*
 * Stand-in for the maker's performance agent (com.sap.performance.android.lib), which cannot be had.
 */
package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.Interval;
import com.sap.performance.android.lib.intervals.IntervalsType;

public interface PerformanceAgent {
    void setContext(Context context);

    void setApplicationName(String name);

    void enableMemoryTrace();

    void startInterval(String name, IntervalsType type);

    void stopInterval(String name);

    Interval getInterval(String name);
}
