/*
 * Both singletons refuse getInstance before initInstance, and a null application id is rejected. A
 * single initInstance call on ODPUserManager then makes both ODPUserManager and
 * ODPClientConnection available.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Initialize, and the errors before it. */
@RunWith(RobolectricTestRunner.class)
public class InitializeTest {

    @Test
    public void initializeAfterItsErrors() {
        try {
            ODPUserManager.getInstance();
            fail("getInstance before initInstance");
        } catch (ODPException e) {
            assertEquals(ODPException.SINGLETON_INITIALIZATION_FAILED, e.getErrorCode());
        }
        try {
            ODPClientConnection.getInstance();
            fail("getInstance before initInstance");
        } catch (ODPException e) {
            assertEquals(ODPException.SINGLETON_INITIALIZATION_FAILED, e.getErrorCode());
        }
        // The failing calls must run first, while neither singleton has been initialized.
        try {
            ODPUserManager.initInstance(RuntimeEnvironment.getApplication(), null);
            fail("null application id");
        } catch (ODPException e) {
            assertEquals(ODPException.APPLICATION_ID_NULL, e.getErrorCode());
        }

        ODPUserManager.initInstance(RuntimeEnvironment.getApplication(), "app1");

        assertNotNull(ODPUserManager.getInstance());
        // The connection takes its application name from the id passed to
        // ODPUserManager.initInstance.
        assertEquals("app1", ODPClientConnection.getInstance().getAppName());
    }
}
