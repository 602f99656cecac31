/*
 * Stand-in for the maker's end-to-end trace library (com.sap.smd.e2e.trace.bustrans), which cannot be had.
 * Writes the business transaction TraceController records.
 */
package com.sap.smd.e2e.trace.bustrans;

import com.sap.smd.e2e.trace.bustrans.impl.TraceController;

import java.nio.charset.StandardCharsets;

public class BusTransXmlWriter {

    private static final BusTransXmlWriter INSTANCE = new BusTransXmlWriter();

    public static BusTransXmlWriter getInstance() {
        return INSTANCE;
    }

    public boolean isBusinessTransactionTracingStarted() {
        return TraceController.getInstance().isStarted();
    }

    public byte[] getTransactionXML() {
        return TraceController.getInstance().toXml().getBytes(StandardCharsets.UTF_8);
    }
}
