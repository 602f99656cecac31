/*
 * Registers synchronously with a user name, a second value and the password. Input and credential
 * errors are checked first, then what a successful registration leaves on the device and on the
 * server.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registration with the user's password; the server gives the activation code. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticRegistrationTest {

    @Test
    public void registersWithThePassword() throws Exception {
        MessagingServerStandIn server = MessagingServerStandIn.start(TestApp.HOST, TestApp.PORT);
        server.addUser("carl", "secret");
        final ODPUserManager users = TestApp.initWithProfile();

        assertEquals(ODPException.ANY_INPUT_FIELD_NULL,
                TestApp.errorCode(() -> users.registerUser("carl", null, "secret", true)));
        // A wrong password fails with 14814 and leaves the user unregistered.
        assertEquals(14814, TestApp.errorCode(() -> users.registerUser("carl", "admin", "wrong", true)));
        assertFalse(users.isUserRegistered());

        users.registerUser("carl", "admin", "secret", true);

        assertTrue(users.isUserRegistered());
        // The server records the registration under the user name and the second argument joined
        // by "@".
        assertTrue(server.isRegistered("carl@admin"));
        assertTrue(ODPClientConnection.getInstance().isConnected());
        // Property 10005 is 1 after this kind of registration, but 0 after registration with an
        // activation code only.
        assertEquals(1, ODPClientConnection.getInstance().getConfigProperty(10005));
        // this device belongs to carl now
        server.addUser("dan", "pw");
        // A different user registering on the same device then fails with 14853.
        assertEquals(14853, TestApp.errorCode(() -> users.registerUser("dan", "admin", "pw", true)));
    }
}
