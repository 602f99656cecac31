package com.sybase.mobile.lib.client;

import com.sybase.mo.ClientCertificateInfo;

/**
 * The client certificate an app returns from IODPMutualSSLChallengeListener for mutual SSL, for
 * example the Base64 blob from ODPCertificateManager.getSignedCertificateFromFile.
 */
public class ClientCertificateInformation extends ClientCertificateInfo {

	public ClientCertificateInformation(String signedCertificate) {
		super(signedCertificate);
	}
}
