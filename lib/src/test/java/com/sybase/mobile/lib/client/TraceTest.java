/*
 * Registers user "ida", sends one GET to a local back end through IMORequestManager while tracing
 * is on, and uploads the trace to the messaging server. The first upload is made while the server
 * refuses uploads, to check that the refusal surfaces as an ODPException with code 503. The test
 * then reads the first stored trace for the request's details. It also checks that performance
 * records appear in log_0.xml.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sun.net.httpserver.HttpServer;
import com.sybase.mo.MessagingServerStandIn;
import com.sybase.mobile.lib.log.LoggingManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A traced request uploaded to the server, and performance records of a request. */
@RunWith(RobolectricTestRunner.class)
public class TraceTest {

    @Test
    public void traceAndPerformanceRecords() throws Exception {
        MessagingServerStandIn server = TestApp.registered("ida");
        HttpServer backend = TestApp.backend();
        IMORequestManager manager = TestApp.requestManager(backend);
        TestApp.Replies replies = new TestApp.Replies();
        SDMBaseRequest request = new SDMBaseRequest();
        request.setRequestUrl("/orders");
        request.setListener(replies);
        request.setTransId("T-1");
        ODPClientConnection connection = ODPClientConnection.getInstance();
        server.setSetting(2300, true);

        connection.setTraceLevel(ODPClientConnection.TrcLvl_HIGH);
        // startTrace comes before makeRequest, and stopTrace comes only after replies.next() has
        // returned, so the whole exchange falls inside the trace.
        connection.startTrace();
        manager.makeRequest(request);
        replies.next();
        connection.stopTrace();
        server.setTraceUploadEnabled(false);
        // get(0) below expects that this refused upload stored no trace.
        assertEquals(503, TestApp.errorCode(connection::uploadTrace));
        server.setTraceUploadEnabled(true);
        connection.uploadTrace();

        String trace = new String(server.getTraces().get(0), StandardCharsets.UTF_8);
        // The trace must carry the flag value, the transaction id set on the request, the request
        // line and the 200 reply.
        assertTrue(trace, trace.contains("traceFlag=\"3487\""));
        assertTrue(trace, trace.contains("transactionId=\"T-1\""));
        assertTrue(trace, trace.contains("<Content>GET /orders HTTP/1.1</Content>"));
        assertTrue(trace, trace.contains("<Response code=\"200\""));
        String log = new String(Files.readAllBytes(new File(LoggingManager.LOG_DIRECTORY, "log_0.xml").toPath()),
                StandardCharsets.UTF_8);
        for (String interval : new String[] {"E2E", "RR", "IMO:RR", "NETWORK:RR"}) {
            // The check is two separate contains calls, so the file needs some record with s="p"
            // and, for each interval, a message that starts with that name followed by
            // "-Readings:".
            assertTrue(interval, log.contains("s=\"p\"") && log.contains("m=\"" + interval + "-Readings:"));
        }
        backend.stop(0);
    }
}
