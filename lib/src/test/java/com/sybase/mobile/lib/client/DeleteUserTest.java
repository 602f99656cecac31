/*
 * Deleting before any registration fails with APPLICATION_USER_NOT_REGISTERED. After registration,
 * deleting unregisters the user locally, removes the registration on the server and disconnects.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deleting the user stops the client and deregisters the device on the server. */
@RunWith(RobolectricTestRunner.class)
public class DeleteUserTest {

    @Test
    public void deleteStopsAndDeregisters() throws Exception {
        final ODPUserManager users = TestApp.init();
        // The same manager instance, obtained before registration, performs the delete afterward.
        assertEquals(ODPException.APPLICATION_USER_NOT_REGISTERED, TestApp.errorCode(users::deleteUser));
        MessagingServerStandIn server = TestApp.registered("eve");
        assertTrue(server.isRegistered("eve"));

        users.deleteUser();

        assertFalse(users.isUserRegistered());
        assertFalse(server.isRegistered("eve"));
        assertFalse(ODPClientConnection.getInstance().isConnected());
    }
}
