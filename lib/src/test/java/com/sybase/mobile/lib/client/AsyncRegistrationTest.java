/*
 * Registers with the fourth argument false, so the outcome comes back through the registration
 * listener and not from the call. A wrong password and then the right one must each be reported.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration on a thread of its own, reported to the listener. */
@RunWith(RobolectricTestRunner.class)
public class AsyncRegistrationTest {

    @Test
    public void listenerHearsFailureAndSuccess() throws Exception {
        MessagingServerStandIn.start(TestApp.HOST, TestApp.PORT).addUser("dora", "secret");
        final ODPUserManager users = TestApp.initWithProfile();
        assertEquals(ODPException.REGISTRATION_LISTENER_NULL,
                TestApp.errorCode(() -> users.registerUser("dora", "admin", "secret", false)));

        // Results arrive from registration on its own thread, so they go through a blocking queue,
        // and each poll waits up to 30 seconds.
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
        users.setUserRegistrationListener((state, errorCode, errorMessage) -> {
            results.add(state + " " + errorCode);
            return null;
        });
        users.registerUser("dora", "admin", "wrong", false);
        // Each result is the state and the error code joined by a space: a wrong password gives
        // 14814, and success gives 0.
        assertEquals("FAILURE 14814", results.poll(30, TimeUnit.SECONDS));

        users.registerUser("dora", "admin", "secret", false);
        assertEquals("SUCCESS 0", results.poll(30, TimeUnit.SECONDS));
        assertTrue(users.isUserRegistered());
    }
}
