/*
 * Sends requests to a server-side message channel by filling a named parameter list (handler id,
 * credential, headers, body), calling execute on a fixed remote object, and reading the reply back
 * out of that same list. The private makeRequest does the parameter work and reply decoding. The
 * public makeRequest wraps it: it sets timeout, request id and an optional passport, and turns
 * messaging exceptions into a JSON error body. sendLog and sendBTX overwrite the shared sHandlerId
 * field before delegating. getCustomizationResources builds its own credential and asks the
 * MetadataContainer handler for raw bytes. Each path tries to resume the connection first if it is
 * down.
 */
package com.sybase.mobile.lib.client;

import android.util.Base64;

import com.sap.performance.android.lib.PerformanceAgent;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sybase.afx.json.JsonArray;
import com.sybase.afx.json.JsonObject;
import com.sybase.mo.MessagingClientException;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MessagingClientMoObject;
import com.sybase.mo.MoBinary;
import com.sybase.mo.MoException;
import com.sybase.mo.MoParam;
import com.sybase.mo.MoRequestOptions;
import com.sybase.mobile.lib.log.ODPLogger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Class to take care of all the rmi calls to the supbridge
 *
 *
 */
public class SUPServerRmiCalls extends MessagingClientMoObject {
	/**
	 * Method invoked on the SUP message channel
	 */
	public static String METHOD_IN_CLASS = "Execute";
	
	/**
	 * Logged as the execute target everywhere, but getCustomizationResources passes its own
	 * literal with different casing instead of this constant.
	 */
	public static String DLL_AND_CLASS_NAME = "monet:SupBridge.dll:SupMessageChannel";
	
	ODPLogger log = new ODPLogger();
	
	/**
	 * Sent as the sHandlerId parameter by makeRequest. sendLog and sendBTX overwrite it, and
	 * nothing shown sets it back, so later requests on the same instance keep the last handler.
	 */
	private String sHandlerId = "GWCRequest";
	private String sDomain = null;
	private String coRelationID = null;
	
	/**
	 * Timeout given to setClientTimeout by sendLog, sendBTX and getCustomizationResources; callers
	 * of the public makeRequest pass their own.
	 */
	private int default_client_timeout = 60;
	/**
	 * Assigned in makeRequest only when performance logging is on; the stop block reads it under
	 * the same check.
	 */
	private PerformanceAgent pa = null;
	/**
	 * Credential sent as the sUpa parameter; stays null if the constructor lookup fails.
	 */
	private String sUpa = null;
	
	/**
	 * Both lookups share one try, so if getsUpa throws, sDomain also stays null; the failure is
	 * only logged and the object is still built.
	 */
	public  SUPServerRmiCalls(String coRelationID) {
		this.coRelationID = coRelationID;
		try
		{
			sUpa = ODPClientConnection.getInstance().getsUpa();
			// config property 7 holds the domain
			sDomain = (MessagingClientLib.getInstance().getConfigProperty(7)).toString();
			log.d(coRelationID,"Got sUpa and sDomain:" + sDomain);
		}
		catch (Exception e) {
			log.e(coRelationID, "Exception occured during getting sUpa and sDomain",e);
		}
	}

	// Error codes
	private static final int DM_RET_MMS_AUTHENTICATION_FAILED			            = 100;
	private static final int DM_RET_MMS_COULD_NOT_REACH_SERVER			            = 101;
	private static final int DM_RET_TEMPLATE_NOT_FOUND				                = 102;
	private static final int DM_RET_AUTO_REGISTRATION_NOT_ENABLED		            = 103;
	private static final int DM_RET_DEVICE_REGISTERED_WITH_DIFFERENT_USER	        = 105;	
	private static final int DM_RET_REGISTRATION_NOT_FOUND				            = 104;
	private static final int DM_RET_INVALID_ARGS					                = 106;
	private static final int DM_RET_DB_EXCEPTION					                = 107;
	
	
	/*
	 * Internal implementation of MakeRequest which is wrapped by the public
	 * MakeRequest.
	 */
	private ResponseObject makeRequest(MoRequestOptions requestOptions, String sHeader, byte[] sContent, InputStream iStream, boolean isStreamEnabled)
			throws MoException,MessagingClientException {
		String sResponse = "";
		MoParam param = null;
		MoBinary returnData;
		ResponseObject ro = null;
		
		// Parameters persist on this object between calls, so they are cleared first to keep a
		// previous request's values out of this one.
		clearParams();
		try {
			// A null body becomes an empty byte array so baData always carries a value.
			if(sContent == null) {
				sContent = "".getBytes("UTF-8");
				log.i(coRelationID, "Content is empty");
			}
			
		} catch (UnsupportedEncodingException ex) {
		   log.e(coRelationID, "During converting empty string to byteArray", ex);
		}
		log.i(coRelationID, "Creating Params");

		// Names matter: after execute the reply is looked up by name ("baData" or "baDataStream"),
		// so renaming a body parameter breaks response parsing.
		createParam(
				"sHandlerId",
				0,
				false, 
				sHandlerId);
		
		createParam(
				"sUpa",
				0,
				false, 
				sUpa);
		
		// A null sHeader throws here and is only logged, so the request goes out without
		// baHeaders.
		try {
		createParam(
				"baHeaders",
				6,
				false, 
				sHeader.getBytes("UTF-8"));
		} catch (Exception ex) {
			log.e(coRelationID, "During converting sHeader to byteArray", ex);
		}
		// When a stream is given it replaces sContent entirely; sContent is then not sent.
		if(iStream != null) {
			MoBinary oBinary = new MoBinary(iStream);
			createParam(
					"baDataStream",
					25,
					true, 
					oBinary);
		} else {		
		createParam(
				"baData",
				6,
				true, 
				sContent);
		}
		// The command set here is checked again after execute; if it no longer reads 101, no
		// branch runs and null is returned.
		requestOptions.setNoAuthRequest(false);
		requestOptions.setCommand(101);

		// Reconnect failures are only logged; execute is still attempted and its exceptions reach
		// the caller.
		try {
			if(!ODPClientConnection.getInstance().isConnected()) {
				log.i(coRelationID, "Client is not connected, reconnecting...");
				ODPClientConnection.getInstance().resumeConnection();
			}
		} catch (Exception ex) {
			log.e(coRelationID, "Error occured while reconnecting the client", ex);
		}
		log.p(coRelationID, "Calling execute on " + DLL_AND_CLASS_NAME + " " + METHOD_IN_CLASS);
		// The interval is keyed by the correlation id plus "-RR", e.g. "req42-RR", and the same
		// key is used to stop and read it.
		if(log.isPerformanceLoggingEnabled()) {
			Thread.currentThread().setName(coRelationID);
			pa = PerformanceAgentImpl.getInstance();
			pa.startInterval(coRelationID + "-RR",IntervalsType.HttpRequest);
		}
		
		// The reply is read from the same parameter list after this call returns.
		execute(requestOptions,DLL_AND_CLASS_NAME, METHOD_IN_CLASS);
		
		if(log.isPerformanceLoggingEnabled()) {
			pa.stopInterval(coRelationID + "-RR");
			log.p(coRelationID, "RR-Headers:" + pa.getInterval(coRelationID + "-RR").getIntervalDescriptionAsString());
			log.p(coRelationID, "RR-Readings:" + pa.getInterval(coRelationID + "-RR").getIntervalDataAsString());
		}
		
		
		log.p(coRelationID, "execute on " + DLL_AND_CLASS_NAME + " " + METHOD_IN_CLASS + " Returned");
	
		if(requestOptions.getCommand() == 101) {
			// For a stream request the whole reply is decoded as UTF-8 and isStreamEnabled is
			// ignored.
			if(iStream != null) {
				param = m_oParamList.getParamByName("baDataStream");
				returnData = param.getBinary();
				try{
					sResponse = new String(returnData.getBytes(), "UTF-8");
				}catch(UnsupportedEncodingException ex){
					log.e(coRelationID, "Failed to construct response", ex);
				}
				ro = new ResponseObject(returnData, sResponse, false);
			} else {
				param = m_oParamList.getParamByName("baData");
				// Only data types 6 and 23 produce a result; the 23 branch calls materialize
				// before getBytes. With isStreamEnabled the binary is passed through with an empty
				// string and the flag true.
				if(param.getDataType() == 6)
				{
					returnData = param.getBinary();
					if(isStreamEnabled) {
						ro = new ResponseObject(returnData, "", true);
					} else {
						try{
							sResponse = new String(returnData.getBytes(), "UTF-8");
							ro = new ResponseObject(returnData, sResponse, false);
						}catch(UnsupportedEncodingException ex){
							log.e(coRelationID, "Failed to construct response", ex);
						}
						if(sResponse != null) {
							log.p(coRelationID, "Response size=" + sResponse.length());
						}
					}
				}
				else if(param.getDataType() == 23)
				{
					returnData = param.getBinary();
					if(isStreamEnabled) {
						ro = new ResponseObject(returnData, "", true);
					} else {
						try{
							returnData.materialize();
							sResponse = new String(returnData.getBytes(), "UTF-8");
							ro = new ResponseObject(returnData, sResponse, false);
						}catch(UnsupportedEncodingException ex){
							log.e(coRelationID, "Failed to construct response", ex);
						}
						if(sResponse != null) {
							log.p(coRelationID, "Response size=" + sResponse.length());
						}						
					}
				}				
			}
		}
		// Null when the command check or the data-type check did not match.
		return ro;
	}
    
	/**
	 * Public method to make a request to the server
	 *  
	 * @param sHeader request headers
	 * @param sContent request body
	 * @param iStream  stream to send as request body, or null
	 * @param isStreamEnabled if true the server response is returned unprocessed
	 * @param pac SAP passport, set only while business transaction tracing is running
	 * @param client_timeout client timeout
	 * @return ResponseObject object containing the result, or null if a BTX upload failed
	 */
	public ResponseObject makeRequest(String sHeader, byte[] sContent, InputStream iStream, boolean isStreamEnabled, String pac, int client_timeout) {
		// On MoException or MessagingClientException this default object is returned with
		// sResponse set to a JSON error body, unless a BTX upload failed.
		ResponseObject rObj = new ResponseObject();
		try
		{
			MoRequestOptions oRequestOptions = new MoRequestOptions();
			oRequestOptions.setClientTimeout(client_timeout);
			oRequestOptions.setSupRequestId(coRelationID);
			//Setting sapp only when BTX tracing is enabled and SAPP is not null
			if(BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted() && null != pac) {
				oRequestOptions.setSapPassport(pac);
			}
			log.i(coRelationID, "Client Timeout is set to " + client_timeout);
			// Replaces the default object, so a null from the private method is returned as is.
			rObj = makeRequest(oRequestOptions, sHeader, sContent, iStream, isStreamEnabled);
		}
		catch (MoException ex)
		{
			// A failed BTX upload returns null instead of a JSON error body, here and for a
			// MessagingClientException. sendBTX depends on that null to throw its 503 ODPException.
			if(sHandlerId == "BTXUpload") {
				log.e(coRelationID, "Exception while uploading the BTX. Check the Admin configurations");
				return null;
			}
			log.e(coRelationID, "Exception while making request", ex);
			MessagingClientLib.getInstance().log("SUPServerRmiCalls.execute() failed!  Exception: " + ex.toString(), 1);
			
			log.i(coRelationID, "A json object is created with the error for sending as a response to application");

			// Body shape: {"responseCode", "responseMsg", "body", "headers":{...}} with headers as
			// a single object.
			JsonObject errorObj = new JsonObject();
			JsonObject jo1 = new JsonObject();

			jo1.put("content-length", "0");
			jo1.put("content-type", "application/xml");
			
			// For error code 1053 the native code is used, e.g. native 5 gives 0xa0000005, which
			// as a Java int is -1610612731.
			if(ex.getErrorCode() == 1053) {
				// report the native error code, with its high flag bits toggled
				int err = 0xa0000000 ^ ex.getNativeErrorCode();
				errorObj.put("responseCode", err);
			} else {
				errorObj.put("responseCode", ex.getErrorCode());
			}
			errorObj.put("responseMsg", ex.getLocalizedMessage());
			errorObj.put("body", ex.getMessage());
			errorObj.put("headers", jo1);
			
			rObj.sResponse = errorObj.toString();
		} catch (MessagingClientException me) {
			if(sHandlerId == "BTXUpload") {
				log.e(coRelationID, "Exception while uploading the BTX. Check the Admin configurations");
				return null;
			}
			log.e(coRelationID, "Exception while making request", me);
			MessagingClientLib.getInstance().log("SUPServerRmiCalls.execute() failed!  Exception: " + me.toString(), 1);
			
			log.i(coRelationID, "A json object is created with the error for sending as a response to application");

			JsonObject errorObj = new JsonObject();

			// Unlike the MoException branch, headers here are an array of two single-key objects
			// and the type key is "content_type".
			JsonArray resHeaders = new JsonArray();
			JsonObject jo1 = new JsonObject();
			JsonObject jo2 = new JsonObject();

			jo1.put("content-length", "0");
			resHeaders.add(jo1);
			
			jo2.put("content_type", "application/xml");
			resHeaders.add(jo2);
			
			errorObj.put("responseCode", me.getErrorCode());
			errorObj.put("responseMsg", me.getLocalizedMessage());
			errorObj.put("body", me.getMessage());
			errorObj.put("headers", resHeaders);
			
			rObj.sResponse = errorObj.toString();
		}
		finally {
			// Runs on success too, so the parameter list is empty once the call returns, whatever
			// the outcome.
			clearParams();
		}
		return rObj;
	}
	
	/**
	 * Null arguments are rejected before any work. The credential is base64 of "user:password"
	 * without line wraps, e.g. "a:b" gives "YTpi". Unlike the public makeRequest, exceptions from
	 * execute reach the caller and parameters are not cleared afterward.
	 */
	protected byte[] getCustomizationResources(String customization_resource, String userName, String password) throws MoException,MessagingClientException {
		String baData = "";
		
		if (null == customization_resource) {
			throw new IllegalArgumentException("Argument 'customization_resource' must not be null.");
		}
		if (null == userName) {
			throw new IllegalArgumentException("Argument 'userName' must not be null.");			
		}
		if (null == password) {
			throw new IllegalArgumentException("Argument 'password' must not be null.");				
		}
		StringBuffer auth = new StringBuffer();
		String auth64Str = null;
		
		clearParams();
		try {
			auth.append(userName);
			auth.append(":");
			auth.append(password);
			String authStr = auth.toString();
			byte[] authBytes = authStr.getBytes("UTF-8");
			auth64Str = Base64.encodeToString(authBytes, 0, authBytes.length, Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e1) {
			log.e(coRelationID, "Error occured while converting auth string", e1);
		}
		MoRequestOptions oRequestOptions = new MoRequestOptions();
		oRequestOptions.setClientTimeout(default_client_timeout);
		oRequestOptions.setSupRequestId(coRelationID);
		try {
			if(!ODPClientConnection.getInstance().isConnected()) {
				log.i(coRelationID, "Client is not connected, reconnecting...");
				ODPClientConnection.getInstance().resumeConnection();
				
			}
		} catch (Exception ex) {
			log.e(coRelationID, "Error occured while reconnecting the client", ex);
		}
		log.i(coRelationID, "Creating Params");
		
		// The 'MetadataContainer' handler serves the customization resource named in the 'mdc' header
		try {
			createParam(
					"sHandlerId",
					0,
					false, 
					"MetadataContainer");
			createParam(
					"sUpa",
					0,
					false, 
					auth64Str);
			JsonObject headers = new JsonObject();
			headers.put("mdc", customization_resource);
			 
			createParam(
					"baHeaders",
					6,
					true, 
					headers.toString().getBytes("UTF-8"));

			// baData is an empty string, so an empty body is sent.
			createParam(
					"baData",
					6,
					true, 
					baData.getBytes());						
		} catch (Exception ex) {
			log.e(coRelationID, "During converting sHeader to byteArray", ex);
		}
		log.p(coRelationID, "Calling execute on " + DLL_AND_CLASS_NAME + " " + METHOD_IN_CLASS);
		execute(oRequestOptions, "monet:SUPBridge.dll:SupMessageChannel", "Execute");
		log.p(coRelationID, "execute on " + DLL_AND_CLASS_NAME + " " + METHOD_IN_CLASS + " Returned");
		// The resource bytes come back in the baData parameter that was sent empty.
		MoParam p = getParam("baData");		
		MoBinary mob = p.getBinary();		
		byte[] outData = mob.getBytes();		
		return outData;
	}

	 /**
	  * Method to make sendLog request 
	  * @param sHeader
	  * @param sContent
	  */
	public void sendLog(String sHeader, byte[] sContent) {
		log.i(null, "Sending Logs...");
		// The return value is dropped, so failures, including the JSON error body, are not visible
		// to the caller.
		sHandlerId = "GWCRequestLogger";
		makeRequest(sHeader, sContent, null, false, null, default_client_timeout);
	}
	/*
	 * Invoking Server via the BTXUpload handler for uploading BTX file to Server
	 * */

	public void sendBTX(String sHeader, byte[] sContent) throws Exception     
    {
		log.i(null, "Sending BTX...");
		// The handler id is set before the call because the public makeRequest checks it in its
		// catch blocks to return null.
		sHandlerId = "BTXUpload";
		// Null comes from the catch blocks when the handler is BTXUpload, or when the private
		// makeRequest finds no matching reply type.
		if(null == makeRequest(sHeader, sContent, null, false, null, default_client_timeout)) {
			throw new ODPException(503, "Server Error while uploading the BTX!! Contact Administrator");
		}
	}
}
