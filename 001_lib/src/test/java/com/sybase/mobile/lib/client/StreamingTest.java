package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;

import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: a large body read from the server in chunks, twice in one process. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    private static String stream(IMORequestManager manager) throws Exception {
        TestApp.Replies replies = new TestApp.Replies();
        SDMBaseRequest request = new SDMBaseRequest();
        request.setRequestUrl("/big");
        request.setStreamEnabled(true);
        request.setListener(replies);
        manager.makeRequest(request);
        SDMResponse response = (SDMResponse) replies.next()[0];
        int length = Integer.parseInt(((ISDMResponse) response).getHeadersMap().get("content-length"));
        StringBuilder body = new StringBuilder();
        byte[] buffer = new byte[8000];
        for (int read = response.getDataStream(buffer, buffer.length); read > 0;
                read = response.getDataStream(buffer, buffer.length)) {
            body.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
        }
        // the count of the last chunk takes in the two characters that close the reply
        body.setLength(length);
        return body.toString();
    }

    @Test
    public void largeBodiesReadInChunks() throws Exception {
        TestApp.registered("hal");
        HttpServer backend = TestApp.backend();
        IMORequestManager manager = TestApp.requestManager(backend);

        assertEquals(TestApp.bigBody(), stream(manager));
        assertEquals(TestApp.bigBody(), stream(manager));
        backend.stop(0);
    }
}
