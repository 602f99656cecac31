package com.sybase.mobile.lib.client;

import com.sybase.mobile.lib.log.ODPLogger;
import com.sybase.persistence.SSOCertManager;
import com.sybase.persistence.SSOCertManagerException;

import java.util.Date;

/**
 *  This class generates the signed certificate blob from specified certificate file
 *
 */
public final class ODPCertificateManager {

	private static ODPLogger log = new ODPLogger();
	
	/**
	 * The data structure for the certificate info.                          
	 */
	public final static class ODPCertInfo {
		/**
		 * Holds the wrapped object itself, so every getter reads its current field and the Date
		 * values returned are the ones held in certInfo.
		 */
		SSOCertManager.CertInfo certInfo;
		
	     public ODPCertInfo(SSOCertManager.CertInfo certInfo)
	     {
	        this.certInfo = certInfo;
	     }

	     public String getSubjectCN()
	     {
	        return certInfo.sSubjectCN;
	     }
	     
	     public String getIssuerCN()
	     {
	        return certInfo.sIssuerCN;
	     }

	     public String getSubject()
	     {
	        return certInfo.sSubject;
	     }

	     public String getIssuer()
	     {
	        return certInfo.sIssuer;
	     }

	     public Date getValidityBeginDate()
	     {
	        return certInfo.dtNotBefore;
	     }

	     public Date getValidityExpiryDate()
	     {
	        return certInfo.dtNotAfter;
	     }

	     public String getCertificateDisplayName()
	     {
	        return certInfo.sDisplayName;
	     }
	}

	/**
	 * This is a convenience method to generate a signed certificate blob based on the certificate file and its associated password
	 * @param certificatePath   Absolute path to the certificate file
	 * @param certificatePassword  The certificate password
	 * @return null if an error occured or String containing base64 encoded certificate
	 */
	public static String getSignedCertificateFromFile(String certificatePath, String certificatePassword) {

		// Null arguments throw IllegalArgumentException, and only a failed import returns null. An
		// empty password is passed through.
		if ( certificatePath == null )
        {
            throw new IllegalArgumentException( "Argument 'certificatePath' must not be null." );
        }
        
        if ( certificatePassword == null )
        {
            throw new IllegalArgumentException( "Argument 'certificatePassword' must not be null." );
        }
		
		SSOCertManager.CertInfo certInfo = null;
		// Read the certificate from the file
		try {
		    log.d(null,"Getting Certificate from file:"+certificatePath);
			// The imported blob is returned Base64-encoded. An SSOCertManagerException is logged
			// and results in the null below.
			return Base64Tools.encode(SSOCertManager.importCertBlobFromFile(certificatePath, certificatePassword, certInfo));
		} catch (SSOCertManagerException e) {
			log.e(null,"Exception while getting a certificate from file",e);
		}

		return null;
	}
}
