/*
 * Stand-in for the maker's end-to-end trace library (com.sap.smd.e2e.trace.bustrans), which cannot be had.
 * Records one business transaction: a step for each traced request, with its transaction id and
 * its request and response messages, between startTransactionResult and stopTransactionResult.
 */
package com.sap.smd.e2e.trace.bustrans.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TraceController {

    private static final TraceController INSTANCE = new TraceController();

    private final List<Step> steps = new ArrayList<Step>();
    private String name;
    private String deviceId;
    private int traceFlag;
    private volatile boolean started;

    private static final class Step {
        final Request request;
        String transactionId;
        final List<Object[]> messages = new ArrayList<Object[]>();

        Step(Request request) {
            this.request = request;
        }
    }

    public static TraceController getInstance() {
        return INSTANCE;
    }

    public synchronized void setDeviceId(String value) {
        deviceId = value;
    }

    public synchronized void setTraceFlag(int value) {
        traceFlag = value;
    }

    /** Starts a new transaction; the steps of the last one are dropped. */
    public synchronized void startTransactionResult(String transactionName) {
        name = transactionName;
        steps.clear();
        started = true;
    }

    public synchronized void stopTransactionResult() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public synchronized void createStep(Request request) {
        if (started) {
            steps.add(new Step(request));
        }
    }

    public synchronized void addTransactionId(Request request, String transactionId) {
        Step step = step(request);
        if (step != null) {
            step.transactionId = transactionId;
        }
    }

    public synchronized void addMessage(Request request, Response response, long start, long stop) {
        Step step = step(request);
        if (step != null) {
            step.messages.add(new Object[] {response, start, stop});
        }
    }

    private Step step(Request request) {
        for (int i = steps.size() - 1; i >= 0; i--) {
            if (steps.get(i).request == request) {
                return steps.get(i);
            }
        }
        return null;
    }

    /** The recorded transaction as XML. */
    public synchronized String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<BusinessTransaction name=\"").append(escape(name)).append("\" deviceId=\"")
                .append(escape(deviceId)).append("\" traceFlag=\"").append(traceFlag).append("\">\n");
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            xml.append(" <Step id=\"").append(i + 1).append("\" transactionId=\"")
                    .append(escape(step.transactionId)).append("\">\n");
            for (Object[] message : step.messages) {
                Response response = (Response) message[0];
                xml.append("  <Message start=\"").append(message[1]).append("\" end=\"").append(message[2]).append("\">\n");
                xml.append("   <Request sentBytes=\"").append(step.request.sentBytes).append("\">");
                xml.append("<Content>").append(escape(step.request.content)).append("</Content>");
                headers(xml, step.request.headers);
                xml.append("</Request>\n   <Response code=\"").append(response.responseCode)
                        .append("\" receivedBytes=\"").append(response.receivedBytes).append("\">");
                headers(xml, response.headers);
                xml.append("<Content>").append(escape(response.content)).append("</Content></Response>\n  </Message>\n");
            }
            xml.append(" </Step>\n");
        }
        return xml.append("</BusinessTransaction>\n").toString();
    }

    private static void headers(StringBuilder xml, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                xml.append("<Header name=\"").append(escape(header.getKey())).append("\" value=\"")
                        .append(escape(header.getValue())).append("\"/>");
            }
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
