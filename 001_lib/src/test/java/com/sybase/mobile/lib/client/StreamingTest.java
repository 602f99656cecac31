package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;

import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8: large JSON bodies, one over 50 KB, read from the server in chunks, byte for byte, in one process. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    private static String stream(IMORequestManager manager, String path, int bufferSize) throws Exception {
        TestApp.Replies replies = new TestApp.Replies();
        SDMBaseRequest request = new SDMBaseRequest();
        request.setRequestUrl(path);
        request.setStreamEnabled(true);
        request.setListener(replies);
        manager.makeRequest(request);
        SDMResponse response = (SDMResponse) replies.next()[0];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[bufferSize];
        for (int read = response.getDataStream(buffer, buffer.length); read > 0;
                read = response.getDataStream(buffer, buffer.length)) {
            body.write(buffer, 0, read);
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void largeBodiesReadInChunks() throws Exception {
        TestApp.registered("hal");
        HttpServer backend = TestApp.backend();
        IMORequestManager manager = TestApp.requestManager(backend);

        // buffer sizes that cut escapes and UTF-8 characters in many places
        assertEquals(TestApp.bigBody(), stream(manager, "/big", 1000));
        assertEquals(TestApp.bigBody(), stream(manager, "/big", 777));
        // over 50 KB: one of the two replies' first chunk ends inside an escaped backslash
        assertEquals(TestApp.hugeBody(""), stream(manager, "/huge", 4096));
        assertEquals(TestApp.hugeBody("-"), stream(manager, "/huge-", 4096));
        backend.stop(0);
    }
}
