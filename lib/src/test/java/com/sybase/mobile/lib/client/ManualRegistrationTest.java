/*
 * Registers with a user name and an administrator's activation code only. A wrong code must be
 * rejected with the server's not-registered error, and the right one must leave the user
 * registered and connected.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration with an activation code from the server's administrator. */
@RunWith(RobolectricTestRunner.class)
public class ManualRegistrationTest {

    @Test
    public void registersWithTheActivationCodeOnly() throws Exception {
        MessagingServerStandIn server = MessagingServerStandIn.start(TestApp.HOST, TestApp.PORT);
        server.addRegistration("bob", "right");
        final ODPUserManager users = TestApp.initWithProfile();

        assertEquals(MessagingServerStandIn.ERR_NOT_REGISTERED,
                TestApp.errorCode(() -> users.registerUser("bob", "wrong", true)));
        assertFalse(users.isUserRegistered());

        users.registerUser("bob", "right", true);

        assertTrue(users.isUserRegistered());
        assertTrue(ODPClientConnection.getInstance().isConnected());
        // Property 10005 is 0 here, unlike the 1 after registration with a password.
        assertEquals(0, ODPClientConnection.getInstance().getConfigProperty(10005));
    }
}
