package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;

import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Large JSON bodies, one over 50 KB, read from the server in chunks, byte for byte, in one process. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    private static SDMResponse response(IMORequestManager manager, String path) throws Exception {
        TestApp.Replies replies = new TestApp.Replies();
        SDMBaseRequest request = new SDMBaseRequest();
        request.setRequestUrl(path);
        request.setStreamEnabled(true);
        request.setListener(replies);
        manager.makeRequest(request);
        return (SDMResponse) replies.next()[0];
    }

    private static String read(SDMResponse response, int bufferSize) {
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
        assertEquals(TestApp.bigBody(), read(response(manager, "/big"), 1000));
        assertEquals(TestApp.bigBody(), read(response(manager, "/big"), 777));
        // over 50 KB: one of the two replies' first chunk ends inside an escaped backslash; both replies are
        // open at once, and each reads from its own stream
        SDMResponse huge = response(manager, "/huge");
        SDMResponse hugeDash = response(manager, "/huge-");
        assertEquals(TestApp.hugeBody(""), read(huge, 4096));
        assertEquals(TestApp.hugeBody("-"), read(hugeDash, 4096));
        backend.stop(0);
    }
}
