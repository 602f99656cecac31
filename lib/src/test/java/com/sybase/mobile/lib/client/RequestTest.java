/*
 * Sends GET, POST and binary requests through the registered client to a local HTTP backend and
 * checks the echoed results. It then covers how an unknown method and unexpected statuses are
 * reported, a request made while suspended, the stop after a 401, a direct request that bypasses
 * the server, and the refusal once the user is deleted. Each reply comes from the shared Replies
 * listener as an array: the response first, then the request state.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An app's requests reach a back end through the messaging server. */
@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    /**
     * Every request built here carries the header X-Test: t1, which the backend echoes as the
     * second field of the body.
     */
    private static SDMBaseRequest request(String url, int method, TestApp.Replies listener) {
        SDMBaseRequest request = new SDMBaseRequest();
        request.setRequestUrl(url);
        request.setRequestMethod(method);
        request.setHeaders(Collections.singletonMap("X-Test", "t1"));
        request.setListener(listener);
        return request;
    }

    @Test
    public void requestsThroughTheServer() throws Exception {
        TestApp.registered("gus");
        HttpServer backend = TestApp.backend();
        IMORequestManager manager = TestApp.requestManager(backend);
        TestApp.Replies replies = new TestApp.Replies();

        manager.makeRequest(request("/items", ISDMRequest.REQUEST_METHOD_GET, replies));
        ISDMResponse get = (ISDMResponse) replies.next()[0];
        assertEquals(200, get.getStatusLine().getStatusCode());
        assertEquals("text/plain", get.getHeadersMap().get("content-type"));
        // The echoed body joins with bars the method, the X-Test value, the authorization value, a
        // language parameter and the request body, which is empty for GET.
        assertEquals("GET|t1|Basic YXBwOnB3|sap-language=en|", EntityUtils.toString(get.getEntity()));

        SDMBaseRequest post = request("/items", ISDMRequest.REQUEST_METHOD_POST, replies);
        post.setData("{\"name\":\"x\"}".getBytes("UTF-8"));
        manager.makeRequest(post);
        assertEquals("POST|t1|Basic YXBwOnB3|sap-language=en|{\"name\":\"x\"}",
                EntityUtils.toString(((ISDMResponse) replies.next()[0]).getEntity()));

        manager.makeRequest(request("/bin", ISDMRequest.REQUEST_METHOD_GET, replies));
        // Binary content must come back byte for byte, so it is compared as bytes, not as text.
        assertArrayEquals(TestApp.BINARY, EntityUtils.toByteArray(((ISDMResponse) replies.next()[0]).getEntity()));

        manager.makeRequest(request("/items", 9, replies));
        Object[] unknownMethod = replies.next();
        // Method 9 is not a known request method, and the manager reports it with error code 3 and
        // an HttpException.
        assertEquals(3, ((ISDMRequestStateElement) unknownMethod[1]).getErrorCode());
        assertTrue(((ISDMRequestStateElement) unknownMethod[1]).getException() instanceof HttpException);

        manager.makeRequest(request("/status/404", ISDMRequest.REQUEST_METHOD_GET, replies));
        Object[] missing = replies.next();
        assertEquals(404, ((ISDMRequestStateElement) missing[1]).getHttpStatusCode());
        // A 404 maps to error code 1, and the HTTP status is kept in the state.
        assertEquals(1, ((ISDMRequestStateElement) missing[1]).getErrorCode());
        // a status that is neither success nor one of the mapped errors still reaches the listener
        manager.makeRequest(request("/status/202", ISDMRequest.REQUEST_METHOD_GET, replies));
        assertEquals(202, ((ISDMRequestStateElement) replies.next()[1]).getHttpStatusCode());

        // a request made while the connection is down connects again
        ODPClientConnection connection = ODPClientConnection.getInstance();
        // The connection comes back in the background, so the test waits for it rather than
        // asserting at once.
        connection.suspendConnection();
        manager.makeRequest(request("/items", ISDMRequest.REQUEST_METHOD_GET, replies));
        assertEquals(200, ((ISDMResponse) replies.next()[0]).getStatusLine().getStatusCode());
        TestApp.waitFor("connected again", connection::isConnected);

        // a 401 terminates the manager: the request queued behind it is dropped, and the sending thread
        // ends without an error even when the app queues a request again from onError
        List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
        // The handler collects errors from any thread, so an exception on the sending thread shows
        // up in the check below instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        SDMBaseRequest unauthorized = request("/status/401", ISDMRequest.REQUEST_METHOD_GET, null);
        unauthorized.setListener(new ISDMNetListener() {
            public void onSuccess(ISDMRequest request, ISDMResponse response) {
            }

            public void onError(ISDMRequest request, ISDMResponse response, ISDMRequestStateElement state) {
                replies.onError(request, response, state);
                // This second request is queued from inside onError, after the manager has already
                // hit the 401.
                manager.makeRequest(request("/items", ISDMRequest.REQUEST_METHOD_GET, replies));
            }
        });
        manager.makeRequest(unauthorized);
        manager.makeRequest(request("/items", ISDMRequest.REQUEST_METHOD_GET, replies));
        // The 401 maps to error code 4. The poll below then sees no further reply within a second,
        // which shows that both later requests were dropped.
        assertEquals(4, ((ISDMRequestStateElement) replies.next()[1]).getErrorCode());
        assertNull(replies.replies.poll(1, TimeUnit.SECONDS));
        assertEquals(Collections.emptyList(), uncaught);

        IMOConnectionFactory factory = new IMOConnectionFactory(new SDMLogger());
        factory.setRequestMethod(ISDMRequest.REQUEST_METHOD_PUT);
        factory.setConnectionHeader("X-Test", "direct");
        ISDMResponse put = factory.makeRequest("http://127.0.0.1:" + backend.getAddress().getPort() + "/x",
                "v".getBytes("UTF-8"));
        assertTrue(EntityUtils.toString(put.getEntity()).startsWith("PUT|direct|"));

        // once the user is deleted the server refuses to forward, and the app can read why
        ODPUserManager.getInstance().deleteUser();
        // A new manager is made because the earlier one was terminated by the 401.
        TestApp.requestManager(backend).makeRequest(request("/items", ISDMRequest.REQUEST_METHOD_GET, replies));
        Object[] refused = replies.next();
        assertEquals(403, ((ISDMRequestStateElement) refused[1]).getHttpStatusCode());
        // The server's reason is read from the response element of the reply, not from the state
        // element.
        assertEquals("Client is not registered", EntityUtils.toString(((ISDMResponse) refused[0]).getEntity()));
        // The backend is stopped at the end so that its port is released.
        backend.stop(0);
    }
}
