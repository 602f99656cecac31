/*
 * Builds a PKCS#12 key store protected by "pw", writes it to the app's files directory, and reads
 * it back through ODPCertificateManager with the right password and with a wrong one.
 */
package com.sybase.mobile.lib.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed certificate blob of a PKCS#12 file. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    @Test
    public void blobFromPkcs12File() throws Exception {
        char[] password = "pw".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // The store needs one entry so that it can be written. Its content does not matter,
        // because the assertions compare whole files.
        store.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection(password));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "client.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password);
        }

        // The blob is the Base64 of the file's bytes exactly as stored.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())),
                ODPCertificateManager.getSignedCertificateFromFile(file.getPath(), "pw"));
        // A wrong password yields null rather than an exception.
        assertNull(ODPCertificateManager.getSignedCertificateFromFile(file.getPath(), "wrong"));
    }
}
