/*
 * Stand-in for the maker's certificate manager (com.sybase.persistence.SSOCertManager), which cannot
 * be had. It reads PKCS#12 files with java.security.KeyStore.
 */
package com.sybase.persistence;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Date;

public class SSOCertManager {

    /** What is known of one certificate. */
    public static class CertInfo {
        public String sSubjectCN;
        public String sIssuerCN;
        public String sSubject;
        public String sIssuer;
        public Date dtNotBefore;
        public Date dtNotAfter;
        public String sDisplayName;
    }

    /**
     * Opens the PKCS#12 file with the password and returns its bytes, the blob a client presents
     * for its certificate. certInfo is not filled in: the library passes none.
     */
    public static byte[] importCertBlobFromFile(String path, String password, CertInfo certInfo)
            throws SSOCertManagerException {
        try {
            byte[] blob = Files.readAllBytes(Paths.get(path));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(blob), password.toCharArray());
            return blob;
        } catch (IOException | GeneralSecurityException e) {
            throw new SSOCertManagerException("Cannot import certificate from " + path, e);
        }
    }
}
