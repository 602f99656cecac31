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

	ODPLogger log = new ODPLogger();
	private Hashtable<String, String> request_headers = new Hashtable<String, String>();
	private int requestMethod = -1;
	/**
	 * These are static, so each new factory replaces the logger and request manager for every
	 * instance.
	 */
	private static ISDMRequestManager iRequestManager = null;
	private static ISDMLogger iLogger = null;
	private static volatile HttpUriRequest mRequest = null;
	private static volatile HttpResponse mResponse = null;
	private String coRelationID;
	private Object pa = null;

	private int default_conTimeout = 60;

	public IMOConnectionFactory(ISDMLogger logger,
			ISDMRequestManager requestManager) {
		iLogger = logger;
		iRequestManager = requestManager;
	}

	public void setConnectionHeader(String name, String val) {
		request_headers.put(name, val);
	}

	public void clearHeaders() {
		request_headers.clear();
	}

	public void close() throws Exception {
	}

	public ISDMResponse makeRequest(String url, byte[] data, InputStream iStream, boolean isStreamEnabled, String pac,
			int conTimeOut) throws Exception {

		// A fresh 8-character id per call keys the log lines and names the performance interval
		// "<id>-E2E".
		coRelationID = new SUPAndroidGlueUtil().generateGUID(8);
		if (log.isPerformanceLoggingEnabled()) {
			pa = PerformanceAgentImpl.getInstance();
			((PerformanceAgent) pa).setContext(log.getApplicationContext());
			((PerformanceAgent) pa).setApplicationName(log.getApplicationId());
			((PerformanceAgent) pa).enableMemoryTrace();
			((PerformanceAgent) pa).startInterval(coRelationID + "-E2E",
					IntervalsType.EndToEnd);
		}
		mRequest = null;
		mResponse = null;
		String requestType = null;
		JsonArray header = new JsonArray();
		// setRequestMethod must have been called with 1–4 beforehand; the initial -1 or any other
		// value logs an error and throws HttpException.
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
			if (iLogger != null
					&& iLogger.canLog()) {
				iLogger.e("IMOConnectionFactory",
						"Unknown method: " + requestMethod);
			}
			throw (new HttpException("Unknown method: " + requestMethod));
		}
		log.i(coRelationID, requestType, url, null,
				"Setting request type and url");
		Map<String, String> map = new HashMap<String, String>();
		log.i(coRelationID, "Started creating the json obj");
		JsonObject jo = new JsonObject();
		map = new HashMap<String, String>();
		jo = new JsonObject();
		map.put("url", url);
		jo.putAll(map);
		header.add(jo);
		map = new HashMap<String, String>();
		jo = new JsonObject();
		map.put("request", requestType);
		jo.putAll(map);
		header.add(jo);
		log.i(coRelationID, "Adding headers to json");
		for (Iterator<Map.Entry<String, String>> it = request_headers
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			map = new HashMap<String, String>();
			jo = new JsonObject();
			map.put(entry.getKey(), entry.getValue());
			jo.putAll(map);
			header.add(jo);
		}
		log.i(coRelationID, "Json is created");
		SUPServerRmiCalls mclserverRmiCalls = new SUPServerRmiCalls(
				coRelationID);
		SUPResponse supResponse = new SUPResponse(coRelationID);
		log.i(coRelationID, "Calling makeRequest and prepareResponse");
		long firstByteSent = System.currentTimeMillis();
		ResponseObject responseObj = mclserverRmiCalls.makeRequest(
				header.toString(), data, iStream, isStreamEnabled, pac, conTimeOut);
		long lastByteReceived = System.currentTimeMillis();
		ISDMResponse response = supResponse.prepareResponse(responseObj);
		log.i(coRelationID, "Got Response in "
				+ (lastByteReceived - firstByteSent));
		// The handler reads these two headers for its trace timestamps and then removes them.
		if (BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted()) {
			response.addHeader("BTXW_firstByteSent",
					Long.valueOf(firstByteSent).toString());
			response.addHeader("BTXW_lastByteReceived",
					Long.valueOf(lastByteReceived).toString());
		}
		// pa is assigned only inside the matching check at the start of this call.
		if (log.isPerformanceLoggingEnabled()) {
			((PerformanceAgent) pa).stopInterval(coRelationID + "-E2E");
			log.p(coRelationID,
					"E2E-Headers:"
							+ ((PerformanceAgent) pa).getInterval(
									coRelationID + "-E2E")
									.getIntervalDescriptionAsString());
			log.p(coRelationID,
					"E2E-Readings:"
							+ ((PerformanceAgent) pa).getInterval(
									coRelationID + "-E2E")
									.getIntervalDataAsString());

		}
		return response;
	}

	 public ISDMResponse makeRequest(String url, byte[] data)
	 throws Exception {
	 // The default of 60 is in the same unit the handler passes, i.e. seconds.
	 return makeRequest(url, data, null, false, null, default_conTimeout);
	 }
	
	 public ISDMResponse makeRequest(String url, byte[] data, boolean
	 isStreamEnabled)
	 throws Exception {
	 return makeRequest(url, data, null, isStreamEnabled, null,
	 default_conTimeout);
	 }

	public void setRequestMethod(int method) {
		// This logs the id of the previous request, or null before the first one.
		log.d(coRelationID, "The Request method is:" + method);
		requestMethod = method;
	}
}
