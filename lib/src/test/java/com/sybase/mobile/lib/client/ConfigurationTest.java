/*
 * Server settings placed before registration must reach two places: the app's configuration
 * listener, as "id=value" strings, and the logging manager's level, performance flag and stored
 * file size.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;
import com.sybase.mobile.lib.log.LoggingManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's settings reach the app's listener and the logging settings. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void settingsReachListenerAndLogging() throws Exception {
        MessagingServerStandIn server = MessagingServerStandIn.start(TestApp.HOST, TestApp.PORT);
        server.addRegistration("kai", "c1");
        server.setSetting(2903, "bundleA");
        server.setSetting(3102, 10);
        server.setSetting(1302, 5);
        server.setSetting(1303, 20);
        server.setSetting(2300, true);
        ODPUserManager users = TestApp.initWithProfile();
        final List<String> changes = new CopyOnWriteArrayList<String>();
        // The listener is added before registering, so changes sent during registration are
        // captured. The list is copy-on-write because the test reads it while changes may still be
        // arriving.
        ODPClientConnection.getInstance().addConfigurationChangeListener((id, value) -> changes.add(id + "=" + value));

        users.registerUser("kai", "c1", true);

        // The test waits for the policy change before checking the other entries, which are
        // asserted without waiting.
        TestApp.waitFor("password policy change", () -> changes.contains("3100=true"));
        assertTrue(changes.toString(), changes.contains("3000=http://localhost:5001/"));
        assertTrue(changes.toString(), changes.contains("2903=bundleA"));
        assertEquals(5, LoggingManager.logLevel);
        assertTrue(LoggingManager.performance);
        // Setting 1303 of 20 is stored as the string "20480", which is 20 × 1024.
        assertEquals("20480", RuntimeEnvironment.getApplication().getSharedPreferences("Suplite", 0)
                .getString("logFileSize", null));

        server.setSetting(3001, "urn:push");
        assertTrue(changes.toString(), changes.contains("3001=urn:push"));
        // the policy did not change again, so it is not reported again
        assertEquals(1, changes.stream().filter("3100=true"::equals).count());
    }
}
