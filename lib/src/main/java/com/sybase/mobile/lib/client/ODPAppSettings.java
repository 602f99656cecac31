package com.sybase.mobile.lib.client;

import com.sybase.mo.MessagingClientException;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MoException;
import com.sybase.mobile.lib.log.ODPLogger;
import com.sybase.persistence.DataVault;

/**
 * This class holds all application specific details which
 * are fetched from configuration and server settings 
 */

public class ODPAppSettings {
	
	/**
	 * One logger shared by all the static methods of this class.
	 */
	static ODPLogger log = new ODPLogger();
	
	/**
	 * This method fetches the properties value mentioned
	 * below and returns are result value.
	 * @return String Object App endpoint value
	 * @throws ODPException
	 */
	public static String getApplicationEndPoint() throws ODPException{
		
		String value;
		// A MessagingClientException is rethrown as the unchecked ODPException with the same code
		// and message, and the other getters follow the same pattern.
		try {
			value = (String) MessagingClientLib.getInstance()
			.getConfigProperty(3000);
		} catch (MessagingClientException e) {
			log.e(null,
					"Failed fetching ApplicationEndPoint", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		log.d(null,"Getting Application end point, value:"+value);
		return value;
	}
		
	/**
	 * This method fetches the properties value mentioned
	 * below and returns are result value.
	 * @return String Object Push endpoint value
	 * @throws ODPException
	 */
	public static String getPushEndPoint()  throws ODPException{
		
		try {
			
			// Reads through ODPClientConnection rather than MessagingClientLib, so its
			// ODPException is only logged and rethrown.
			ODPClientConnection mcl = ODPClientConnection.getInstance();
			String url = (String) mcl.
                getConfigProperty(3001);
			
			if (url.substring(0,3).equalsIgnoreCase("urn")) {
	            if (!url.endsWith(":")) {
	                url += ":";
	            }
	        } else {
	            if (!url.endsWith("/")) {
	                url += "/";
	            }
	        }
			url += mcl.getDeviceID() + "/"
            + (String) mcl.getConfigProperty(10001) + "/"
            + mcl.getAppName() + "/"
            + (String) mcl.getConfigProperty(7);
			
			log.d(null, "Getting Push end point, value:"+url);
			
			return url;
		} catch (ODPException e) {
			log.e(null,"Failed fetching PushEndPoint", e);
			throw e;
		}
		
	}
	
	/**
	 * This method fetches the properties value mentioned
	 * below and returns are result value.
	 * @return String Object HostName value
	 * @throws ODPException
	 */
	public static String getServer() throws ODPException{
		
		String host;
		try {
			host = (String) MessagingClientLib.getInstance()
			.getConfigProperty(1);
		} catch (MessagingClientException e) {
			log.e(null,
					"Failed fetching SUP Serverhost name", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		log.i(null,"getServer() is returning server name:"+host);
		return host;
	}
	
	/**
	 * This method fetches the properties value mentioned
	 * below and returns are result value.
	 * @return int Object port number value
	 * @throws ODPException
	 */
	public static int getPortNumber() throws ODPException{
		
		int portNo;
		try {
			portNo = (Integer) MessagingClientLib.getInstance()
			.getConfigProperty(2);
		} catch (MessagingClientException e) {
			log.e(null,
					"Failed fetching SUP server port number", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		log.i(null,"getPortNuber is returning server Port number:"+portNo);
		return portNo;
	}
	
	/**
	 * This method checks whether the SUP server verification
	 * key is set in the configuration.
	 * @return boolean true if the key is provisioned
	 * @throws ODPException
	 */
	
	public static boolean IsServerKeyProvisioned() throws ODPException{
		
		String value;
		log.i(null,"Validating if SUP server veriifcation key exists ");
		try {
			value = (String) MessagingClientLib.getInstance()
			.getConfigProperty(10004);
		} catch (MessagingClientException e) {
			log.e(null,
					"Error while determining IsSUPKeyProvisioned", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		
		// Null and empty both count as not provisioned.
		if (value != null && value.length() > 0) {
			log.i(null,"IsSUPKeyProvisioned key is provisioned, returning true");
			return true;
		} else {
			log.i(null,"IsSUPKeyProvisioned key is not provisioned, returning false");
			return false;
		}
	}
	
	/**
	 * This method fetches the properties value mentioned
	 * below and returns are result string 
	 * return String Object farmID
	 * throws ODPException
	 */
	
	public static String getFarmID() throws ODPException{
		
		String farmID;
		try {
			farmID = (String) MessagingClientLib.getInstance()
			.getConfigProperty(3);
		} catch (MessagingClientException e) {
			log.e(null,
					"Failed fetching FarmID", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		log.i(null,"getFarmID() is returning server FarmID/Company ID:"+farmID);
		return farmID;
	}
	
	
	/**
	 * This method fetches the customization resource bundle
	 * from the server.
	 * @return byte array with the customization resources bundle
	 * @throws ODPException
	 */
	public byte[] getCustomizationResourceBundle(
		String customizationResource, String userName, String password) throws ODPException {
		
		byte[] response = null;
		try{
			// Fall back to the configured customization resource when none is given
			if(customizationResource == null || customizationResource.length() == 0) {
				log.i(null,"Customization Resource Property is empty, " +
						"returns response for default assigned Connection/user");
				// Property 2903 matches IODPConfigurationChangeListener.CUSTOMIZATION_RESOURCES,
				// and its value replaces the argument for the download call.
				String value = (String) MessagingClientLib.getInstance()
				.getConfigProperty(2903);
				customizationResource = value;
			}	
			/**
			 * Download the requested customization bundle and return it
			 */
			SUPServerRmiCalls mclserverRmiCalls = new SUPServerRmiCalls(null);
			response = mclserverRmiCalls.getCustomizationResources(customizationResource,
					userName, password);
			log.d(null,"Getting custom resources property, value:"+response);
		
		} catch(MessagingClientException e){
			log.e("null", e.getMessage());
			throw new ODPException(e.getErrorCode(), e.getMessage());
		} catch (MoException e) {
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		return response;
		
	}
	
	/**
	 * This method returns the password policy for the current connection
	 *  
	 * @return DVPasswordPolicy Object
	 * @throws ODPException 
	 */	
	public static DataVault.DVPasswordPolicy getPasswordPolicy() throws ODPException {
        
        MessagingClientLib oMCL = MessagingClientLib.getInstance();
        
        // Stays null when the policy is disabled, so callers get null rather than an empty policy.
        DataVault.DVPasswordPolicy oPwdPolicy = null;
        
        try {
        	
	        // These property ids match the PWDPOLICY_* constants in
	        // IODPConfigurationChangeListener. A failure reading any one of them aborts the whole
	        // call with an ODPException.
	        Boolean isPwdPolicyEnabled = (Boolean) oMCL.getConfigProperty(3100);
	        if (isPwdPolicyEnabled) {
	            oPwdPolicy = new DataVault.DVPasswordPolicy();
	            oPwdPolicy.setMinLength((Integer) oMCL.getConfigProperty(3102));
	            oPwdPolicy.setHasDigits((Boolean) oMCL.getConfigProperty(3103));
	            oPwdPolicy.setHasUpper((Boolean) oMCL.getConfigProperty(3104));
	            oPwdPolicy.setHasLower((Boolean) oMCL.getConfigProperty(3105));
	            oPwdPolicy.setHasSpecial((Boolean) oMCL.getConfigProperty(3106));
	            oPwdPolicy.setExpirationDays((Integer) oMCL.getConfigProperty(3107));
	            oPwdPolicy.setMinUniqueChars((Integer) oMCL.getConfigProperty(3108));
	            oPwdPolicy.setIsDefaultPasswordAllowed((Boolean) oMCL.getConfigProperty(3101));
	            oPwdPolicy.setLockTimeout((Integer) oMCL.getConfigProperty(3109));
	            oPwdPolicy.setRetryLimit((Integer) oMCL.getConfigProperty(3110));
	        }
	        
        } catch (MessagingClientException e) {
        	
        	log.e(null, "Exception while getting password policy",e);
        	throw new ODPException(e.getErrorCode(), e.getMessage());
		}
        
        return oPwdPolicy;
    }
}
