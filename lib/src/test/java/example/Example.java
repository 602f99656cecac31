/*
 * Runs the library end to end as an app would. It starts a messaging server on localhost:5001 with
 * one registration, and starts an HTTP back end on a free port that answers /hello with a fixed
 * text. It then points ODPUserManager's connection profile at the server and registers the user.
 * Next it sends one request through an IMORequestManager and waits for the listener to hand over
 * the response. Finally it prints the status and body, deletes the user and stops the back end.
 */
package example;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferences;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMBaseRequest;
import com.sap.mobile.lib.sdmconnectivity.SDMConnectivityParameters;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sun.net.httpserver.HttpServer;
import com.sybase.mo.MessagingServerStandIn;
import com.sybase.mobile.lib.client.IMORequestManager;
import com.sybase.mobile.lib.client.ODPUserManager;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README example: register with the stand-in messaging server, send one request through it to
 * a local back end, print the reply, delete the user. Run it with
 * mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // This host and port must match setConnectionProfile below, and "1234" is the code
        // registerUser presents for "demo".
        MessagingServerStandIn server = MessagingServerStandIn.start("localhost", 5001);
        server.addRegistration("demo", "1234");
        // Port 0 lets the system pick a free port; the real port is read back for the base URL.
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/hello", exchange -> {
            byte[] body = "Hello from the back end".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // The length is given up front, so the body is sent with a fixed Content-Length before
            // the exchange is closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();

        ODPUserManager.initInstance(RuntimeEnvironment.getApplication(), "example");
        // getInstance is called only after initInstance has set up the manager with the
        // application context.
        ODPUserManager users = ODPUserManager.getInstance();
        users.setConnectionProfile("localhost", 5001, "0");
        // Registration finishes here, before any request is built.
        users.registerUser("demo", "1234", true);

        SDMConnectivityParameters parameters = new SDMConnectivityParameters();
        // The request names only the path "/hello", so the base URL holds the scheme, host and
        // chosen port.
        parameters.setBaseUrl("http://127.0.0.1:" + backend.getAddress().getPort());
        IMORequestManager manager = new IMORequestManager(new SDMLogger(),
                new SDMPreferences(RuntimeEnvironment.getApplication()), parameters);
        // The reply arrives through listener callbacks, and the blocking queue hands it to the
        // test thread.
        BlockingQueue<ISDMResponse> replies = new LinkedBlockingQueue<ISDMResponse>();
        SDMBaseRequest request = new SDMBaseRequest();
        request.setRequestUrl("/hello");
        request.setListener(new ISDMNetListener() {
            public void onSuccess(ISDMRequest request, ISDMResponse response) {
                replies.add(response);
            }

            public void onError(ISDMRequest request, ISDMResponse response, ISDMRequestStateElement state) {
                // Errors also add their response, so a failed request still gets printed instead
                // of waiting out the timeout.
                replies.add(response);
            }
        });
        manager.makeRequest(request);
        // poll waits up to 30 seconds and returns null if no reply came.
        ISDMResponse response = replies.poll(30, TimeUnit.SECONDS);
        System.out.println("Status: " + response.getStatusLine().getStatusCode());
        // EntityUtils.toString reads the whole entity into a string, using the entity's charset
        // when it declares one.
        System.out.println("Body: " + EntityUtils.toString(response.getEntity()));

        users.deleteUser();
        // stop(0) closes the back end without waiting for open exchanges.
        backend.stop(0);
    }
}
