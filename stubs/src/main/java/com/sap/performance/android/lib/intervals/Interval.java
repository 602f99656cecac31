/*
 * Stand-in for the maker's performance agent (com.sap.performance.android.lib), which cannot be had.
 * A named interval timed from start to stop, with the memory in use at both ends when traced.
 */
package com.sap.performance.android.lib.intervals;

public class Interval {

    private final String name;
    private final IntervalsType type;
    private final boolean memoryTrace;
    private final long startTime;
    private final long startMemory;
    private long stopTime;
    private long stopMemory;

    public Interval(String name, IntervalsType type, boolean memoryTrace) {
        this.name = name;
        this.type = type;
        this.memoryTrace = memoryTrace;
        startTime = System.currentTimeMillis();
        startMemory = usedMemory();
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
        stopMemory = usedMemory();
    }

    private static long usedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /** The names of the fields of the data line, each followed by a semicolon. */
    public String getIntervalDescriptionAsString() {
        return "NAME;TYPE;START_TIME;END_TIME;DURATION_MS;" + (memoryTrace ? "START_MEMORY;END_MEMORY;" : "");
    }

    public String getIntervalDataAsString() {
        return name + ";" + type + ";" + startTime + ";" + stopTime + ";" + (stopTime - startTime)
                + (memoryTrace ? ";" + startMemory + ";" + stopMemory : "");
    }
}
