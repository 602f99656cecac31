package com.sybase.mobile.lib.client;

import static org.junit.Assert.fail;

import com.sybase.mo.MessagingServerStandIn;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the library as an app starts it, and a stand-in server to talk to. */
final class TestApp {

    static final String HOST = "localhost";
    static final int PORT = 5001;
    static final String APP_ID = "app1";

    interface Call {
        void run() throws Exception;
    }

    private TestApp() {
    }

    static ODPUserManager init() {
        ODPUserManager.initInstance(RuntimeEnvironment.getApplication(), APP_ID);
        return ODPUserManager.getInstance();
    }

    /** Starts a server, and registers the user with an activation code the server gave out. */
    static MessagingServerStandIn registered(String user) {
        MessagingServerStandIn server = MessagingServerStandIn.start(HOST, PORT);
        server.addRegistration(user, "code-" + user);
        ODPUserManager users = init();
        users.setConnectionProfile(HOST, PORT, "0");
        users.registerUser(user, "code-" + user, true);
        return server;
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
