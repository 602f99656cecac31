/*
 * Registers one user against a local messaging server that checks three things on connect: it
 * wants its certificate chain trusted, a client certificate, and HTTP authentication with user
 * "pu" and password "pp". The test repeats the same registration, and before each try it sets only
 * the listener for the next check, so each attempt fails one check further on. Every earlier
 * answer must still hold when the next check runs. The asked list records what the callbacks saw,
 * in the order they were called. The last attempt succeeds, and the test then checks what the
 * server received.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;
import com.sybase.persistence.SSOCertManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** At connect the app's security callbacks are asked, and their answers decide. */
@RunWith(RobolectricTestRunner.class)
public class SecurityCallbacksTest {

    @Test
    public void callbacksDecideTheConnection() throws Exception {
        MessagingServerStandIn server = MessagingServerStandIn.start(TestApp.HOST, TestApp.PORT);
        server.addRegistration("fay", "c1");
        SSOCertManager.CertInfo cert = new SSOCertManager.CertInfo();
        cert.sSubjectCN = "messaging.test";
        server.setCertificateChain(cert);
        // These two requirements are the later hurdles, checked only once the server certificate
        // has been accepted.
        server.requireClientCertificate(true);
        server.requireHttpAuth("proxy", "pu", "pp");
        final ODPUserManager users = TestApp.initWithProfile();
        ODPUserManager.enableHTTPS(true);
        final List<String> asked = new ArrayList<String>();

        // Rejecting the chain must end registration with ERR_SERVER_CERTIFICATE, and the listener
        // stores the first certificate's subject CN at index 0 of asked.
        ODPClientConnection.getInstance().setODPCertificateChallengeListener(chain -> {
            asked.add(chain[0].getSubjectCN());
            return false;
        });
        assertEquals(MessagingServerStandIn.ERR_SERVER_CERTIFICATE,
                TestApp.errorCode(() -> users.registerUser("fay", "c1", true)));
        assertEquals("messaging.test", asked.get(0));

        ODPClientConnection.getInstance().setODPCertificateChallengeListener(chain -> true);
        // A mutual-SSL listener that returns null supplies no certificate, so the attempt now
        // fails one check later, with ERR_CLIENT_CERTIFICATE.
        ODPClientConnection.setODPMutualSSLChallengeListener(() -> null);
        assertEquals(MessagingServerStandIn.ERR_CLIENT_CERTIFICATE,
                TestApp.errorCode(() -> users.registerUser("fay", "c1", true)));

        ODPClientConnection.setODPMutualSSLChallengeListener(() -> new ClientCertificateInformation("blob"));
        // The error listener appends to the same list, so its entry lands at index 1, after the
        // CN.
        ODPClientConnection.setODPHTTPErrorListener((status, message, headers) -> asked.add("error " + status));
        // The password "bad" does not match the required "pp", so the connect gets status 401,
        // which errorCode returns as the exception's code.
        ODPClientConnection.setODPHTTPAuthChallengeListener(
                (host, realm, scheme) -> new ODPClientListeners.ODPHTTPAuthChallengeCredentials("pu", "bad"));
        assertEquals(401, TestApp.errorCode(() -> users.registerUser("fay", "c1", true)));
        assertEquals("error 401", asked.get(1));

        ODPClientConnection.setODPHTTPAuthChallengeListener(
                (host, realm, scheme) -> new ODPClientListeners.ODPHTTPAuthChallengeCredentials("pu", "pp"));
        // The extra headers and cookies are set before the final attempt so they travel with it;
        // the server's recorded connect values are checked afterward.
        Hashtable<String, String> headers = new Hashtable<String, String>();
        headers.put("X-Device-Type", "tablet");
        Hashtable<String, String> cookies = new Hashtable<String, String>();
        cookies.put("session", "s1");
        ODPUserManager.setHTTPHeaders(headers, cookies);
        // With every check answered correctly this must not throw; an exception here fails the
        // test.
        users.registerUser("fay", "c1", true);

        assertTrue(users.isUserRegistered());
        assertEquals("blob", server.getClientCertificate().getSignedCertificate());
        assertEquals("tablet", server.getConnectHeaders().get("X-Device-Type"));
        assertEquals("s1", server.getConnectCookies().get("session"));

        users.setRelayUrlTemplate("/relay/east");
        // The new relay template reaches the server on another thread, so waitFor polls every 50
        // ms, up to 100 times, instead of asserting at once.
        TestApp.waitFor("relay suffix at the server", () -> "/relay/east".equals(server.getRelayUrlSuffix()));
    }
}
