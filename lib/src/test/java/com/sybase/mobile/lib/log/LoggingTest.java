package com.sybase.mobile.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

/** Logging on the device: XML records at the allowed levels, and the ring of five files. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int writeUntil(ODPLogger log, int n, File file) {
        for (int i = 0; !file.exists(); i++) {
            assertTrue("no rotation to " + file, i < 100);
            log.e("n" + n, "record " + n++);
        }
        return n;
    }

    @Test
    public void recordsAtAllowedLevelsRotateThroughFiveFiles() throws Exception {
        LoggingManager.initInstance(RuntimeEnvironment.getApplication());
        LoggingManager.getInstance().setTraceLevel(3);
        ODPLogger log = new ODPLogger();

        log.w("id1", "say \"hi\" & <bye>");
        log.i("id2", "info is below the level");
        log.d("id3", "debug is below the level");
        log.e("id4", "always written");
        File first = new File(LoggingManager.LOG_DIRECTORY, "log_0.xml");
        String text = read(first);
        assertFalse(text.contains("below the level"));
        assertTrue(text.contains("<r id=\"id4\""));

        LoggingManager.getInstance().setFileSize(3000);
        int n = writeUntil(log, 0, new File(LoggingManager.LOG_DIRECTORY, "log_1.xml"));
        // the closed first file is well-formed and reads back what was written
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(first).getDocumentElement();
        Element record = (Element) root.getElementsByTagName("r").item(0);
        assertEquals("say \"hi\" & <bye>", record.getAttribute("m"));
        assertEquals("w", record.getAttribute("s"));

        n = writeUntil(log, n, new File(LoggingManager.LOG_DIRECTORY, "log_4.xml"));
        for (int i = 1; i < 4; i++) {
            String file = read(new File(LoggingManager.LOG_DIRECTORY, "log_" + i + ".xml"));
            assertTrue(file.length() <= 3000);
            assertTrue(file.endsWith("</l>" + System.lineSeparator()));
        }
        // after the fifth file the ring starts again at log_0.xml, never log_5.xml
        for (int i = 0; read(first).contains("id4"); i++) {
            assertTrue("no wrap", i < 100);
            log.e("n" + n, "record " + n++);
        }
        assertFalse(new File(LoggingManager.LOG_DIRECTORY, "log_5.xml").exists());
        assertTrue(read(first).contains("record " + (n - 1)));

        // a record over the limit fills the next file alone, and the one after it starts the file after that
        log.e("big", "x".repeat(4000));
        log.e("after", "after the big record");
        File big = new File(LoggingManager.LOG_DIRECTORY, "log_1.xml");
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(big).getDocumentElement();
        assertEquals("x".repeat(4000), ((Element) root.getElementsByTagName("r").item(0)).getAttribute("m"));
        assertTrue(read(new File(LoggingManager.LOG_DIRECTORY, "log_2.xml")).contains("<r id=\"after\""));

        // a removed log directory is made again at the next file
        for (File file : new File(LoggingManager.LOG_DIRECTORY).listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(new File(LoggingManager.LOG_DIRECTORY).delete());
        writeUntil(log, n, new File(LoggingManager.LOG_DIRECTORY, "log_3.xml"));
    }
}
