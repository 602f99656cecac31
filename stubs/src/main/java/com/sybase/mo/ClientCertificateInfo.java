/*
 * Stand-in for the maker's messaging client library (com.sybase.mo), which cannot be had.
 * The certificate a client presents for mutual SSL.
 */
package com.sybase.mo;

public class ClientCertificateInfo {

    private final String signedCertificate;

    public ClientCertificateInfo(String signedCertificate) {
        this.signedCertificate = signedCertificate;
    }

    public String getSignedCertificate() {
        return signedCertificate;
    }
}
