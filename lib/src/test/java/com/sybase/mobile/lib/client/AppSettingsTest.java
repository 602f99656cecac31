/*
 * Checks what ODPAppSettings reports once a user is registered: endpoints built from the server
 * address, device id, user and application; whether the server key is provisioned; a password
 * policy that appears only when the server enables it; and customization bundles fetched with the
 * user's credentials.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Endpoints, server key, password policy and customization resources from the server. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsFromTheServer() throws Exception {
        MessagingServerStandIn server = TestApp.registered("kim");
        server.addUser("kim", "pw");
        server.addCustomizationResource("bundleA", new byte[] {1, 2});
        server.addCustomizationResource("bundleB", new byte[] {3});
        // Setting 2903 names bundleA, which is the bundle returned below when the name passed is
        // null.
        server.setSetting(2903, "bundleA");
        String device = ODPClientConnection.getInstance().getDeviceID();

        assertEquals("http://localhost:5001/", ODPAppSettings.getApplicationEndPoint());
        assertEquals("http://localhost:5001/push/" + device + "/kim/app1/default", ODPAppSettings.getPushEndPoint());
        // Once setting 3001 is set, the push endpoint starts with that value and a colon instead
        // of the application endpoint and "push/".
        server.setSetting(3001, "urn:push");
        assertEquals("urn:push:" + device + "/kim/app1/default", ODPAppSettings.getPushEndPoint());

        assertTrue(ODPAppSettings.IsServerKeyProvisioned());
        ODPClientConnection.clearServerVerificationKey();
        assertFalse(ODPAppSettings.IsServerKeyProvisioned());

        // The policy stays null until setting 3100 is true, and 3102 then supplies the minimum
        // length of 12.
        assertNull(ODPAppSettings.getPasswordPolicy());
        server.setSetting(3102, 12);
        server.setSetting(3100, true);
        assertEquals(12, ODPAppSettings.getPasswordPolicy().getMinLength());

        ODPAppSettings settings = new ODPAppSettings();
        assertArrayEquals(new byte[] {1, 2}, settings.getCustomizationResourceBundle(null, "kim", "pw"));
        assertArrayEquals(new byte[] {3}, settings.getCustomizationResourceBundle("bundleB", "kim", "pw"));
        // With a wrong password the download fails with the server's unauthorized code instead of
        // returning bytes.
        assertEquals(MessagingServerStandIn.ERR_UNAUTHORIZED,
                TestApp.errorCode(() -> settings.getCustomizationResourceBundle("bundleB", "kim", "bad")));
    }
}
