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
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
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
     * for its certificate. When certInfo is given, it is filled from the file's first certificate.
     */
    public static byte[] importCertBlobFromFile(String path, String password, CertInfo certInfo)
            throws SSOCertManagerException {
        try {
            byte[] blob = Files.readAllBytes(Paths.get(path));
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(blob), password.toCharArray());
            if (certInfo != null) {
                for (String alias : Collections.list(store.aliases())) {
                    Certificate cert = store.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509 = (X509Certificate) cert;
                        certInfo.sSubject = x509.getSubjectX500Principal().getName();
                        certInfo.sIssuer = x509.getIssuerX500Principal().getName();
                        certInfo.sSubjectCN = commonName(certInfo.sSubject);
                        certInfo.sIssuerCN = commonName(certInfo.sIssuer);
                        certInfo.dtNotBefore = x509.getNotBefore();
                        certInfo.dtNotAfter = x509.getNotAfter();
                        certInfo.sDisplayName = alias;
                        break;
                    }
                }
            }
            return blob;
        } catch (IOException | GeneralSecurityException e) {
            throw new SSOCertManagerException("Cannot import certificate from " + path, e);
        }
    }

    private static String commonName(String distinguishedName) {
        for (String part : distinguishedName.split(",")) {
            if (part.trim().startsWith("CN=")) {
                return part.trim().substring(3);
            }
        }
        return null;
    }
}
