/*
 * Describes an HTTP request as a JSON array and hands it, with the body or stream, to
 * SUPServerRmiCalls, then turns the result into an ISDMResponse through SUPResponse. The array
 * holds the URL, the method name and each stored header, each as its own one-key object. Callers
 * set the method with setRequestMethod and add headers with setConnectionHeader before calling
 * makeRequest. Headers stay across calls until clearHeaders is called. When performance logging is
 * on, an end-to-end interval keyed by the correlation ID brackets the call. When business
 * transaction tracing is on, the send and receive times are attached to the response as headers.
 */
package com.sybase.mobile.lib.client;

import com.sap.mobile.lib.sdmconnectivity.ISDMRequestManager;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sap.mobile.lib.supportability.ISDMLogger;
import com.sap.performance.android.lib.PerformanceAgent;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sybase.afx.json.JsonArray;
import com.sybase.afx.json.JsonObject;
import com.sybase.mobile.lib.log.ODPLogger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class IMOConnectionFactory {
    /**
     * Static, so every constructor call replaces the logger and request manager for all instances.
     */
    private static ISDMLogger iLogger = null;
    private static ISDMRequestManager iRequestManager = null;
    private static volatile HttpUriRequest mRequest = null;
    private static volatile HttpResponse mResponse = null;
    ODPLogger log = new ODPLogger();

    private Hashtable<String, String> request_headers = new Hashtable<String, String>();
    /**
     * -1 matches no case in makeRequest, so a send throws HttpException until setRequestMethod has
     * stored a code from 1 to 4.
     */
    private int requestMethod = -1;
    private String coRelationID;
    private PerformanceAgent pa=null;
    /**
     * In seconds; only the two shorter makeRequest overloads use it.
     */
    private int default_conTimeout = 60;

    /**
     * @deprecated The second argument is not used anymore.
     */
    @Deprecated
    public IMOConnectionFactory(ISDMLogger logger, ISDMRequestManager requestManager) {
        iLogger = logger;
        iRequestManager = requestManager;
    }

    public IMOConnectionFactory(ISDMLogger logger) {
        iLogger = logger;
    }

    public void setConnectionHeader(String key, String value) {
        request_headers.put(key, value);
    }

    public void clearHeaders(){
        request_headers.clear();
    }

    @Deprecated
    public void close() throws Exception {
    }

    public ISDMResponse makeRequest(String url,
                                    byte[] data,
                                    InputStream iis,
                                    boolean useStream,
                                    String passportStr, int conTimeOut) throws Exception {
        // A new correlation ID per call tags the log lines, the performance interval and the RMI
        // and response objects of this one request.
        coRelationID=new SUPAndroidGlueUtil().generateGUID(8);
        
        ResponseObject responseObj;
        SUPServerRmiCalls mclserverRmiCalls;
        SUPResponse supResponse;
        ISDMResponse response;  
        if (log.isPerformanceLoggingEnabled()) {
            pa=PerformanceAgentImpl.getInstance();
            pa.setContext(log.getApplicationContext());
            pa.setApplicationName(log.getApplicationId());
            pa.enableMemoryTrace();
            pa.startInterval(coRelationID+"-E2E",IntervalsType.EndToEnd);
        }
        mRequest = null;
        mResponse = null;
        String requestType = null;
        JsonArray header = new JsonArray();
        
        // Codes map as 1 GET, 2 POST, 3 PUT and 4 DELETE; any other value is logged and aborts the
        // call before anything is sent.
        switch (requestMethod) {
            case 1:
                requestType = "GET";
                break;
            case 2:
                requestType = "POST";
                break;
            case 3:
                requestType = "PUT";
                break;
            case 4:
                requestType = "DELETE";
                break;
            default:
                if (iLogger != null && iLogger.canLog())
                    iLogger.e("IMOConnectionFactory", "Unknown method: " + requestMethod);
                throw new HttpException("Unknown method: " + requestMethod);
        }
        
        log.i(coRelationID,requestType,url,null,"Setting request type and url");
        Map<String,String> map = new HashMap<String,String>();
        
        log.i(coRelationID,"Started creating the json obj");
        
        // The order is fixed: URL first, then method, then headers in Hashtable iteration order.
        // For example, a POST to u with one header A: b yields
        // [{"url":u},{"request":"POST"},{"A":"b"}].
        JsonObject jo=new JsonObject();
        
        map.put("url", url);
        jo.putAll(map);
        header.add(jo);
        
        map=new HashMap<String,String>();
        jo=new JsonObject();
        map.put("request",requestType);
        jo.putAll(map);
        header.add(jo);
        
        
        
        log.i(coRelationID,"Adding headers to json");
        Iterator it = request_headers.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String,String> entry = (Map.Entry<String, String>) it.next();
            map=new HashMap<String,String>();
            jo=new JsonObject();
            map.put(entry.getKey(), entry.getValue());
            jo.putAll(map);
            header.add(jo);
        }
        it = null;
        
        log.i(coRelationID,"Json is created");
        
        mclserverRmiCalls = new SUPServerRmiCalls(coRelationID);
        supResponse = new SUPResponse(coRelationID);

        log.i(coRelationID,"Calling makeRequest and prepareResponse");
        // The measured time covers only the RMI call, not prepareResponse.
        long firstByteSent=System.currentTimeMillis();
        responseObj = mclserverRmiCalls.makeRequest(header.toString(), data, iis,useStream, passportStr, conTimeOut);
        long lastByteReceived=System.currentTimeMillis();
        
        response = supResponse.prepareResponse(responseObj);

        log.i(coRelationID,"Got Response in "+(lastByteReceived-firstByteSent));
        if (BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted()) {
            // IMOConnectionHandler.performRequest reads these two headers back under the same
            // tracing check and removes them.
            response.addHeader("BTXW_firstByteSent", new Long(firstByteSent).toString());
            response.addHeader("BTXW_lastByteReceived", new Long(lastByteReceived).toString());
        }
        
        if (log.isPerformanceLoggingEnabled()) {
            pa.stopInterval(coRelationID+"-E2E");
        
            log.p(coRelationID, "E2E-Headers:"+pa.getInterval(coRelationID+"-E2E").getIntervalDescriptionAsString());
            log.p(coRelationID, "E2E-Readings:"+pa.getInterval(coRelationID+"-E2E").getIntervalDataAsString());
        }
    
        return response;
      
    }    
    /**
     * Uses 60 seconds, no input stream, no streaming and no passport.
     */
    public ISDMResponse makeRequest(String url, byte[] data)throws Exception{ 
        return makeRequest(url, data, null, false, null, default_conTimeout);
    }
    
    public ISDMResponse makeRequest(String url, byte[] data, boolean useStream)throws Exception{ 
        return makeRequest(url, data, null, useStream, null, default_conTimeout);
    } 
    /**
     * The value is not checked here; an invalid code fails only when makeRequest runs.
     */
    public void setRequestMethod(int method) {
        // Set the Request Method
        log.d(coRelationID, "The Request method is:" + method);
            requestMethod = method;
    }
}
