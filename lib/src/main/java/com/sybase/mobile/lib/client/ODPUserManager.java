package com.sybase.mobile.lib.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sybase.mo.MessagingClientException;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mobile.lib.log.ODPLogger;

import java.util.Hashtable;

/**
 * Class to Handle Messaging Client's User Registration
 */
public final class ODPUserManager {

	/**
	 * Development API:The singleton instance of ODPUserManager
	 */
	private static ODPUserManager odpUserRegistrationManager = null;

	/**
	 * Development API:The singleton instance of ODPClientConnection
	 */
	private static ODPClientConnection odpMessagingClient = null;

	/**
	 * Development API:Used to get context of the Application
	 */
	private static Context context;

	/**
	 * Logger to log the messages for debugging
	 */
	private static ODPLogger log = new ODPLogger();

	/**
	 * Private constructor used internally to instantiate the singleton. 
	 */
	private ODPUserManager(Context context)	{
		ODPUserManager.context = context;		
	}

	/**
	 * Used internally to run a registration on a background thread.
	 *
	 */
	private final class AsyncUserRegistration extends Thread
	{
		/**
		 * Development API: The listener that is notified of the registration result.
		 */
		private ODPClientListeners.IODPUserRegistrationListener iodpUserRegistrationListener = null;
		private String usrName;
		private String secConfig;
		private String pswd;
		private String actCode;

		/**
		 * registration type
		 */
		private String registration_type;
		private AsyncUserRegistration(ODPClientListeners.IODPUserRegistrationListener iRegistrationListener,String username, String securityConfig, String password) {
			this.usrName = username;
			this.secConfig = securityConfig;
			this.pswd = password;
			this.registration_type = "SSO2_Reg";
			// The listener is captured when the thread is created, so a later
			// setUserRegistrationListener call does not affect a registration already started.
			this.iodpUserRegistrationListener = iRegistrationListener;
		}

		private AsyncUserRegistration(ODPClientListeners.IODPUserRegistrationListener iRegistrationListener,String username, String activationCode) {
			this.usrName = username;
			this.actCode = activationCode;
			this.registration_type = "Manual_reg";
			this.iodpUserRegistrationListener = iRegistrationListener;
		}
		@Override
		public void run(){
			try {
				// registration_type is only ever assigned these same string literals, and Java
				// interns literals, so the reference comparison matches. Assigning it from any
				// other source would make both branches fail and still report success.
				if(registration_type == "Manual_reg"){					
					// A new thread has no Looper, so one is prepared before registering. Each
					// registration runs on a fresh thread, so prepare() is never called twice on
					// the same thread.
					Looper.prepare();
					registerUser(usrName,actCode,true);
				}
				else if(registration_type == "SSO2_Reg"){	
					Looper.prepare();
					registerUser(usrName,secConfig,pswd,true);
				}
				// Success is reported only when no ODPException escaped, always with code 0 and an
				// empty message.
				if (iodpUserRegistrationListener != null) {
					iodpUserRegistrationListener.onAsyncRegistrationResult(ODPClientListeners.IODPUserRegistrationListener.State.SUCCESS, 0, "");
				}
				else{
					log.e(null,"iodpUserRegistrationListener is null, no notification on successful registration can take place.");
				}
			}
			catch (ODPException e) {				
				if(iodpUserRegistrationListener != null){						
					iodpUserRegistrationListener.onAsyncRegistrationResult(ODPClientListeners.IODPUserRegistrationListener.State.FAILURE, e.getErrorCode(),e.getMessage());
				}
				else{
					log.e(null,"iodpUserRegistrationListener is null, no notification on failed registration can take place." + 
							"Error code:" +  e.getErrorCode() + ", message: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Development API: Call this method before using any other methods of ODPUserManager
	 * It is called only once to create/initialize singleton ODPUserManager instance
	 * @param Context :: context
	 * @param String :: applicationId
	 * @throws ODPException 
	 */
	public static void initInstance(Context context, String applicationId) throws ODPException {

		// A null applicationId raises ODPException 71001, whereas a null context raises
		// IllegalArgumentException, so callers must handle both.
		if (applicationId == null){
			ODPException e = new ODPException(ODPException.APPLICATION_ID_NULL);
			log.e(null,"Null ApplicationID entered",e);
			throw e;
		}

		if (context == null) {
			throw new IllegalArgumentException("Argument 'context' must not be null.");			
		}

		try {
			// A second call only logs a warning; the new context and applicationId are ignored.
			if(odpUserRegistrationManager == null) {
				// The constructor must run before setPref, because setPref reads the static
				// context it stores.
				odpUserRegistrationManager = new ODPUserManager(context);
				/* Calling ODPClientConnection's initInstance() while obtaining applicationId*/
				ODPClientConnection.initInstance(context, applicationId);
				// Every instance method and the static helpers use this connection, so none of
				// them may be called before initInstance.
				odpMessagingClient = ODPClientConnection.getInstance();

				setPref("applicationId", applicationId);
				log.i(null,"The ODPUser is initialized");
			} else {
				log.w(null,"The ODPUser is already initialized");
			}
		} catch (ODPException ce) {
			log.e(null,"ODPMessagingClient is not initialized",ce);
			// Cleared so that a later initInstance tries again.
			odpUserRegistrationManager = null;
			throw ce;
		}
	}

	/**
	 * Development API: Access ODPUserManager's singleton instance 
	 * @return ODPUserManager :: Singleton Instance
	 * @throws ODPException 
	 */
	public static ODPUserManager getInstance() throws ODPException {
		// Throws ODPException 70007 until initInstance has completed.
		if(odpUserRegistrationManager == null)
		{
			ODPException ume = new ODPException(ODPException.SINGLETON_INITIALIZATION_FAILED);
			log.e(null,"ODPUserRegistrationManager Initialization not yet done",ume);
			throw ume;
		}
		return odpUserRegistrationManager;
	}	

	/**
	 * Development API: Used to register user using SSO2 security configuration
	 * @param String :: username
	 * @param String :: securityConfig
	 * @param String :: password
	 * @param boolean :: isSynchronous
	 * @throws ODPException 
	 */
	public void registerUser(String username, String securityConfig, String password, boolean isSynchronous) throws ODPException {		

		if(username == null || securityConfig == null || password == null) {
			log.e(null,"Null is passed for an Input field at registerUser()");
			throw new ODPException(ODPException.ANY_INPUT_FIELD_NULL);
		}
		// Asynchronous mode needs a listener to already be set (otherwise 70004). The call returns
		// at once and the result arrives through the callback.
		if(!isSynchronous) {
			if (registrationListener == null) {
				log.e(null,"Registration Listener is null");
				throw new ODPException(ODPException.REGISTRATION_LISTENER_NULL);
			}
			AsyncUserRegistration asyncRegistration = new AsyncUserRegistration(registrationListener, username, securityConfig, password);
			asyncRegistration.start();				
		} else {
			try {
				log.i(null,"Automatic/certificate user registration is called");
				this.username = username; 
				setPref("username", username);  
				this.securityConfig = securityConfig;
				// The exchange flags are cleared before connecting, so that completion is tracked
				// again for this registration.
				odpMessagingClient.setSettingExchangeComplete(false);
				odpMessagingClient.setEndpointExchangeComplete(false);				
				// Credential form is user@config, e.g. "u1" and "cfg" give "u1@cfg".
				String usercred = username + "@" +securityConfig;	

				log.d(null,"Setting connection properties, host:" + host + " port:" + port + " farmid:" + farmID);
				log.p(null,"Setting the connections for auto user registration");
				// A profile loaded from file is used for one registration only. Clearing the flag
				// makes the next registration use the host, port and farmID from
				// setConnectionProfile.
				if(connProfileFromAfariaorFile == true){
					log.i(null,"connection properties set from Afaria");
					if(usercred != null) 
						odpMessagingClient.setConfigProperty(10001,usercred);
					// No activation code is used in this mode, so property 10002 is set to an
					// empty string.
					odpMessagingClient.setConfigProperty(10002,"");
					connProfileFromAfariaorFile = false;
				} 
				else
					odpMessagingClient.setConnectionProperties(host,port,farmID,usercred,"");
				log.p(null,"Completed setting the connections for auto user registration");
				MclServerRmiCalls oRmi = new MclServerRmiCalls();
				log.i(null,"Calling device registration of MclServerRmiCalls");
				log.p(null,"Auto registration started");
				// The password is sent during device registration, before the client is started.
				oRmi.addDeviceRegistration(password,false);
				log.p(null,"Auto registration returned");

				log.i(null,"Starting moca client");					
				odpMessagingClient.setRegistrationGoingOn(true);
				odpMessagingClient.startClient();				
				
				setPref("deviceID", odpMessagingClient.getDeviceID());
				/* Setting the flag for registration type"*/
				
				odpMessagingClient.setConfigProperty(10005, 1);
				log.d(null,"Setting auto registration property to 1");

			} catch (MessagingClientException e) {
				log.e(null,"Problem occurred during adding the Device Registration",e);
				// Library and ODP failures are both rethrown as ODPException with the same code
				// and message.
				throw new ODPException(e.getErrorCode(),e.getMessage());				
			} catch (ODPException cce) {
				log.e(null,"Error occurred while registring the user synchronously",cce);
				throw new ODPException(cce.getErrorCode(),cce.getMessage());
			}	
		}

	}

	/**
	 * Development API: Used to register user using Activation Code security configuration
	 * @param String :: username
	 * @param String :: activationCode
	 * @param boolean :: isSynchronous
	 * @throws ODPException 
	 */
	public void registerUser(String username, String activationCode, boolean isSynchronous) throws ODPException {
		if (!(username == null || activationCode == null)) {
			if(!isSynchronous) {
				// Unlike the SSO2 overload, this path does not check that a listener is set; the
				// thread logs instead when none is present.
				AsyncUserRegistration asyncRegistration = new AsyncUserRegistration(registrationListener, username, activationCode);
				asyncRegistration.start();				
			}
			else {
				try {
					odpMessagingClient.setSettingExchangeComplete(false);
					odpMessagingClient.setEndpointExchangeComplete(false);	
					log.i(null,"Manual User Registration is called");
					this.username = username;
					setPref("username", username);					
					log.d(null,"Setting connection properties, host:" + host + " port:" + port + " farmid:" + farmID);
					log.p(null,"Manual registration called");
					if(connProfileFromAfariaorFile == true){
						log.i(null,"connection properties set from Afaria");
						if(username != null)
							odpMessagingClient.setConfigProperty(10001,username);
						if(activationCode != null)	
							odpMessagingClient.setConfigProperty(10002,activationCode);
						connProfileFromAfariaorFile = false;
					}
					else {
						// The activation code is passed where the SSO2 path passes an empty
						// string, and no device registration call is made in this mode.
						odpMessagingClient.setConnectionProperties(host,port,farmID,username,activationCode);
					}
					log.p(null,"Manual registration returned");

					log.i(null,"Starting moca client");
					odpMessagingClient.setRegistrationGoingOn(true);					
					odpMessagingClient.startClient();					
					setPref("deviceID", odpMessagingClient.getDeviceID());	
					
					MessagingClientLib.getInstance().setConfigProperty(10005, 0);
					log.d(null,"Setting auto registration property to 0 since manual registration");

				} catch (MessagingClientException e) {
					log.e(null,"Problem occurred while setting configProperty ",e);
					throw new ODPException(e.getErrorCode(),e.getMessage());
				}
				catch(ODPException e){
					log.e(null,"Error occurred while registring the user synchronously",e);
					throw new ODPException(e.getErrorCode(),e.getMessage());
				}
			}
		} else {
			log.e(null," Input Filed is passed null");
			throw new ODPException(ODPException.ANY_INPUT_FIELD_NULL);
		}
	}	

	/**
	 * Development API: Used to set the Registration Listener. 
	 * This Listener is called after the Registration is done.
	 * @param Interface :: Registration_listener
	 */
	public void setUserRegistrationListener(ODPClientListeners.IODPUserRegistrationListener registrationListener){
		this.registrationListener = registrationListener;
	}

	/**
	 * Development API: Used to delete an User from the System.
	 */
	public void deleteUser() throws ODPException{		
		// Deleting requires the stored registered flag; otherwise it throws 70002.
		if(isUserRegistered() == false) {
			log.e(null,"Application User not rgistered");
			throw new ODPException(ODPException.APPLICATION_USER_NOT_REGISTERED);
		}

		try {
			// If the client cannot be stopped, the method throws before deregistering, and the
			// registered flag stays "true".
			odpMessagingClient.stopClient();
		} catch (ODPException e) {
			log.w(null,"Exception while stopping the client",e);
			throw new ODPException(e.getErrorCode(),e.getMessage());
		}



		try {
			log.i(null,"Deregistration of user is called");

			MclServerRmiCalls oRmi = new MclServerRmiCalls();
			oRmi.deleteDeviceRegistration();
		} catch (MessagingClientException e) {
			// A failed server deregistration is only logged; the local flag is still cleared
			// below.
			log.w(null,"Exception while deleting user",e);
		}
		setPref("isUserRegistered", "false");

	}	

	/**
	 * Development API: Used to set Connection Profile
	 * @param String :: host
	 * @param int :: port
	 * @param String :: farmId
	 * @throws ODPException
	 */
	public void setConnectionProfile(String host, int port, String farmID) throws ODPException {

		if(host == null) {
			throw new IllegalArgumentException("Argument 'host' must not be null.");
		}

		if(farmID == null){
			throw new IllegalArgumentException("Argument 'farmID' must not be null.");
		}
		log.d(null,"Setting connections host:" + host + " port:" + port + " farmID:" + farmID);
		// The values are kept for the next registration. When a user is already registered, they
		// are also applied at once and the client is restarted.
		this.host = host;
		this.port = port;
		this.farmID = farmID;			

		/* Dynamic setConfig */
		if(this.isUserRegistered()) {
			try{
				log.i(null,"User is registered thus just setting the connection properties");
				odpMessagingClient.setConfigProperty(1,host);
				odpMessagingClient.setConfigProperty(2,port);
				odpMessagingClient.setConfigProperty(3,farmID);
				odpMessagingClient.stopClient();				
				odpMessagingClient.startClient();
			} catch(ODPException e) {
				log.e(null,"Exception while setting connection Property ",e);
				throw e;
			}
		}	
	}

	/**
	 * Development API: Used internally to get the user name 	
	 * @param : NONE
	 * @return : String
	 */
	protected String getUserName() {
		return username;
	}

	/**
	 * Development API: Used internally to get the Security Configuration
	 * @param : NONE
	 * @return : String
	 */
	protected String getSecurityConfig() {
		return securityConfig;
	}
	/**
	 * Development API: Used internally to get the Host	
	 * @param : NONE
	 * @return : String
	 */
	protected String getHost() {
		return host;
	}
	/**
	 * Development API: Used internally to get the Port	
	 * @param : NONE
	 * @return : int
	 */
	protected int getPort(){
		return port;
	}
	/**
	 * Development API: Used internally to get the farm id
	 * @param : NONE
	 * @return : String 
	 */
	protected String getFarmID(){
		return farmID;
	}

	/**
	 * Development API: Used internally to set value in shared preferences
	 * @param : String key, String val
	 */
	private static void setPref (String key, String val){
		// Mode 0 is private to the app. commit() writes synchronously before returning.
		SharedPreferences supliteSettings = context.getSharedPreferences("Suplite",0);
		SharedPreferences.Editor prefEditor = supliteSettings.edit();
		prefEditor.putString(key,val);
		prefEditor.commit();
	}

	/**
	 * Development API: Used internally to check whether user is registered or not from shared preferences
	 * @param : NONE
	 * @return : boolean 
	 */

	public boolean isUserRegistered(){
		// Any stored value other than "true" (ignoring case) reads as false, and a missing key
		// defaults to "false".
		return new Boolean(context.getSharedPreferences("Suplite",0).getString("isUserRegistered","false"));		
	}

	/**
	 * Development API: Used internally to mark the user as registered
	 * @param : boolean 
	 */
	protected void userRegistered(boolean val) {
		setPref("isUserRegistered", "true");		
	}

	private String host;
	private int port;
	private String farmID;

	private String username;

	private String securityConfig;

	private boolean connProfileFromAfariaorFile = false;
	private ODPClientListeners.IODPUserRegistrationListener registrationListener = null;
	/**
	 * Product API:Use to set Connection Portfile from Afarria or File
	 * @param : String 
	 */
	public void setConnectionProfileFromFile(String filePath) throws ODPException {

		if(filePath == null){
			throw new IllegalArgumentException("Argument 'filePath' must not be null.");
		}
		log.i(null,"Attempting to get connection profile from File.");

		try{
			odpMessagingClient.setConnectionProfileFromFile(filePath);
		}catch(ODPException mex){
			log.e(null,"MessagingClientException while attempting to get connection profile from File",mex);			
			throw mex;
		}
		// The flag is set only after the file loads without error, and registerUser consumes it.
		connProfileFromAfariaorFile = true;
		log.i(null,"Successfully set connection profile from File");
	}

	/**
	 * Development API:Use to Enable HTTPS access for Messaging Client
	 * @param : boolean
	 */
	public static void enableHTTPS(boolean useHTTPS) throws ODPException {
		// Requires initInstance to have run, since odpMessagingClient is null until then.
		odpMessagingClient.setConfigProperty(20, useHTTPS);
	}

	/**
	 * Development API:Use to set the URL Suffix for Relay Servers	 
	 * @param : String
	 */
	public void setRelayUrlTemplate(String urlSuffix) throws ODPException{
		if(isUserRegistered())
		{
			// The suffix is always stored; the client is restarted only when a user is registered,
			// so that a live connection picks it up.
			odpMessagingClient.setConfigProperty(1305,urlSuffix);
			odpMessagingClient.restartClient();
		}
		else
			odpMessagingClient.setConfigProperty(1305,urlSuffix);
	}

	/**
	 * Development API:Use to set the headers and cookies for outbound socket communication
	 * @throws ODPException 
	 */
	public static void setHTTPHeaders(Hashtable oHeaders, Hashtable oCookies) throws ODPException  {
		odpMessagingClient.setHTTPHeaders(oHeaders, oCookies);
	}
}
