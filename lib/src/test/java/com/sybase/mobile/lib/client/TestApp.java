package com.sybase.mobile.lib.client;

import static org.junit.Assert.fail;

import com.sap.mobile.lib.sdmconfiguration.SDMPreferences;
import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequest;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMConnectivityParameters;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sun.net.httpserver.HttpServer;
import com.sybase.mo.MessagingServerStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the library as an app starts it, and a stand-in server to talk to. */
final class TestApp {

    static final String HOST = "localhost";
    static final int PORT = 5001;
    static final String APP_ID = "app1";

    interface Call {
        void run() throws Exception;
    }

    /** What the back end's /bin answers. */
    static final byte[] BINARY = {0, 1, 2, (byte) 0xff, '"', '\\'};

    private TestApp() {
    }

    /**
     * A local HTTP back end: /bin answers BINARY, /big a long JSON text, /huge and /huge- hugeBody with
     * lead "" and "-", /status/N status N, any other
     * path echoes "method|X-Test header|Authorization|query|body" as text.
     */
    static HttpServer backend() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            byte[] reply = (exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|"
                    + exchange.getRequestHeaders().getFirst("Authorization") + "|"
                    + exchange.getRequestURI().getQuery() + "|" + body).getBytes(StandardCharsets.UTF_8);
            String json = path.equals("/big") ? bigBody() : path.startsWith("/huge") ? hugeBody(path.substring(5)) : null;
            if (json != null) {
                reply = json.getBytes(StandardCharsets.UTF_8);
            }
            boolean binary = path.equals("/bin");
            exchange.getResponseHeaders().add("Content-Type",
                    binary ? "application/octet-stream" : json != null ? "application/json" : "text/plain");
            exchange.sendResponseHeaders(status, binary ? BINARY.length : reply.length);
            exchange.getResponseBody().write(binary ? BINARY : reply);
            exchange.close();
        });
        http.start();
        return http;
    }

    /** About 16 KB of JSON lines with spaces, quotes, backslashes and a non-ASCII character. */
    static String bigBody() {
        StringBuilder body = new StringBuilder();
        for (int i = 0; body.length() < 16000; i++) {
            body.append("{\"id\": ").append(i).append(", \"name\": \"Caf\u00e9 \\\\ item ").append(i).append("\"}\n");
        }
        return body.toString();
    }

    /**
     * Over 50 KB: lead, 48000 x, 4000 backslashes (8000 bytes once escaped, around the end of the reply's
     * first 50 KB chunk), then bigBody(). Leads one character apart cut that chunk at both places in an escape.
     */
    static String hugeBody(String lead) {
        return lead + "x".repeat(48000) + "\\".repeat(4000) + bigBody();
    }

    /** An app's request manager, sending to the back end as user "app" with password "pw". */
    static IMORequestManager requestManager(HttpServer backend) {
        SDMPreferences preferences = new SDMPreferences(RuntimeEnvironment.getApplication());
        preferences.setIntPreference("SDM_CONNECTIVITY_CONNECTION_TIMEOUT", 30000);
        preferences.setStringPreference("SAP_APPLICATIONID_HEADER_VALUE", APP_ID);
        SDMConnectivityParameters parameters = new SDMConnectivityParameters();
        parameters.setBaseUrl("http://127.0.0.1:" + backend.getAddress().getPort());
        parameters.setUserName("app");
        parameters.setUserPassword("pw");
        return new IMORequestManager(new SDMLogger(), preferences, parameters);
    }

    /** A listener that keeps what it is told. */
    static final class Replies implements ISDMNetListener {
        final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();

        public void onSuccess(ISDMRequest request, ISDMResponse response) {
            replies.add(new Object[] {response});
        }

        public void onError(ISDMRequest request, ISDMResponse response, ISDMRequestStateElement state) {
            replies.add(new Object[] {response, state});
        }

        /** The next reply: the response and, for an error, the state. */
        Object[] next() throws InterruptedException {
            Object[] reply = replies.poll(30, TimeUnit.SECONDS);
            if (reply == null) {
                fail("no reply");
            }
            return reply;
        }
    }

    static ODPUserManager init() {
        ODPUserManager.initInstance(RuntimeEnvironment.getApplication(), APP_ID);
        return ODPUserManager.getInstance();
    }

    /** Initializes, with the connection profile naming the stand-in server at HOST and PORT. */
    static ODPUserManager initWithProfile() {
        ODPUserManager users = init();
        users.setConnectionProfile(HOST, PORT, "0");
        return users;
    }

    /** Starts a server, and registers the user with an activation code the server gave out. */
    static MessagingServerStandIn registered(String user) {
        MessagingServerStandIn server = MessagingServerStandIn.start(HOST, PORT);
        server.addRegistration(user, "code-" + user);
        ODPUserManager users = initWithProfile();
        users.registerUser(user, "code-" + user, true);
        return server;
    }

    /** Waits up to five seconds for what another thread does. */
    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 100) {
                fail("never: " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The error code of the ODPException the call throws. */
    static int errorCode(Call call) throws Exception {
        try {
            call.run();
        } catch (ODPException e) {
            return e.getErrorCode();
        }
        fail("no ODPException");
        return 0;
    }
}
