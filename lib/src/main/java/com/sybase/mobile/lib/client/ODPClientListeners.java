package com.sybase.mobile.lib.client;

import java.util.Hashtable;

/**
 * This class has collection of listeners for ODP client library 
 *
 */
public abstract class ODPClientListeners {

	/**
	 * This listener interface has callback method
	 * which will be invoked when GCM Push notification
	 * is received.
	 */	
	public interface IODPPushNotificationListener {
		public int onGCMNotification(Hashtable dictionary);
	}
	
	/**
	 * This listener interface has callback method
	 * which will be invoked when an HTTP error occurs.
	 */
	public interface IODPHttpErrorListener {
		public void onHttpError(int statusCode, String errorMessage, Hashtable<String,String> errorHeaders );
	}
	
	/**
	 * This listener interface has a callback method returns
	 * boolean result, if the certificate used by the server 
	 * is trusted for the usage
	 */
	public interface IODPCertificateChallengeListener {
		public boolean isServerTrusted(ODPCertificateManager.ODPCertInfo[] certInfoList);
	}
	
	/**
     * This listener interface has a callback method returns
     * ClientCertificateInformation required to create
     * mobile application secure with mutual SSL authentication
     */
    public interface IODPMutualSSLChallengeListener {
        public ClientCertificateInformation getClientCertificate () ;
    }
    
	/**
	 * This listener interface has a callback method returns
	 * username and password
	 */
	public interface IODPHTTPAuthChallengeListener {
		public ODPHTTPAuthChallengeCredentials getCredentials(String remoteHost, String realm, String auth);
	}
	
	public interface IODPConfigurationChangeListener {
		 /**
		  * These ids match the config property numbers read in ODPAppSettings, e.g. 3000 for the
		  * application endpoint and 3001 for the push endpoint.
		  */
		 int PROXY_PUSH_ENDPOINT =               3001;
		 int PROXY_APPLICATION_ENDPOINT    =     3000;
		 int CUSTOMIZATION_RESOURCES       =     2903;
		 int PWDPOLICY_ENABLED             =     3100;
		 int PWDPOLICY_LENGTH              =     3102;
		 int PWDPOLICY_HAS_DIGITS          =     3103;
		 int PWDPOLICY_HAS_UPPER           =     3104;
		 int PWDPOLICY_HAS_LOWER           =     3105;
		 int PWDPOLICY_HAS_SPECIAL         =     3106;
		 int PWDPOLICY_EXPIRES_IN_N_DAYS   =     3107;
		 int PWDPOLICY_MIN_UNIQUE_CHARS    =     3108;
		 int PWDPOLICY_DEFAULT_PASSWORD_ALLOWED = 3101;
		 int PWDPOLICY_LOCK_TIMEOUT		    =     3109;
		 int PWDPOLICY_RETRY_LIMIT		    =     3110;
		 /**
		  * Shares the value 3100 with PWDPOLICY_ENABLED, so a switch on propertyID cannot have
		  * case labels for both.
		  */
		 int PWDPOLICY_CHANGED			    =     3100;
		
		public void onConfigurationChange(int propertyID, String propertyreturnValue);
	}
	
	/**
	 * Asynchronous callback interface for asynchronous registration calls
	 */
	public static interface IODPUserRegistrationListener {
	
		/**
		 * The callback returns the boxed type Void, whose only value is null, so implementations
		 * return null.
		 */
		enum State { SUCCESS, FAILURE }
		
		/**
		 * The call back method called when the application user 
		 * registration succeeds or fails
		 * 
		 * @param regState Registration state
		 * @param errorCode Valid only in case of failure
		 * @param errorMsg Valid only in case of failure
		 */
		public Void onAsyncRegistrationResult(State regState,
			int errorCode, String errorMsg);
		
	}
	/**
	 * The class holds the information required by SDK library , while 
	 * used in application configuration connection property for iAuthChallengeListener property
	 */
	public static class ODPHTTPAuthChallengeCredentials { 
		
		/**
		 * The constructor overwrites these "" defaults, so null arguments leave null fields. Both
		 * fields stay public and writable.
		 */
		public String sUserName = "";
		public String spassword = "";

		public ODPHTTPAuthChallengeCredentials(String sUserName, String sPassword) { 
		     this.sUserName = sUserName; 
		     this.spassword = sPassword; 
		  } 
	
	}
	
	
}
