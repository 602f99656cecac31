/*
 * A worker thread drains the request manager's queue. run polls every 200 ms while idle and calls
 * the inherited processRequestsFromQueue while requests are queued. makeHttpRequest checks the
 * current mRequest, normalizes its URL and calls performRequest once. performRequest loads method
 * and headers into an IMOConnectionFactory, sends through it, optionally records a
 * business-transaction trace step, and maps the HTTP status to an SDMRequestStateElement,
 * reporting success to the listener. terminate, finishCurrentRequest and setLetThreadTimeOut set
 * flags that the loop and performRequest read to stop the thread, drop the current result or let
 * an idle thread exit.
 */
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.EntityUtils;

final class IMOConnectionHandler extends AbstractConnectionHandler {
    public static final int HOST = 1;
    public static final int PATH = 2;
    public static final int SSL = 3;

    /**
     * Shared by all instances, so each thread gets a distinct number in its name.
     */
    protected static AtomicInteger instanceNr = new AtomicInteger(0);
    protected boolean isStarted = false;

    protected IMOConnectionFactory mConnectionFactory;
    protected boolean isStreamEnabled = false;
    /**
     * In seconds: the preference is divided by 1000, so 30000 becomes 30. If reading it fails, the
     * field stays 0.
     */
    protected int connTimeout;

    ODPLogger log = new ODPLogger();

    private Timer mTimer;
    private boolean mLetThreadTimeOut;
    private boolean finishCurrentRequest = false;

    public IMOConnectionHandler(ISDMRequestManager requestManager, ISDMLogger aLogger,
                                ISDMPreferences aPreferences) {
        super(requestManager, aLogger, aPreferences);
        int threadNo = instanceNr.incrementAndGet();
        setName("IMOConnectionHandler #" + threadNo);
        //Create the Connection Factory so that it can used in further pointers
        mConnectionFactory = new IMOConnectionFactory(aLogger, requestManager);
        try {
            connTimeout = aPreferences.getIntPreference(
                    "SDM_CONNECTIVITY_CONNECTION_TIMEOUT").intValue() / 1000;
        } catch (SDMPreferencesException e) {
            log.w(null , "Failed to set connection timeout from preferences.", e);
        }
    }

    public void run() {
        isStarted = true;
		int timeoutCount = 0;
        
        while (true) {
            //Wait for request
            if (!mRequestManager.hasRequests() && !mStop
            		&& timeoutCount < 900) {
                try {
                    sleep(200L);
                    if (mLetThreadTimeOut) {
                    	timeoutCount++;
                    }
                } catch (final InterruptedException ex) {
                	String exMsg = ex.getMessage();
                	String msg = "socket connection thread InterruptedException " + (exMsg == null ? "" : exMsg); 
                	if (mLogger != null && mLogger.canLog()) {
                		mLogger.e(getName(), msg);
                	}
                }
                continue;
            }
            //If mStop = true, this thread will be terminated
            //Or if mStop = false, then execute the request 
            if (mStop) {
                return;
            }
			
            // An idle thread exits only if timeout counting is on, the limit is reached and the
            // queue is still empty.
            if (mLetThreadTimeOut && 
            		(timeoutCount >= 900) 
            		&& !mRequestManager.hasRequests()) {
        		return;
            }
			
            // The count restarts after each batch, so the idle timeout runs from the last time the
            // queue held work.
            timeoutCount = 0;
			
			while (mRequestManager.hasRequests()) {
				if (mStop) {
					return;
				}
				// Any pending timer is cancelled and cleared before each queued request is
				// processed.
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
	            processRequestsFromQueue();
			}
        }
    }

    /**
     * Returns 64001 when there is no request, listener or URL. Returns 2561 after a 401, once the
     * request manager has been terminated. Returns 64000 otherwise, including after other errors
     * already sent to the listener.
     */
    public synchronized int makeHttpRequest() {
        if (mRequest == null) {
            return 64001;
        }
        if (mRequest.getListener() == null) {
            return 64001;
        }
        isStreamEnabled= mRequest.isStreamEnabled();
        finishCurrentRequest = false;
        int status = 0;
        ISDMRequestStateElement requestStateElm = null;    
        
        // 1.0 Check connection parameters
        String requestUrl = mRequest.getRequestUrl();

		if (requestUrl == null) {
			return 64001;
		}
        // The backend language is added before processUrl runs, so processUrl sees the extended
        // URL.
        requestUrl = addBackendLanguageToUrl(requestUrl);
        requestUrl = processUrl(requestUrl);
        if (mLogger != null && mLogger.canLog()) {
            mLogger.d(getName(), "Request URL:" + requestUrl);
        }
       
		// 2.0 Perform the request
        int retryCount = 0;
        // retryCount is 0 and finishCurrentRequest was just reset, so this block always runs
        // exactly once.
        if (!finishCurrentRequest && retryCount < 1) {
            if (requestUrl.startsWith("HTTPS")) {
                requestUrl = "https" + requestUrl.substring(5, requestUrl.length());
            }
            requestStateElm = performRequest(requestUrl, isStreamEnabled, connTimeout);
            status = requestStateElm.getHttpStatusCode();
            if (mLogger != null && mLogger.canLog()) {
                mLogger.d(getName(), "Request status:" + status);
            }

            // Error code -1 means no error. Code 4 (a 401) is skipped here because the 401 branch
            // below reports it after terminating the manager.
            if (requestStateElm.getErrorCode() != -1 && requestStateElm.getErrorCode() != 4) {
                mRequest.getListener().onError(mRequest, (ISDMResponse) requestStateElm.getHttpResponse(), requestStateElm);
            }
            retryCount++;
            containsCode(status, codeArray);
        }

        if (status == 401) {
            mRequestManager.terminate();
            mRequest.getListener().onError(mRequest, (ISDMResponse) requestStateElm.getHttpResponse(), requestStateElm);
            return 2561;
        }
        return 64000;
    }

    /*
     * checks whether the given code is present in the given code array
     */
    private boolean containsCode(int code, int[] codeArray) {
        boolean result = false;
        for (int i = 0; i < codeArray.length; i++) {
            if (code == codeArray[i]) {
                return true;
            }
        }
        return result;
    }

    private synchronized ISDMRequestStateElement performRequest(String path,
                                                                boolean isStreamEnabled, int conTimeout) {
        // Returns an empty state element when the thread is not started or terminate has run,
        // without sending anything.
        if (!isStarted) {
            return new SDMRequestStateElement();
        }

        // The factory keeps headers between calls, so they are cleared before each request is
        // built.
        mConnectionFactory.clearHeaders();
        ISDMResponse response = null;

        //sending request
        if (path.startsWith("/")) {
            String str = mRequestManager.getConnectivityParameters().getBaseUrl();
            if (str == null) {
                return new SDMRequestStateElement(5);
            }
            String protocol = "http://";
            if (str.regionMatches(true, 0, "https", 0, 5)) {
                protocol = "https://";
            }
            str = getHost(str);
            path = protocol + str + path;
        }

        try {
            mConnectionFactory.setRequestMethod(mRequest.getRequestMethod());
        } catch (Exception e) {
            return new SDMRequestStateElement(1, e);
        }

        // The fixed headers go in first, so a request header with the same key replaces them.
        mConnectionFactory.setConnectionHeader("X-Requested-With", "XMLHttpRequest");
        // The preference, when set, replaces the logger's application id.
        String appId = log.getApplicationId();
        // If the preference lookup throws, the logger's application id set above is kept.
        try {
            appId = mPreferences
                    .getStringPreference("SAP_APPLICATIONID_HEADER_VALUE");
        } catch (SDMPreferencesException e) {
            log.e(null, "Failed to get SAP_APPLICATIONID_HEADER_VALUE", e);
        }
        mConnectionFactory.setConnectionHeader("X-SAP-applicationId",
                appId);
        mConnectionFactory.setConnectionHeader("X-SAP-deviceId",
                getIMEI());
       
        Map<String, String> headers = mRequest.getHeaders();
        if (headers != null) {
        	for (String key : headers.keySet()) {
        		mConnectionFactory.setConnectionHeader(key, headers.get(key));
        	}
        }

        try {
        	final String authHeaderValue = getBasicAuthHeader();
        	// The Basic authorization value is stored in the ODPClientConnection singleton before
        	// the send.
        	ODPClientConnection.getInstance().setsUpa(authHeaderValue);
            // Checked again because terminate may have run while headers were being built.
            if (!isStarted) {
                return new SDMRequestStateElement();
            }
            
            log.d(null, "Entering Glue");
            long startRequestTime = System.currentTimeMillis();
            //Sending request to make connection
            response = mConnectionFactory.makeRequest(path, mRequest.getData(),
                    mRequest.getDataStream(), isStreamEnabled, mRequest.getPassport(),conTimeout);
            long stopRequestTime = System.currentTimeMillis();
            // When business transaction tracing is on, a trace step is built from the request and
            // response and added to the TraceController.
            if (BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted()){
                Response iResponse = new Response();
                Request iRequest = (Request) mRequest.getE2eRequest();
                TraceController.getInstance().createStep(iRequest);
                SDMLogger.e2eStep++;
                long requestSize = 0;
                long responseSize = 0;
                String responseContent = "";
                String reqMethod = "GET";
                switch (mRequest.getRequestMethod()) {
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
                iRequest.setContent(reqMethod +
                        " " + mRequest.getRequestUrl()
                         + " HTTP/1.1");
                iRequest.setHeaders(mRequest.getHeaders());
                if(mRequest.getData() !=null){
                    // The size counts the characters of the body decoded with the platform
                    // charset, not its raw bytes.
                    requestSize = new String(mRequest.getData()).length();
                }            
                iRequest.setSentBytes(requestSize);
                int statusE2e = response.getStatusLine().getStatusCode();
               
                iResponse.setResponseCode(statusE2e);
                // The times recorded by the factory replace the ones measured here. The headers
                // are then removed, so the listener never sees them.
                startRequestTime=new Long(response.getFirstHeader("BTXW_firstByteSent").getValue());
                stopRequestTime=new Long(response.getFirstHeader("BTXW_lastByteReceived").getValue());
                response.removeHeaders("BTXW_firstByteSent");
                response.removeHeaders("BTXW_lastByteReceived");
                iResponse.setHeaders(response.getHeadersMap());
                try{
                    responseContent = EntityUtils.toString(response.getEntity());
                    responseSize = responseContent.length();
                }catch (Exception ex) {
                    // Any failure reading the body leaves the traced content empty and its size 0.
                    log.i(null, "Response has no body, setting the same in BTX");
                }
                iResponse.setContent(responseContent);
                iResponse.setReceivedBytes(responseSize);
                log.i(null, "The times are "+"startRequesttimestr "+ startRequestTime+ " stopRequestTimestr"+ stopRequestTime);
                try{
                    TraceController.getInstance().addTransactionId(iRequest, mRequest.getTransId());
                    TraceController.getInstance().addMessage(iRequest, iResponse, startRequestTime, stopRequestTime);
                }catch(Exception e){
                    log.e(null, "Exception ",e );
                }
                
                log.i(null, "Time added to BTX msg");
               
            }
            log.d(null, "Exit from Glue");
            int status = response.getStatusLine().getStatusCode();
                  
        //if stop thread has been requested return empty status
            if (!isStarted) {
                return new SDMRequestStateElement();
            }
        //if request cancelation has been initiated return empty status
            if (finishCurrentRequest) {
                return new SDMRequestStateElement();
            }

        // sendOnSuccess to the request listener, or build the error state.
            ISDMRequestStateElement rse = new SDMRequestStateElement();
            // Only 200, 201 and 204 count as success. These are passed to the listener through
            // sendOnSuccess before the status is recorded.
            if (status == 200
                    || status == 201
                    || status == 204) {
                mRequestManager.sendOnSuccess(mRequest.getListener(), mRequest, response);
                rse.setHttpStatusCode(status);
                if (rse.getErrorCode() == -1) {
                    return rse;
                }
            }
            else {
                // Mapping: 401 gives 4, 400 gives 6, and every other status, such as 0, 302 or 307,
                // gives 1.
                int errorCode;
                if (status == 0) {
                	errorCode = 1;
                	rse = new SDMRequestStateElement(errorCode, status);
                }
                else if (status == 401) {
                    errorCode = 4;
                    rse = new SDMRequestStateElement(errorCode, status, null);
                }
                else if (status == 307) {
                    errorCode = 1;
                    rse = new SDMRequestStateElement(errorCode, status, null);
                }
                else if (status > 401) {
                    errorCode = 1;
                    rse = new SDMRequestStateElement(errorCode, status, null);
                } else if (status == 400) {
                    errorCode = 6;
                    rse = new SDMRequestStateElement(errorCode, status, null);
                } else {
                    errorCode = 1;
                    rse = new SDMRequestStateElement(errorCode, status, null);
                }
            }
            // The response is attached even on error, so onError in makeHttpRequest can pass it to
            // the listener.
            if (response != null) {
                rse.setHttpResponse(response);
            }
            return rse;
        }
        catch (Exception ex) {

            // A cancelled request swallows the exception. Otherwise it becomes error code 3,
            // carrying the status if a response exists and -1 if not.
            if (finishCurrentRequest) {
                return new SDMRequestStateElement();
            }
            final int httpStatus;
            if (response != null)
            	httpStatus = response.getStatusLine().getStatusCode();
            else
            	httpStatus = -1;
        	
            final ISDMRequestStateElement rse =
                new SDMRequestStateElement(3, httpStatus, ex);
            if (response != null) {
                rse.setHttpResponse(response);
            }
            return rse;
        }
    }

    /**
     * Sets mStop, which run checks before and between requests, and clears isStarted, which makes
     * performRequest return an empty state element.
     */
    public void terminate() {
        log.d(null, "SocketConnectionHandler is terminating.");
        mStop = true;
        isStarted = false;
        try {
            mConnectionFactory.close();
        } catch (Exception e) {
            log.e(null, "Error closing ConnectionFactory!", e);
        }
    }

    /**
     * Turns on idle counting in run, so the thread exits after about 180 seconds with an empty
     * queue.
     */
    public void setLetThreadTimeOut(boolean value) {
        mLetThreadTimeOut = value;
    }

    public void finishCurrentRequest() {
        // The flag is reset at the start of the next makeHttpRequest. Until then performRequest
        // returns an empty state element instead of a result.
        finishCurrentRequest = true;
    }

    public boolean wasCancelled() {
        return finishCurrentRequest;
    }


}
