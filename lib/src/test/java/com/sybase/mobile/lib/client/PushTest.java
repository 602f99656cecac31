/*
 * Registers a user, then has the server send one native notification and two payload pushes. Each
 * must arrive, with its content unchanged, at the listener registered for it.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;

import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sybase.mo.MessagingServerStandIn;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native pushes and payload pushes from the server reach the app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushesReachTheListeners() throws Exception {
        MessagingServerStandIn server = TestApp.registered("jo");
        final Hashtable<?, ?>[] nativePush = new Hashtable<?, ?>[1];
        ODPClientConnection.getInstance().registerForNativePush(notification -> {
            nativePush[0] = notification;
            // The listener returns 1, which is also the value pushNative is expected to report.
            return 1;
        });
        Hashtable<String, String> notification = new Hashtable<String, String>();
        notification.put("alert", "new order");
        assertEquals(1, server.pushNative(notification));
        assertEquals("new order", nativePush[0].get("alert"));

        TestApp.Replies replies = new TestApp.Replies();
        ODPClientConnection.registerForPayloadPush(replies);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "text/plain");
        headers.put("X-Order", "7");
        server.pushPayload(headers, "order 7 shipped".getBytes("UTF-8"));
        // Each payload push reaches the payload listener as a response with status 200.
        ISDMResponse push = (ISDMResponse) replies.next()[0];
        assertEquals(200, push.getStatusLine().getStatusCode());
        // Header names come back in lower case, so X-Order is looked up as "x-order".
        assertEquals("7", push.getHeadersMap().get("x-order"));
        assertEquals("order 7 shipped", EntityUtils.toString(push.getEntity()));

        headers.put("Content-Type", "application/json");
        // The same headers with a JSON content type show that the body arrives unchanged whatever
        // the content type.
        server.pushPayload(headers, "{\"order\":7}".getBytes("UTF-8"));
        assertEquals("{\"order\":7}", EntityUtils.toString(((ISDMResponse) replies.next()[0]).getEntity()));
    }
}
