package com.sybase.mobile.lib.client;

import com.sap.mobile.lib.sdmconfiguration.ISDMPreferences;
import com.sap.mobile.lib.sdmconfiguration.SDMPreferencesException;
import com.sap.mobile.lib.sdmconnectivity.AbstractConnectionHandler;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestManager;
import com.sap.mobile.lib.sdmconnectivity.ISDMRequestStateElement;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.sdmconnectivity.SDMRequestStateElement;
import com.sap.mobile.lib.supportability.ISDMLogger;
import com.sap.mobile.lib.supportability.SDMLogger;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sap.smd.e2e.trace.bustrans.impl.Request;
import com.sap.smd.e2e.trace.bustrans.impl.Response;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;
import com.sybase.mobile.lib.log.ODPLogger;

import java.util.Map;
import java.util.Timer;

import org.apache.http.util.EntityUtils;

final class IMOConnectionHandler extends AbstractConnectionHandler {

	ODPLogger log = new ODPLogger();
	public static final int HOST = 1;
	public static final int PATH = 2;
	public static final int SSL = 3;

	private Timer mTimer;
	private boolean mLetThreadTimeOut;

	protected boolean isStarted = false;
	protected static int instanceNr = 0;
	protected IMOConnectionFactory mConnectionFactory;
	protected boolean isStreamEnabled = false;
	protected int connTimeout;

	public IMOConnectionHandler(ISDMRequestManager requestManager,
			ISDMLogger aLogger, ISDMPreferences aPreferences) {
		super(requestManager, aLogger, aPreferences);

		// The counter is shared by all handlers and only numbers thread names.
		instanceNr++;

		mConnectionFactory = new IMOConnectionFactory (aLogger, requestManager);

		setName("IMOConnectionHandler #" + instanceNr);

		try {
			// The preference is in milliseconds and integer division gives seconds, e.g. 30000 ->
			// 30 and 500 -> 0. If reading fails, connTimeout stays 0.
			connTimeout = aPreferences.getIntPreference(
					"SDM_CONNECTIVITY_CONNECTION_TIMEOUT").intValue() / 1000;
		} catch (SDMPreferencesException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		isStarted = true;
		int timeoutCount = 0;

		// Main loop
		while (true) {
			// With 200 ms sleeps, 900 idle ticks are about 180 s. timeoutCount only grows while
			// mLetThreadTimeOut is set.
			if (mRequestManager.hasRequests() || mStop || (timeoutCount >= 900)) {
				if (mStop) {
					break;
				}

				// The thread exits on idle timeout only when timing out is allowed and the queue
				// is still empty; otherwise the counter restarts.
				if (mLetThreadTimeOut && timeoutCount >= 900
						&& !mRequestManager.hasRequests()) {
					break;
				} else
					timeoutCount = 0;

				// process stuff in vector's (request queue)
				while (mRequestManager.hasRequests()) {
					if (mStop) {
						stop();
						return;
					}

					if (mTimer != null) {
						mTimer.cancel();
						mTimer = null;
					}
					processRequestsFromQueue();
				}
			} else {
				// when thread not stopped or no request available - thread
				// sleeps for 0.2s
				try {
					sleep(200);
					if (mLetThreadTimeOut) {
						timeoutCount++;
					}
				} catch (InterruptedException ex) {
					String exMsg = ex.getMessage();
					String msg = "socket connection thread InterruptedException "
							+ ((exMsg == null) ? "" : exMsg);
					// Write log file
					if (mLogger != null && mLogger.canLog()) {
						mLogger.e(getName(), msg);
					}
				}
			}
		}
	}

	/**
	 * Returns 64001 when there is no request, listener or URL, 2561 after a 401, and 64000
	 * otherwise.
	 */
	public synchronized int makeHttpRequest() {

		// if HttpRequest was not set
		if (mRequest == null) {
			return 64001;
		}

		// If no listener was set, then you can't receive events
		if (mRequest.getListener() == null) {
			return 64001;
		}

		// Get stream state
		isStreamEnabled = mRequest.isStreamEnabled();
		finishCurrentRequest = false;
		int status = 0;

		// Build complete request URL
		String requestUrl = mRequest.getRequestUrl();
		if (requestUrl == null) {
			return 64001;
		}

		requestUrl = addBackendLanguageToUrl(requestUrl);

		requestUrl = processUrl(requestUrl);

		if (mLogger != null && mLogger.canLog()) {
			mLogger.d(getName(), "Request URL:" + requestUrl);
		}

		ISDMRequestStateElement sDMRequestStateElement = null;

		// The loop body runs at most once because nrOfTries must stay below 1;
		// finishCurrentRequest was reset just above, so it does not skip that single pass.
		for (int nrOfTries = 0; ((!finishCurrentRequest) && (nrOfTries < 1)); nrOfTries++) {
			// replace protocol to https if it is HTTPS, otherwise requestUrl
			// remains unchanged
			if (requestUrl.startsWith("HTTPS"))
				requestUrl = "https"
						+ requestUrl.substring(5, requestUrl.length());
			sDMRequestStateElement = performRequest(requestUrl, isStreamEnabled,connTimeout);
			status = sDMRequestStateElement.getHttpStatusCode();

			if (mLogger != null && mLogger.canLog()) {
				mLogger.d(getName(), "Request status:" + status);
			}

			// Error code -1 (none) and 4 (the 401 case) do not notify the listener here; 401 is
			// reported once after the loop instead.
			if ((sDMRequestStateElement.getErrorCode() != -1)
					&& (sDMRequestStateElement.getErrorCode() != 4)) {
				mRequest.getListener().onError(mRequest,
						(ISDMResponse) sDMRequestStateElement.getHttpResponse(),
						sDMRequestStateElement);
			}

			if (containsCode(status, codeArray)) {
			}
		}

		// On 401 the request manager is terminated before the listener hears of it, and 2561 is
		// returned instead of 64000.
		if (status == 401) {
			mRequestManager.terminate();
			mRequest.getListener().onError(mRequest,
					(ISDMResponse) sDMRequestStateElement.getHttpResponse(),
					sDMRequestStateElement);
			return 2561;
		}

		return 64000;
	}

	private boolean containsCode(int code, int[] codeArray) {
		boolean result = false;
		for (int i = 0; i < codeArray.length; i++) {
			if (code == codeArray[i])
				return true;
		}
		return result;
	}

	private synchronized ISDMRequestStateElement performRequest(String path,
			boolean isStreamEnabled ,int conTimeout) {
		if (!isStarted) {
			return new SDMRequestStateElement();
		}

		// Headers from the previous request are dropped first. Later puts with the same name
		// replace earlier ones, so headers from mRequest override the defaults set below.
		mConnectionFactory.clearHeaders();

		// Build whole request string
		// Start with adding path and query
		int status = -1;
		ISDMResponse response = null;

		// A relative path gets protocol and host from the configured base URL. https is chosen by
		// a case-insensitive match on its first five characters.
		if (path.startsWith("/")) {
			String str = mRequestManager.getConnectivityParameters()
					.getBaseUrl();

			if (str == null) {
				// No base URL configured
				return new SDMRequestStateElement(5);
			}
			String protocol = "http://";
			if (str.regionMatches(true, 0, "https", 0, 5)) {
				protocol = "https://";
			}

			str = this.getHost(str);

			path = protocol + str + path;

		}

		try {
			// Configure the request parameters

			mConnectionFactory.setRequestMethod(mRequest.getRequestMethod());

		} catch (Exception e) {
			return new SDMRequestStateElement(
					1,
					e);
		}
		mConnectionFactory.setConnectionHeader("X-Requested-With",
				"XMLHttpRequest");

		String appId = "";
		try {
			appId = mPreferences.getStringPreference("SAP_APPLICATIONID_HEADER_VALUE");
		} catch (SDMPreferencesException e1) {
			// Log error
			log.e(null, "Failed to get SAP_APPLICATIONID_HEADER_VALUE", e1);
		}

		mConnectionFactory
				.setConnectionHeader("X-SAP-applicationId",
						log.getApplicationId());
		mConnectionFactory.setConnectionHeader(
				"X-SAP-deviceId", getIMEI());
		Map<String, String> headers = mRequest.getHeaders();

		if (headers != null) {
			for (String key : headers.keySet()) {
				mConnectionFactory.setConnectionHeader(key,
						headers.get(key));
			}
		}

		try {
			String authHeaderValue = getBasicAuthHeader();
			ODPClientConnection.getInstance().setsUpa(authHeaderValue);

			// terminate() may have run while headers were being built, so the flag is checked
			// again before the blocking call.
			if (!isStarted) {
				return new SDMRequestStateElement();
			}

			log.d(null, "Entering Glue");
			long startRequestTime = System.currentTimeMillis();
			response = mConnectionFactory.makeRequest(path,
					mRequest.getData(),mRequest.getDataStream(),
					isStreamEnabled,mRequest.getPassport(),conTimeout);
			long stopRequestTime = System.currentTimeMillis();
			if (BusTransXmlWriter.getInstance()
					.isBusinessTransactionTracingStarted()) {

				Response iResponse = new Response();

				Request iRequest = (Request) mRequest.getE2eRequest();

				TraceController.getInstance().createStep(iRequest);
				SDMLogger.e2eStep++;
				long requestSize = 0, responseSize = 0;
				String requestContent = "";
				String responseContent = "";

				String reqMethod = "GET";
				int method = mRequest.getRequestMethod();
				switch (method) {
				case 1:
					reqMethod = "GET";
					break;
				case 2:
					reqMethod = "POST";
					break;
				case 3:
					reqMethod = "PUT";
					break;
				case 4:
					reqMethod = "DELETE";
					break;
				default:
					reqMethod = "GET";

				}

				// Content Data

				requestContent = reqMethod + " " + mRequest.getRequestUrl()
						+ " HTTP/1.1";

				iRequest.setContent(requestContent);
				iRequest.setHeaders(mRequest.getHeaders());

				if (mRequest.getData() != null) {
					// This counts characters of the data decoded with the default charset, not raw
					// bytes.
					requestSize = new String(mRequest.getData()).length();
				}

				iRequest.setSentBytes(requestSize);

				int statusE2e = response.getStatusLine().getStatusCode();

				iResponse.setResponseCode(statusE2e);

				// Timestamps recorded by the connection factory
				startRequestTime = new Long (response.getFirstHeader(
						"BTXW_firstByteSent").getValue());
				stopRequestTime = new Long (response.getFirstHeader(
						"BTXW_lastByteReceived").getValue());

				response.removeHeaders("BTXW_firstByteSent");
				response.removeHeaders("BTXW_lastByteReceived");

				iResponse.setHeaders(response.getHeadersMap());

				// If reading the body fails, responseContent stays empty and responseSize keeps
				// whatever was measured.
				try {
					responseSize = EntityUtils.toString(response.getEntity())
							.length();

					responseContent = EntityUtils.toString(response.getEntity());
				} catch (Exception ex) {
					log.i(null,
							"Response has no body, setting the same in BTX");
				}

				iResponse.setContent(responseContent);

				iResponse.setReceivedBytes(responseSize);
				log.i(null, "The times are startRequesttimestr "
						+ startRequestTime + " stopRequestTimestr"
						+ stopRequestTime);
				// add all transaction data
				try {
					TraceController.getInstance().addTransactionId(iRequest,
							mRequest.getTransId());
					TraceController.getInstance().addMessage(iRequest,
							iResponse, startRequestTime, stopRequestTime);
				} catch (Exception e) {
					log.e(null, "Exception ", e);
				}
				log.i(null, "Time added to BTX msg");
			}

			log.d(null, "Exit from Glue");

			status = response.getStatusLine().getStatusCode();

			if (!isStarted) {
				return new SDMRequestStateElement();
			}

			if (finishCurrentRequest) {
				return new SDMRequestStateElement();
			}

			if (finishCurrentRequest) {
				return new SDMRequestStateElement();
			}

			ISDMRequestStateElement rse = new SDMRequestStateElement();
			// Status mapping: 200/201/204 means success callback; 0, 307 and anything above 401
			// give error 1; 401 gives 4; 400 gives 6. Other codes, e.g. 202 or 302, keep a default
			// element with only the response attached.
			if (status == 200
					|| status == 201
					|| status == 204) {
				mRequestManager.sendOnSuccess(mRequest.getListener(), mRequest,
						response);
				rse.setHttpStatusCode(status);
				// Returns early only while no error code is set; otherwise execution falls through
				// and the response is attached below.
				if (rse.getErrorCode() == -1)
					return rse;

			} else if (status == 0) {
				rse = new SDMRequestStateElement(
						1,
						status);
			}else if (status == 401) {
				rse = new SDMRequestStateElement(
						4,
						status, null);
			}
			else if (status == 307) {
				rse = new SDMRequestStateElement(
						1,
						status, null);
			} else if (status > 401) {
				rse = new SDMRequestStateElement(
						1,
						status, null);
			} else if (status == 400) {// Bad Request
				rse = new SDMRequestStateElement(
						6,
						status, null);
			}

			if (response != null)
				rse.setHttpResponse(response);
			return rse;
		} catch (Exception ex) {
			// A request cancelled through finishCurrentRequest() yields an empty element instead
			// of an error.
			if (finishCurrentRequest) {
				return new SDMRequestStateElement();
			}

			int httpStatus = -1;
			if (response != null)
				httpStatus = response.getStatusLine().getStatusCode();

			ISDMRequestStateElement rse = new SDMRequestStateElement(
					3, httpStatus, ex);
			if (response != null)
				rse.setHttpResponse(response);

			return rse;
		}

	}

	public void terminate() {
		log.d(null, "SocketConnectionHandler is terminating.");

		// mStop makes run() leave its loops; clearing isStarted makes any performRequest in
		// progress return an empty element at its next check.
		mStop = true;
		isStarted = false;

		try {
			mConnectionFactory.close();
		} catch (Exception e) {
			log.e(
							null,
					"Error closing ConnectionFactory!", e);
		}

	}

	public void setLetThreadTimeOut(boolean value) {
		mLetThreadTimeOut = value;
	}

	private boolean finishCurrentRequest = false;

	public void finishCurrentRequest() {
		finishCurrentRequest = true;
	}

	public boolean wasCancelled() {
		return finishCurrentRequest;
	}

}
