/*
 * Wraps one MessagingClientLib handle in a process-wide singleton and drives its lifecycle:
 * initInstance must run before getInstance or any static setter that touches objLiteClient.
 * startClient registers the MOCA objects and the library listeners once, starts the library, then
 * polls every second until the connection listener reports CONNECTED and the configuration
 * listener reports that both exchanges are done. An error code from the connection callback stops
 * the client and turns into an ODPException on the waiting thread. The inner classes adapt library
 * callbacks to the ODPClientListeners interfaces. The trace methods feed TraceController and
 * static fields of SDMLogger.
 */
package com.sybase.mobile.lib.client;

import android.content.Context;
import android.util.Log;

import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sap.performance.android.lib.PerformanceAgent;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;
import com.sybase.afx.json.JsonObject;
import com.sybase.messaging.common.AndroidContext;
import com.sybase.mo.ClientCertificateInfo;
import com.sybase.mo.DataEncryption;
import com.sybase.mo.MessagingClientException;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MessagingClientListeners;
import com.sybase.mo.MessagingService;
import com.sybase.mo.RequestInfo;
import com.sybase.mo.eConnectionStatus;
import com.sybase.mobile.lib.log.LoggingManager;
import com.sybase.mobile.lib.log.ODPLogger;
import com.sybase.persistence.SSOCertManager;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The ODPClientConnection class represents the connection between a native ODP
 * Mobile Application and an ODP server. It wraps the underlying
 * MessagingClientLib and is used to start, stop, suspend and resume the
 * connection and to read and set configuration parameters.
 */

public class ODPClientConnection {
	/**
	 * Trace levels in ascending order, from TrcLvl_NONE (Integer.MIN_VALUE, below every other
	 * value) through LOW (0) and MEDIUM to HIGH.
	 */
	public static final int TrcLvl_HIGH = 3487;
	public static final int TrcLvl_MEDIUM = 2697;
	public static final int TrcLvl_LOW = 0;
	public static final int TrcLvl_NONE = Integer.MIN_VALUE;
	private static ODPLogger log = new ODPLogger();
	/**
	 * Set once by initInstance and never reset in this class.
	 */
	private static ODPClientConnection odpMessagingClient = null;
	/**
	 * Assigned in the constructor, so initInstance must run before any method here, including the
	 * static ones that use it directly.
	 */
	private static MessagingClientLib objLiteClient = null;
	/**
	 * Created by startClient; registerForPayloadPush sets its push handler, so that call has to
	 * follow startClient.
	 */
	private static SUPLiteMocaObject oMocaObj = null;
	private static MessagingClientListeners.ConnectionStateListener stateListner = null;
	/**
	 * Guards the one-time registration in startClient; startClient and restartClient set it to
	 * true, and a successful stopClient sets it back to false.
	 */
	private static Boolean isClientStarted = false;
	/**
	 * Static and lazily created, so a user listener attached before startClient is kept and is the
	 * same object startClient hands to the library.
	 */
	private static LiteConfigurationChangeListener liteConfigurationChangeListener = null;
	private static ODPHTTPAuthChallengeListener odphttpAuthChallengeListener;
	private static ODPHTTPSClientCertificateListener odpHTTPSClientCertificateListener;
	private static ODPHTTPErrorListener odphttperrorListener = null;
	/**
	 * These three are volatile because library callback threads write them while startClient reads
	 * them in its poll loop.
	 */
	private volatile boolean isConnected = false;
	/**
	 * The exchange flags start as true, so startClient waits for the connection alone unless
	 * property 3000 or a setter clears one of them first.
	 */
	private volatile boolean settingExchangeComplete = true;
	private volatile boolean endpointExchangeComplete = true;
	/**
	 * Set through setRegistrationGoingOn and consumed by the first CONNECTED callback, which then
	 * marks the user as registered.
	 */
	private boolean isRegistrationGoingOn = false;
	/**
	 * Last error reported by the connection callback; startClient polls it, and stopClient clears
	 * it.
	 */
	private volatile MessagingClientException messagingClientException = null;
	private String sUpa;
	private String AppID;
	private C2dmNotificationListener c2dmNotificationListener = null;
	private ODPRequestInfoListener requestInfoListener = null;
	/**
	 * Shared by the request and response callbacks: the response callbacks reuse the agent fetched
	 * by the earlier request callbacks.
	 */
	private PerformanceAgent pa = null;
	private ODPCertificateChallengeListener odpcertificateChallengeListener;
	/**
	 * Set by any property from 3100 to 3110; turned into one 3100 "true" event for the user once
	 * the settings exchange completes.
	 */
	private boolean isPasswordPolicyChanged = false;

	/**
	 * Order matters: logging is set up first so later steps can log, and the Android context is
	 * set before the library is initialized. A failure in DataEncryption.setPassword is only
	 * logged. A library init failure becomes an ODPException with the same code and message,
	 * leaving objLiteClient and AppID as they were.
	 */
	private ODPClientConnection(Context context, String appID) throws ODPException {
		if (context == null)
			throw new IllegalArgumentException("Argument 'context' must not be null.");

		LoggingManager.initInstance(context);
		log.i(null, "Logging manager is initialized");

		log.d(null, "Initializing LiteMessagingClient with appID:" + appID);

		AndroidContext.setContext(context);
		try {
			DataEncryption.setPassword(null);
		} catch (Exception ex) {
			log.e(null, "Exception occured during setting data encryption password", ex);
		}

		MessagingService.MoTelephonyListener.initialize(context);

		try {
			MessagingClientLib.initInstance(appID);

		} catch (MessagingClientException e) {
			log.e(null, "IMO initialization failed", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		objLiteClient = MessagingClientLib.getInstance();

		log.i(null, "IMO initialization done");

		AppID = appID;

	}

	/**
	 * Later calls are ignored, even with a different context or appID; if the constructor throws,
	 * the singleton stays null and a later call can try again.
	 */
	public static void initInstance(Context context, String appID) throws ODPException {
		if (odpMessagingClient == null)
			odpMessagingClient = new ODPClientConnection(context, appID);
	}

	/**
	 * Returns the instance of ODPClientConnection.
	 * 
	 */
	public static ODPClientConnection getInstance() throws ODPException {
		// Fails with SINGLETON_INITIALIZATION_FAILED until initInstance has succeeded.
		if (odpMessagingClient == null) {
			ODPException cce = new ODPException(ODPException.SINGLETON_INITIALIZATION_FAILED);
			log.e(null, "ODPClientConnection Initialization not yet done", cce);
			throw cce;
		}
		return odpMessagingClient;
	}

	/**
	 * Registers the specified callback for the configuration change listener.
	 * This can be used by native ODP app developer to get notifications about
	 * them.
	 * 
	 * @param oListener
	 *            (IODPConfigurationChangeListener) The callback that specifies
	 *            native ODP application action when a change in configuration
	 *            happens.
	 */
	public void addConfigurationChangeListener(ODPClientListeners.IODPConfigurationChangeListener oListener) {

		// Lazy creation lets this run before startClient; calling again replaces only the user
		// listener inside the same adapter.
		if (liteConfigurationChangeListener == null)
			liteConfigurationChangeListener = new LiteConfigurationChangeListener();

		liteConfigurationChangeListener.setListner(oListener);
	}

	/**
	 * Registers the specified callback for the client application that receive
	 * the native push.
	 * 
	 * @param oListener
	 *            (IODPPushNotificationListener) The callback that has to be
	 *            implemented by the sender which receive the notification.
	 */
	public void registerForNativePush(ODPClientListeners.IODPPushNotificationListener oListener) {
		// c2dmNotificationListener is created only in startClient, so this has to be called after
		// startClient.
		c2dmNotificationListener.setListner(oListener);
	}

	/**
	 * Return the requested configuration value.
	 * 
	 * @param key
	 *            (int) Specifies the configuration property id.
	 * @return the value of the requested configuration parameter
	 * @exception ODPException
	 *                Thrown when a problem is detected.
	 */
	public Object getConfigProperty(int key) throws ODPException {
		try {
			// Library failures are rethrown as ODPException with the library's error code and
			// message, as in the other delegating methods.
			return objLiteClient.getConfigProperty(key);
		} catch (MessagingClientException e) {
			log.e(null, "Couldn't obtain the ConfigProperty", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Sets the connection parameters.
	 *
	 */
	protected void setConnectionProperties(String host, int port, String farmID, String username,
			String activationcode) throws ODPException {
		try {
			objLiteClient.setConnectionProperties(host, port, farmID, username, activationcode);
		} catch (MessagingClientException e) {
			log.e(null, "Couldn't set the ConfigProperty", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Starts the client if it is not started yet and waits until the
	 * connection is established and the settings and endpoint exchanges are
	 * complete.
	 * 
	 * @exception ODPException
	 *                Thrown when the client can't be started or when the
	 *                connection reports an error while waiting.
	 */

	public void startClient() throws ODPException {

		try {
			// Registration runs on the first call or after stopClient; while the client is
			// started, a call goes straight to the wait below.
			if (!isClientStarted) {
				oMocaObj = new SUPLiteMocaObject("SUP");
				// Two MOCA objects are registered, but only the "SUP" one is kept for push handler
				// setup.
				objLiteClient.register(oMocaObj);
				objLiteClient.register(new SUPLiteMocaObject("GetDeviceLogs"));
				stateListner = new LiteConnectionStateListener();
				objLiteClient.addConnectionStateListener(stateListner);

				c2dmNotificationListener = new C2dmNotificationListener();
				objLiteClient.addPushNotificationListener(c2dmNotificationListener);

				requestInfoListener = new ODPRequestInfoListener();
				MessagingClientLib.setRequestListener(requestInfoListener);

				// Reuses an adapter created earlier by addConfigurationChangeListener so its user
				// listener is not lost.
				if (liteConfigurationChangeListener == null) {
					liteConfigurationChangeListener = new LiteConfigurationChangeListener();
				}
				objLiteClient.addConfigurationChangeListener(liteConfigurationChangeListener);
				objLiteClient.startClient();
				// The flag is set only after the library starts normally; if any step above
				// throws, it stays false and the next call registers everything again.
				isClientStarted = true;

			}
		} catch (MessagingClientException ex) {
			log.w(null, "Exception while starting client", ex);
			throw new ODPException(ex.getErrorCode(), ex.getMessage());
		}

		try {
			// Each pass checks for an error and then sleeps one second. For example, a connection
			// that arrives at 2.5 s with both flags set is seen on the check at about 3 s; after
			// property 3000 the loop also waits for property 20000 with value true.
			while (!isConnected() || !settingExchangeComplete || !endpointExchangeComplete) {
				if (messagingClientException != null) {
					// Clearing the flag keeps a later CONNECTED callback from marking the user
					// registered.
					isRegistrationGoingOn = false;
					// The error is copied before stopClient, because stopClient sets the field to
					// null; the code and message still reach the caller.
					MessagingClientException mce = messagingClientException;
					stopClient();
					log.e(null, "User registration has failed, throwing exception", mce);
					throw new ODPException(mce.getErrorCode(), mce.getMessage());
				}
				Thread.sleep(1000);
			}

		} catch (InterruptedException ex) {
			// An interrupt ends the wait, and the method returns without throwing, whatever the
			// connection state.
			log.e(null, "Exception while waiting for starting", ex);
		}
	}

	/**
	 * Forwards push payloads to the user listener and reports 1 only when that listener returned
	 * 1, otherwise 0.
	 */
	final class C2dmNotificationListener implements MessagingClientListeners.PushNotificationListener {
		private ODPClientListeners.IODPPushNotificationListener c2dml = null;
		/**
		 * Kept between calls, so with no listener set the previous result is returned again (0
		 * before any push).
		 */
		private int pushResult = 0;

		public void setListner(ODPClientListeners.IODPPushNotificationListener oListener) {
			c2dml = oListener;
		}

		public int onPushNotification(Hashtable notification) {
			if (c2dml != null) {
				pushResult = c2dml.onGCMNotification(notification);
			}
			if (pushResult == 1) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Times each request with two named intervals: "-IMO:RR" runs from BeginRequest to
	 * EndResponse, and "-NETWORK:RR" from EndRequest to BeginResponse, so the network interval
	 * lies inside the other.
	 */
	final class ODPRequestInfoListener implements MessagingClientListeners.RequestListener {
		public void BeginRequest(RequestInfo requestInfo) {
			// Threads whose names start with "Thread", the JVM default naming, are skipped; the
			// thread name serves as the correlation id, so only named threads are timed.
			if (log.isPerformanceLoggingEnabled() && !Thread.currentThread().getName().startsWith("Thread")) {
				pa = PerformanceAgentImpl.getInstance();
				pa.startInterval(Thread.currentThread().getName() + "-IMO:RR", IntervalsType.HttpRequest);
			}

		}

		public void EndRequest(RequestInfo requestInfo) {
			if (log.isPerformanceLoggingEnabled() && !Thread.currentThread().getName().startsWith("Thread")) {
				pa = PerformanceAgentImpl.getInstance();
				pa.startInterval(Thread.currentThread().getName() + "-NETWORK:RR", IntervalsType.HttpRequest);
			}
		}

		public void BeginResponse(RequestInfo requestInfo) {
			if (log.isPerformanceLoggingEnabled() && !Thread.currentThread().getName().startsWith("Thread")) {
				String performanceCorelationId = Thread.currentThread().getName();
				// Uses the pa set by EndRequest on an earlier callback rather than fetching the
				// agent again.
				pa.stopInterval(Thread.currentThread().getName() + "-NETWORK:RR");
				// Writes a header line (interval description plus two column names) and then a
				// readings line (interval data, request bytes, response bytes), so a reading such
				// as "...;512;2048" lines up under its columns.
				log.p(performanceCorelationId, "NETWORK:RR-Headers:"
						+ pa.getInterval(performanceCorelationId + "-NETWORK:RR").getIntervalDescriptionAsString()
						+ "REQUEST_BYTE_COUNT;" + "RESPONSE_BYTE_COUNT");
				log.p(performanceCorelationId,
						"NETWORK:RR-Readings:"
								+ pa.getInterval(performanceCorelationId + "-NETWORK:RR").getIntervalDataAsString() + ";"
								+ requestInfo.RequestByteCount + ";" + requestInfo.ResponseByteCount);
			}
		}

		public void EndResponse(RequestInfo requestInfo) {
			if (log.isPerformanceLoggingEnabled() && !Thread.currentThread().getName().startsWith("Thread")) {
				String performanceCorelationId = Thread.currentThread().getName();
				// Stops the outer interval opened in BeginRequest and logs it the same way as the
				// network interval.
				pa.stopInterval(Thread.currentThread().getName() + "-IMO:RR");
				log.p(performanceCorelationId, "IMO:RR-Headers:"
						+ pa.getInterval(performanceCorelationId + "-IMO:RR").getIntervalDescriptionAsString()
						+ "REQUEST_BYTE_COUNT;" + "RESPONSE_BYTE_COUNT");
				log.p(performanceCorelationId,
						"IMO:RR-Readings:"
								+ pa.getInterval(performanceCorelationId + "-IMO:RR").getIntervalDataAsString() + ";"
								+ requestInfo.RequestByteCount + ";" + requestInfo.ResponseByteCount);
			}
		}

		/**
		 * Nothing is stopped or logged when a request is interrupted.
		 */
		public void Interrupted(RequestInfo requestInfo, Exception exception) {

		}
	}

	/**
	 * Adapts the library's server-certificate check to the user callback set through
	 * setODPCertificateChallengeListener.
	 */
	final class ODPCertificateChallengeListener implements MessagingClientListeners.CertificateChallengeListener {
		private ODPClientListeners.IODPCertificateChallengeListener challengeListener = null;

		public void setCertificateChallengeListener(ODPClientListeners.IODPCertificateChallengeListener oListener) {
			challengeListener = oListener;
		}

		public ODPCertificateChallengeListener() {
		}

		public boolean isServerTrusted(SSOCertManager.CertInfo[] aoChain) {
			// Each CertInfo is wrapped in order into an array of the same length; an empty chain
			// reaches the user as an empty array.
			ODPCertificateManager.ODPCertInfo[] odpchain = new ODPCertificateManager.ODPCertInfo[aoChain.length];
			int i = 0;
			for (SSOCertManager.CertInfo certInfo : aoChain) {
				ODPCertificateManager.ODPCertInfo odpcert = new ODPCertificateManager.ODPCertInfo(certInfo);
				odpchain[i] = odpcert;
				i++;
			}

			Log.i("ODP", "CallBack for Single SSL");
			// The user's answer decides whether the server chain is accepted.
			return challengeListener.isServerTrusted(odpchain);
		}
	}

	/**
	 * Static nested class, so it can be built without an outer instance in
	 * setODPHTTPAuthChallengeListener.
	 */
	final static class ODPHTTPAuthChallengeListener implements MessagingClientListeners.HTTPAuthChallengeListener {
		private ODPClientListeners.IODPHTTPAuthChallengeListener authChallengeListener = null;

		/*
		 * Sets the listener that supplies the credentials for HTTP
		 * authentication challenges.
		 */
		private void setHTTPAuthChallengeCredentials(ODPClientListeners.IODPHTTPAuthChallengeListener oListener) {
			authChallengeListener = oListener;
		}

		@Deprecated
		public void ODPHTTPAuthChallengeCredentials() {

		}

		public MessagingClientListeners.HTTPAuthChallengeCredentials getCredentials(String host, String realm,
				String scheme) {
			// The user's credentials are copied field by field into the library's credential type;
			// the user listener must have been set first.
			ODPClientListeners.ODPHTTPAuthChallengeCredentials odphttpCredentials = authChallengeListener.getCredentials(host,
					realm, scheme);
			MessagingClientListeners.HTTPAuthChallengeCredentials authCredentials = new MessagingClientListeners.HTTPAuthChallengeCredentials(
					odphttpCredentials.sUserName, odphttpCredentials.spassword);
			return authCredentials;
		}
	}

	/**
	 * One instance is registered with the library; later calls only swap the user listener inside
	 * it.
	 */
	final static class ODPHTTPErrorListener implements MessagingClientListeners.HTTPErrorListener {
		private ODPClientListeners.IODPHttpErrorListener odperror_Listener = null;

		public ODPHTTPErrorListener() {

		}

		public void onHTTPError(int statusCode, String message, Hashtable headers) {
			// HTTP errors are dropped when no user listener is set.
			if (odperror_Listener != null) {
				odperror_Listener.onHttpError(statusCode, message, headers);
			}
		}

		private void setHTTPErrorListener(ODPClientListeners.IODPHttpErrorListener oListener)
				throws MessagingClientException {
			odperror_Listener = oListener;
		}
	}

	/**
	 * Inner non-static class, so it needs an outer instance (see
	 * setODPMutualSSLChallengeListener).
	 */
	final class ODPHTTPSClientCertificateListener implements MessagingClientListeners.HTTPSClientCertificateListener {
		ODPClientListeners.IODPMutualSSLChallengeListener certlistener = null;

		public void setListner(ODPClientListeners.IODPMutualSSLChallengeListener oListener) {
			certlistener = oListener;
		}

		public ClientCertificateInfo getClientCertificate() {
			Log.i("ODP", "Callback for Mutual SSL");
			// The user listener supplies the client certificate for mutual SSL and has to be set
			// before the library asks for it.
			ClientCertificateInfo certificateInfo = certlistener.getClientCertificate();
			return certificateInfo;
		}
	}

	/**
	 * Handles every configuration change from the library: it forwards some properties to the
	 * user, tracks the two exchange phases for startClient, and applies the logging settings.
	 */
	final class LiteConfigurationChangeListener implements MessagingClientListeners.ConfigurationChangeListener {
		private ODPClientListeners.IODPConfigurationChangeListener userListener = null;

		public void setListner(ODPClientListeners.IODPConfigurationChangeListener oListener) {
			userListener = oListener;

		}

		public LiteConfigurationChangeListener() {
		}

		public void onConfigurationChange(int iPropertyID, Object oValue) {

			// Only 3000, 3001 and 2903 reach the user, always as strings; oValue has to be
			// non-null here because toString is called on it.
			if (iPropertyID == 3000 || iPropertyID == 3001 || iPropertyID == 2903) {
				log.d(null, "Configuration has changed, key:" + iPropertyID + " value:" + oValue.toString());

				if (userListener != null) {

					userListener.onConfigurationChange(iPropertyID, oValue.toString());
					log.d(null,
							"Changed property is passed to the user specified configuration change listner, key:"
									+ iPropertyID + " value:" + oValue.toString());
				}

			}

			// Property 3000 ends the endpoint phase and opens the settings phase, which keeps
			// startClient waiting until property 20000 arrives with value true.
			if (iPropertyID == 3000) {
				endpointExchangeComplete = true;
				settingExchangeComplete = false;
			}

			// The cast unboxes oValue, so the value must be a Boolean. Once settings are complete,
			// the log settings are reloaded.
			if (iPropertyID == 20000 && (Boolean) oValue == true) {
				settingExchangeComplete = true;
				log.i(null, "Settings exchange Completed!");
				LoggingManager.getInstance().refreshLogSettings();

				// Reports a deferred password policy change. For example, 3104 sets the flag, and
				// a later 20000 true sends (3100, "true") once and clears it; with no user
				// listener the flag stays set.
				if (isPasswordPolicyChanged && userListener != null) {
					userListener.onConfigurationChange(3100, "true");
					isPasswordPolicyChanged = false;
				}

			}

			if (iPropertyID == 1303) {
				// The server value is multiplied by 1024, so 256 becomes 262144.
				LoggingManager.getInstance().setFileSize(((Integer) oValue).intValue() * 1024);
				log.d(null, "Log file size changed from server to:" + ((Integer) oValue).intValue() * 1024);
			}

			if (iPropertyID == 1302) {
				// The value must be an Integer; it is passed to LoggingManager as it is.
				LoggingManager.getInstance().setTraceLevel((Integer) oValue);
				log.d(null, "Trace Level changed from server to:" + ((Integer) oValue).intValue());
			}

			if (iPropertyID == 2300) {
				String val = oValue.toString();
				if (val != null) {
					// new Boolean(String) is true only for "true" in any letter case; any other
					// text turns performance logging off.
					LoggingManager.getInstance().setLogPerformance(new Boolean(val));
					log.d(null, "Performance Logging changed from server to:" + new Boolean(oValue.toString()).booleanValue());
				}
			}

			// These are the eleven ids 3100 through 3110; none of them is forwarded here, they
			// only set the flag.
			if (iPropertyID == 3100 || iPropertyID == 3102 || iPropertyID == 3103 || iPropertyID == 3104 || iPropertyID == 3105
					|| iPropertyID == 3106 || iPropertyID == 3107 || iPropertyID == 3108 || iPropertyID == 3101 || iPropertyID == 3109 || iPropertyID == 3110) {
				isPasswordPolicyChanged = true;
			}

		}
	}

	final class LiteConnectionStateListener implements MessagingClientListeners.ConnectionStateListener {
		public void onConnectionStateChanged(eConnectionStatus status, int flags, int errorCode, String errorMessage) {
			// Any positive code is recorded, whatever the status, and startClient will stop the
			// client and throw; zero or negative codes are ignored.
			if (errorCode > 0) {
				messagingClientException = new MessagingClientException(errorCode, errorMessage);
				log.w(null, "Messaging Client Exception", messagingClientException);
			}
			if (status.equals(eConnectionStatus.CONNECTED)) {
				// Registration is confirmed only once, on the first CONNECTED after
				// setRegistrationGoingOn(true); a failure from ODPUserManager is only logged.
				if (isRegistrationGoingOn) {
					isRegistrationGoingOn = false;
					try {
						ODPUserManager.getInstance().userRegistered(true);
						log.i(null, "User registration successful");
					} catch (ODPException e) {
						log.w(null, "Exception while setting user is registered to true", e);
					}
				}
				isConnected = true;
				log.d(null, "Connection state has changed, Connected " + isConnected);
			}

			// Statuses other than CONNECTED and DISCONNECTED leave isConnected as it is.
			if (status.equals(eConnectionStatus.DISCONNECTED)) {
				isConnected = false;
				log.d(null, "Connection state has changed, Connected " + isConnected);
			}
		}
	}

	/**
	 * Suspends network communication of the MessagingService
	 * 
	 */
	protected void suspendConnection() throws ODPException {
		log.i(null, "Suspend connection is called");
		try {
			objLiteClient.suspendConnection();
		} catch (MessagingClientException e) {
			log.e(null, "Suspend client connection Failed", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Sets configuration value
	 * 
	 */

	protected void setConfigProperty(int key, Object value) throws ODPException {
		// Only the key is logged, not the value.
		log.d(null, "Setting configuration value for key:" + key);
		try {
			objLiteClient.setConfigProperty(key, value);
		} catch (MessagingClientException e) {
			log.e(null, "Setconfig Property Failed", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Shuts down the MessagingClientLib
	 * 
	 */
	public void stopClient() throws ODPException {

		// Clearing the stale error first keeps the next startClient from failing at once on an old
		// error.
		messagingClientException = null;
		log.i(null, "Shutdown client is called");

		try {
			objLiteClient.shutdownClient();
			// The flag is cleared only if shutdown succeeds; isConnected is left for the
			// DISCONNECTED callback to reset.
			isClientStarted = false;
		} catch (MessagingClientException msgException) {
			log.e(null, "Messaging client could not be stopped", msgException);
			throw new ODPException(msgException.getErrorCode(), msgException.getMessage());
		}
	}

	/**
	 * Resumes the suspended network communication
	 * 
	 */

	protected void resumeConnection() throws ODPException {
		log.i(null, "Resume connection called");
		try {
			objLiteClient.resumeConnection();
		} catch (MessagingClientException e) {
			log.e(null, "Resuming the connection failed", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * Restarts the messaging client.
	 * 
	 */

	protected void restartClient() throws ODPException {
		log.i(null, "Restart Called");
		try {
			objLiteClient.restartClient();
			// Marks the client as started without registering the listeners again, so a later
			// startClient only waits.
			isClientStarted = true;
		} catch (MessagingClientException msgException) {
			log.e(null, "Restarting the client failed", msgException);
			throw new ODPException(msgException.getErrorCode(), msgException.getMessage());
		}
	}

	/**
	 * Forces an immediate connection with the server
	 * 
	 */
	protected void connectNow() throws ODPException {
		log.i(null, "Connect now called");
		try {
			objLiteClient.connectNow();
		} catch (MessagingClientException e) {
			log.e(null, "Connect Now failed", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	protected String getDeviceID() {
		// Used by startTrace to build the trace device id.
		return objLiteClient.getDeviceID();
	}

	public static void registerForPayloadPush(ISDMNetListener push) {
		log.i(null, "Doing registration for user specified push listner");
		// Static, but depends on oMocaObj from startClient.
		oMocaObj.setPushHandler(push);
	}

	/**
	 * Returns the connection status
	 * 
	 * @return Returns boolean if the connection status is true or false. if the
	 *         connection successful, the value is true or is false
	 * 
	 */
	protected boolean isConnected() {
		// startClient's loop calls this every second, so each poll writes one debug line.
		log.d(null, "Is client connected " + isConnected);
		return isConnected;
	}

	protected void setsUpa(String sUpa) {
		this.sUpa = sUpa;
	}

	/**
	 * Return the Upa of the ODP server
	 * 
	 * @return Returns string value
	 * 
	 */
	protected String getsUpa() {
		return sUpa;
	}

	/*
	 * Return the application ID this connection was initialized with
	 */

	protected String getAppName() {
		return AppID;
	}

	/**
	 * Callers clear these before startClient to make it wait for an exchange; for example,
	 * setSettingExchangeComplete(false) makes it wait for property 20000 true.
	 */
	protected void setSettingExchangeComplete(boolean val) {
		settingExchangeComplete = val;
	}

	protected void setEndpointExchangeComplete(boolean val) {
		endpointExchangeComplete = val;
	}

	protected void setRegistrationGoingOn(boolean val) {
		isRegistrationGoingOn = val;
	}

	protected void setConnectionProfileFromFile(String filePath) throws ODPException {
		log.i(null, "Attempting to get connection profile from File");

		try {
			// An already configured client is left alone, and the success message below is logged
			// only after provisioning runs.
			if (objLiteClient.isConfigured()) {
				log.i(null, "Connections settings are already configured");
				return;
			}
			objLiteClient.provisionApplicationIfRequired(filePath);
		} catch (MessagingClientException e) {
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
		log.i(null, "Successfully set connection profile from File");
	}

	public static void clearServerVerificationKey() throws ODPException {
		try {
			// Static, so initInstance must have run to set objLiteClient.
			objLiteClient.clearServerVerificationKey();
		} catch (MessagingClientException e) {
			log.e(null, "Problem while Clearing the server VerificationKey", e);
			throw new ODPException(e.getErrorCode(), e.getMessage());
		}
	}

	public void setODPCertificateChallengeListener(ODPClientListeners.IODPCertificateChallengeListener oListerner)
			throws ODPException {

		try {
			// A fresh adapter wrapping the given user listener is built and passed to the library
			// on each call.
			odpcertificateChallengeListener = new ODPCertificateChallengeListener();
			odpcertificateChallengeListener.setCertificateChallengeListener(oListerner);
			MessagingClientLib.setCertificateChallengeListener(odpcertificateChallengeListener);
		} catch (MessagingClientException mex) {
			throw new ODPException(mex.getErrorCode(), mex.getMessage());
		}
	}

	public static void setODPMutualSSLChallengeListener(ODPClientListeners.IODPMutualSSLChallengeListener cclistener)
			throws ODPException {

		try {
			// getInstance supplies the outer instance this inner class needs, and it throws if
			// initInstance has not run.
			odpHTTPSClientCertificateListener = getInstance().new ODPHTTPSClientCertificateListener();
			odpHTTPSClientCertificateListener.setListner(cclistener);
			MessagingClientLib.setHTTPSClientCertificateListener(odpHTTPSClientCertificateListener);
		} catch (MessagingClientException mex) {
			throw new ODPException(mex.getErrorCode(), mex.getMessage());
		}
	}

	public static void setODPHTTPAuthChallengeListener(ODPClientListeners.IODPHTTPAuthChallengeListener olistener)
			throws ODPException {
		try {
			// This is to attach ODPHTTPAuthChallengeListener handler to
			// the Lite's HTTPAuthChallengeListener
			odphttpAuthChallengeListener = new ODPHTTPAuthChallengeListener();
			odphttpAuthChallengeListener.setHTTPAuthChallengeCredentials(olistener);
			MessagingClientLib.setHTTPAuthChallengeListener(odphttpAuthChallengeListener);

		} catch (MessagingClientException mex) {
			throw new ODPException(mex.getErrorCode(), mex.getMessage());
		}
	}

	public static void setODPHTTPErrorListener(ODPClientListeners.IODPHttpErrorListener oListener) throws ODPException {
		try {
			// The adapter is created and registered on the first call only.
			if (odphttperrorListener == null) {
				odphttperrorListener = new ODPHTTPErrorListener();
				MessagingClientLib.setHTTPErrorListener(odphttperrorListener);
			}
			odphttperrorListener.setHTTPErrorListener(oListener);
		} catch (MessagingClientException mex) {
			throw new ODPException(mex.getErrorCode(), mex.getMessage());
		}

	}

	protected void setHTTPHeaders(Hashtable oHeaders, Hashtable oCookies) throws ODPException {
		try {
			// Headers and cookies go straight to the library; errors keep their code and message.
			MessagingClientLib.setHTTPHeaders(oHeaders, oCookies);
		} catch (MessagingClientException mex) {
			throw new ODPException(mex.getErrorCode(), mex.getMessage());
		}
	}

	public void uploadTrace() throws ODPException {
		// A new RMI helper is made for each upload.
		SUPServerRmiCalls mclserverRmiCalls = new SUPServerRmiCalls(new SUPAndroidGlueUtil().generateGUID(8));
		JsonObject jo = new JsonObject();
		// The JSON header tells the receiver where to post the payload and under what file name.
		jo.put("targetURL", "http://trace-upload.example:58900/E2EClientTraceUploadW/UploadForm.jsp");
		jo.put("filename", "BusinessTransaction.xml");
		String header = jo.toString();

		// The whole business-transaction XML is logged as UTF-8 text before sending; a failure to
		// decode it only skips that log line.
		byte[] btx = BusTransXmlWriter.getInstance().getTransactionXML();
		try {
			log.i(null, new String(btx, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			log.w(null, "Failed to log BTX.", e);
		}
		try {
			mclserverRmiCalls.sendBTX(header, btx);
		} catch (Exception e) {
			// Any send failure becomes an ODPException with code 503 and the original message.
			throw new ODPException(503, e.getMessage());

		}

	}

	public void startTrace() {
		try {
			// The trace device id is config property 10001, an underscore, then the device id; if
			// the property lookup fails, the transaction is not started.
			TraceController.getInstance().setDeviceId(getConfigProperty(10001) + "_" + getDeviceID());
			TraceController.getInstance().startTransactionResult(log.getApplicationId());
		} catch (ODPException e) {
			log.e(null, "Failed to start trace since failed to determine device id", e);
		}
		// The step counter is set to 1 even when starting the transaction failed.
		SDMLogger.e2eStep = 1;
	}

	public void stopTrace() {
		TraceController.getInstance().stopTransactionResult();
		// Resets the step counter that startTrace set to 1.
		SDMLogger.e2eStep = 0;
	}

	public void setTraceLevel(int level) {
		// The same level goes to TraceController and to the SDMLogger passport level.
		TraceController.getInstance().setTraceFlag(level);
		SDMLogger.passportTraceLevel = level;
	}
}
