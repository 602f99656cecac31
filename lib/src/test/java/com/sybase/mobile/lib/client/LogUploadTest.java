/*
 * Writes error records until the log rotates into a second file. It then has the server invoke
 * GetDeviceLogs and checks that each uploaded file matches the bytes on disk.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.mo.MessagingServerStandIn;
import com.sybase.mobile.lib.log.LoggingManager;
import com.sybase.mobile.lib.log.ODPLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the server asks, every log file is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Test
    public void serverGetsEveryLogFile() throws Exception {
        MessagingServerStandIn server = TestApp.registered("lee");
        // A small file size makes rotation happen after a modest number of records.
        LoggingManager.getInstance().setFileSize(2000);
        ODPLogger log = new ODPLogger();
        File second = new File(LoggingManager.LOG_DIRECTORY, "log_1.xml");
        // The loop stops at the first record after which log_1.xml exists.
        for (int i = 0; !second.exists(); i++) {
            log.e(null, "record " + i);
        }

        server.callObject("GetDeviceLogs", "Invoke", null);

        for (String name : new String[] {"log_0.xml", "log_1.xml"}) {
            File file = new File(LoggingManager.LOG_DIRECTORY, name);
            assertArrayEquals(name, Files.readAllBytes(file.toPath()), server.getLogFile(name));
        }
        // Record 0 is written before the rotation, so it must be in log_0.xml.
        assertTrue(new String(server.getLogFile("log_0.xml"), StandardCharsets.UTF_8).contains("record 0"));
    }
}
