/*
 * Sets the connection profile twice: first from a provisioning file, registering with it, then
 * from explicit values while registered. After each, ODPAppSettings must report the new server,
 * port and farm.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;

import com.sybase.mo.MessagingServerStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connection profile from a provisioning file, then from values while registered. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionProfileTest {

    @Test
    public void profileFromFileThenFromValues() throws Exception {
        MessagingServerStandIn fileServer = MessagingServerStandIn.start("filehost", 5100);
        fileServer.addRegistration("ann", "c1");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "provisioning.txt");
        // In the file, key 1 gives the server, key 2 the port and key 3 the farm id, as the
        // assertions below show.
        Files.write(file.toPath(), "1=filehost\n2=5100\n3=farm7\n".getBytes("UTF-8"));
        ODPUserManager users = TestApp.init();

        users.setConnectionProfileFromFile(file.getPath());
        users.registerUser("ann", "c1", true);

        assertEquals("filehost", ODPAppSettings.getServer());
        assertEquals(5100, ODPAppSettings.getPortNumber());
        assertEquals("farm7", ODPAppSettings.getFarmID());

        // The new host and port get a server of their own holding the same registration, and the
        // connection is expected to be up after the switch.
        MessagingServerStandIn.start("otherhost", 5200).addRegistration("ann", "c1");
        users.setConnectionProfile("otherhost", 5200, "farm8");

        assertEquals("otherhost", ODPAppSettings.getServer());
        assertEquals(5200, ODPAppSettings.getPortNumber());
        assertEquals("farm8", ODPAppSettings.getFarmID());
        assertEquals(true, ODPClientConnection.getInstance().isConnected());
    }
}
