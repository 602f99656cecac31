/*
 * Stand-in for the maker's performance agent (com.sap.performance.android.lib), which cannot be had.
 * Keeps the intervals by name, one agent a process.
 */
package com.sap.performance.android.lib;

import android.content.Context;

import com.sap.performance.android.lib.intervals.Interval;
import com.sap.performance.android.lib.intervals.IntervalsType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceAgentImpl implements PerformanceAgent {

    private static final PerformanceAgentImpl INSTANCE = new PerformanceAgentImpl();
    private final Map<String, Interval> intervals = new ConcurrentHashMap<String, Interval>();
    private volatile boolean memoryTrace;
    private Context context;
    private String applicationName;

    public static PerformanceAgent getInstance() {
        return INSTANCE;
    }

    public void setContext(Context value) {
        context = value;
    }

    public void setApplicationName(String name) {
        applicationName = name;
    }

    public void enableMemoryTrace() {
        memoryTrace = true;
    }

    public void startInterval(String name, IntervalsType type) {
        intervals.put(name, new Interval(name, type, memoryTrace));
    }

    public void stopInterval(String name) {
        Interval interval = intervals.get(name);
        if (interval != null) {
            interval.stop();
        }
    }

    public Interval getInterval(String name) {
        return intervals.get(name);
    }
}
