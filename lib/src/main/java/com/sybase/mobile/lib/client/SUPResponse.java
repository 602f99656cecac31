/*
 * Turns a server reply into an ISDMResponse with a status line, headers and an HttpEntity. It
 * handles three shapes of reply. A streamed reply has its JSON header part read from the first
 * chunk of a MoBinary, and the body is left in that binary for the caller. A regular JSON reply
 * carries a responseCode field, and a push message lacks one. Both prepareResponse overloads share
 * the instance fields: handling a push rewrites coRelationID and sets isPush, and both stay
 * changed for later calls on the same object.
 */
package com.sybase.mobile.lib.client;

import android.util.Base64;

import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sybase.afx.json.JsonObject;
import com.sybase.afx.json.JsonReader;
import com.sybase.afx.json.JsonStreamParser;
import com.sybase.afx.json.JsonStringInputStream;
import com.sybase.mo.MoBinary;
import com.sybase.mo.MoException;
import com.sybase.mobile.lib.log.ODPLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

public class SUPResponse {
	 
	ODPLogger log = new ODPLogger();
	/**
	 * Passed to every log call and to each SDMResponse built here; replaced by the message's
	 * CoRelationId whenever a push is handled.
	 */
	private String coRelationID = null;
	/**
	 * Set only by the two push branches and never reset, so once one push has been handled, every
	 * later call on this instance logs its content details with the PUSH tag.
	 */
	private boolean isPush = false;
	/**
	 * Index in the first streamed chunk where the body's string value begins. It is kept across
	 * calls and left untouched when the binary is already materialized, so such a call passes the
	 * previous value, which is 0 on a fresh instance.
	 */
	int headerOffset = 0;
	
	public SUPResponse (String CoRelationID){
		this.coRelationID = CoRelationID;
	}
	
	/**
	 * Streaming replies take the branch below and return before respObj.sResponse is looked at.
	 * All other replies are parsed from that string and split into a regular response or a push,
	 * the same way the String overload does it.
	 */
	public ISDMResponse prepareResponse(ResponseObject respObj) {
		
		log.i(null, "About to prepare Response");
		
		JsonObject response = new JsonObject();
		String responseCode = null;
		String responseMessage = null;
		String content_length_temp = null;
		String content_type_temp = null;
		String content_encoding_temp = "";
		String lastReadTag = "";

		Map<String, String> headerMap = new HashMap<String, String>();

		if (respObj.isStreamEnabled) {

			MoBinary returnData = respObj.binary;
			String headerChunk = "";
			// Only an unmaterialized binary is read here; for a materialized one no header fields
			// are collected into headerMap or the code and message variables.
			if (!returnData.isMaterialized()) {

				// A single read of up to 51200 bytes is taken as the header part, so responseCode,
				// responseMsg and headers must all appear before the body within that first chunk;
				// fields beyond it are never seen.
				int BUFSIZE = 50 * 1024;
				int i = 0;
				byte[] abReadBuf = new byte[BUFSIZE];
				StringBuffer buf = new StringBuffer();
				try {
					int read = returnData.readStream(abReadBuf,abReadBuf.length);
			    	// A negative count from readStream is clamped to 0, which gives an empty chunk
			    	// rather than an exception from the String constructor. That constructor
			    	// decodes with the platform default charset.
			    	buf = buf.append(new String(abReadBuf, 0, Math.max(read, 0)));
			    	// The marker ,"body":" is 9 characters long, so adding 9 points just past its
			    	// opening quote. Example: a marker found at index 120 gives headerOffset 129,
			    	// the first character of the body value. Without the marker, indexOf gives -1
			    	// and the offset becomes 8. The index counts chars of the decoded string, so
			    	// it equals a byte offset only while the text before it is single-byte.
			    	headerOffset = 9+buf.toString().indexOf(",\"body\":\"");
			    	// Close the JSON so the header part can be parsed on its own
			    	if(!buf.toString().endsWith("\"}")){
			    		buf.append("\"}");
			    	}
			    	headerChunk=buf.toString();
			    	
			        JsonStringInputStream jsonInStream = JsonStringInputStream.streamWithString(headerChunk);
			        JsonStreamParser jsonStreamParser = JsonStreamParser.parserFromInputStream(jsonInStream);

			        // Steps through parser events until nextState returns 0. Whenever the state is
			        // 5, the current field name is compared case-insensitively against the known
			        // top-level fields.
			        while (jsonStreamParser.nextState() != 0 ) {

						        	if(jsonStreamParser._state == 5){
						          
						        		// The value is read by advancing one state and taking
						        		// getStringValue. If either call throws, the error is
						        		// logged and responseCode ends up as the empty string.
						        		if(jsonStreamParser.getFieldName().compareToIgnoreCase("responseCode") == 0 ){
						        					StringBuffer appendString = new StringBuffer();
						        					lastReadTag = "body";
						        					try{
						        						jsonStreamParser.nextState();
						        						appendString.append(jsonStreamParser.getStringValue());
						        					}catch(Exception e){
						        						log.e(coRelationID, "Exception while parsing stream",e);
						        					}
						        					
						                            responseCode=appendString.toString();
						        					
						          
						        		}else if(jsonStreamParser.getFieldName().compareToIgnoreCase("responseMsg") == 0 ){

					        					// Read the same way as responseCode; a failed read
					        					// leaves responseMessage as the empty string.
					        					StringBuffer appendString = new StringBuffer();
					        					lastReadTag = "body";
					        					try{
					        						jsonStreamParser.nextState();
					        						appendString.append(jsonStreamParser.getStringValue());
					        					}catch(Exception e){
					        						log.e(coRelationID, "Exception while parsing stream",e);
					        					}
					                                
					        					responseMessage=appendString.toString();
					        					
						        		}else if(jsonStreamParser.getFieldName().compareToIgnoreCase("headers") == 0 ){
						        				
						        				String key = "";
						        				String value = "";
						        				
						        			    // Advances to the value of headers. Entries are
						        			    // walked only when that state is 3, and the walk
						        			    // continues until state 4. A pair is stored only
						        			    // when its value state is 6, so other value kinds
						        			    // are skipped, and a repeated key keeps its last
						        			    // value.
						        			    jsonStreamParser.nextState();
						        			    
						        			    if(jsonStreamParser._state == 3){
						        			    	
						        			    	while(jsonStreamParser.nextState() != 4){

								        			    if(jsonStreamParser._state == 5){
								        			    	key = jsonStreamParser.getFieldName();
								        			    	
								        			    	jsonStreamParser.nextState();
								        			    	
								        			    	if(jsonStreamParser._state == 6){
								        			    		value = jsonStreamParser.getStringValue();
								        			    		headerMap.put(key, value);
								        			    	}
								        			    }
						        			    	}
						        			    }
						        			    
						        		}else if(jsonStreamParser.getFieldName().compareToIgnoreCase("body") == 0){		        		
						        			//Body will be streamed by the caller; it is the last field, so parsing ends here
						        			break;
						        		}
						        	}
			        	
			        }
				} catch (MoException e) {
					// A read or parse failure is logged, and the method carries on with whatever
					// fields and headers were collected before it.
					log.e(coRelationID, "Exception while parsing stream",e);
				}
			}
			
			// Lower-case names are checked first and the capitalised ones after, so if both
			// spellings are present the capitalised value wins. Any other spelling, such as
			// CONTENT-TYPE, is not picked up; the length and type then stay null and the encoding
			// stays empty.
			if (headerMap.containsKey("content-length")) {
				content_length_temp = headerMap.get("content-length").toString();
			}
			if (headerMap.containsKey("content-type")) {
				content_type_temp = headerMap.get("content-type").toString();
			}
			if (headerMap.containsKey("content-encoding")) {
				content_encoding_temp = headerMap.get("content-encoding").toString();
			}
			if (headerMap.containsKey("Content-Length")) {
				content_length_temp = headerMap.get("Content-Length").toString();
			}
			if (headerMap.containsKey("Content-Type")) {
				content_type_temp = headerMap.get("Content-Type").toString();
			}
			if (headerMap.containsKey("Content-Encoding")) {
				content_encoding_temp = headerMap.get("Content-Encoding").toString();
			}
			
		// Copied into finals so the anonymous HttpEntity below can capture them.
		final String content_length = content_length_temp;
		final String content_type = content_type_temp;
		final String content_encoding = content_encoding_temp;
		
		// Only a push branch in an earlier call ever sets isPush, so here it tells whether this
		// instance has handled a push before, not whether this reply is one.
		if (isPush) {
			log.d(coRelationID, "PUSH", null, null, "content_length:"
					+ content_length);
			log.d(coRelationID, "PUSH", null, null, "content_type:"
					+ content_type);
		} else {
			log.d(coRelationID, "content_length:"
					+ content_length);
			log.d(coRelationID, "content_type:"
					+ content_type);
		}

		
			// The status line carries an empty protocol name with version 0.1; only the code and
			// message come from the reply.
			final ProtocolVersion pversion = new ProtocolVersion("", 0, 1);

			// The code text is parsed with new Integer, so a non-numeric or empty responseCode
			// throws NumberFormatException here.
			final StatusLine status = new BasicStatusLine(pversion, new Integer(
					responseCode), responseMessage);

			SDMResponse sdmResponse = new SDMResponse(status);
			
			// sdmResponse holds its own binary and offset. The caller streams the body from the binary,
			// starting at headerOffset.
			sdmResponse.setBinaryToBeStreamed(returnData);
			sdmResponse.setHeaderOffset(headerOffset);
			
			sdmResponse.setCorelationId(coRelationID);
			String key = "";
			String value = "";
			// HashMap iteration order is unspecified, so headers are added to sdmResponse in no fixed
			// order.
			Iterator<String> it = headerMap.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().toString();
				value = headerMap.get(key);
				sdmResponse.addHeader(key, value);
			}

			// The entity describes the body without holding it. getContent returns null and
			// writeTo writes nothing, because the bytes are read from the binary passed to
			// setBinaryToBeStreamed.
			sdmResponse.setEntity(new HttpEntity() {

				@Override
				public void writeTo(OutputStream arg0) throws IOException {

				}

				@Override
				public boolean isStreaming() {
					return false;
				}

				@Override
				public boolean isRepeatable() {
					return false;
				}

				@Override
				public boolean isChunked() {
					return false;
				}

				@Override
				public Header getContentType() {
					return null;
				}

				// -1 tells that the length is unknown when no Content-Length header was found.
				@Override
				public long getContentLength() {
					return content_length == null ? -1 : new Long(content_length);
				}

				@Override
				public Header getContentEncoding() {
					// Reports UTF-8 as the encoding whatever Content-Encoding the reply carried;
					// the real value is available only among the added headers.
					return new BasicHeader("Content-Encoding", "UTF-8");
				}

				@Override
				public InputStream getContent() throws IOException,
						IllegalStateException {
					return null;
				}

				@Override
				public void consumeContent() throws IOException {

				}

			});
					
			// Returns here, so the JSON-string parsing below is reached only for non-streaming
			// replies.
			return sdmResponse;
			
		}
		
		response = (JsonObject) JsonReader.parse(respObj.sResponse);
		final String body;
		
		// The presence of a responseCode key marks a regular reply; without it the object is
		// handled as a push message.
		if(response.containsKey("responseCode")){
			// body, responseMsg and headers are read with toString or a cast on the result of get,
			// so each is expected to be present in a regular reply.
			body = response.get("body").toString();
			responseCode = response.get("responseCode").toString();
			
			log.i(coRelationID, null,
					null, responseCode, "The response code is "
							+ responseCode );
			responseMessage = response.get("responseMsg").toString();
			
			JsonObject responseHeader = (JsonObject) response.get("headers");
			
			if (responseHeader.containsKey("content-length")) {
				content_length_temp = responseHeader.get("content-length").toString();
			}
			if (responseHeader.containsKey("content-type")) {
				content_type_temp = responseHeader.get("content-type").toString();
			}
			if (responseHeader.containsKey("content-encoding")) {
				content_encoding_temp = responseHeader.get("content-encoding").toString();
			}
			if (responseHeader.containsKey("Content-Length")) {
				content_length_temp = responseHeader.get("Content-Length").toString();
			}
			if (responseHeader.containsKey("Content-Type")) {
				content_type_temp = responseHeader.get("Content-Type").toString();
			}
			if (responseHeader.containsKey("Content-Encoding")) {
				content_encoding_temp = responseHeader.get("Content-Encoding").toString();
			}
			
		final String content_length = content_length_temp;
		final String content_type = content_type_temp;
		final String content_encoding = content_encoding_temp;
		
		if (isPush) {
			log.d(coRelationID, "PUSH", null, null, "content_length:"
					+ content_length);
			log.d(coRelationID, "PUSH", null, null, "content_type:"
					+ content_type);
		} else {
			log.d(coRelationID, "content_length:"
					+ content_length);
			log.d(coRelationID, "content_type:"
					+ content_type);
		}

		
			final ProtocolVersion pversion = new ProtocolVersion("", 0, 1);

			final StatusLine status = new BasicStatusLine(pversion, new Integer(
					responseCode), responseMessage);

			SDMResponse sdmResponse = new SDMResponse(status);
			
			sdmResponse.setCorelationId(coRelationID);
			String key = "";
			String value = "";
			// Every header in the JSON object is copied to the response under its original name,
			// in the object's key order.
			Iterator<String> it = responseHeader.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().toString();
				value = responseHeader.getString(key);
				sdmResponse.addHeader(key, value);
			}

			// Unlike the streaming entity, this one captures the body string and builds a new
			// stream on every getContent call, so repeated calls each return the full body.
			// getContent lowercases content_type, so it relies on a Content-Type header having
			// been found; the encoding defaults to the empty string.
			sdmResponse.setEntity(new HttpEntity() {

				@Override
				public void writeTo(OutputStream arg0) throws IOException {

				}

				@Override
				public boolean isStreaming() {
					return false;
				}

				@Override
				public boolean isRepeatable() {
					return false;
				}

				@Override
				public boolean isChunked() {
					return false;
				}

				@Override
				public Header getContentType() {
					return null;
				}

				@Override
				public long getContentLength() {
					// A Content-Length value that is not a number makes new Long throw
					// NumberFormatException when this is called.
					return content_length == null ? -1 : new Long(content_length);
				}

				@Override
				public Header getContentEncoding() {
					return new BasicHeader("Content-Encoding", "UTF-8");
				}

				@Override
				public InputStream getContent() throws IOException,
						IllegalStateException {
					// Binary and gzipped text bodies arrive Base64 encoded
					if ((content_type.toLowerCase().indexOf("xml") < 0)
							&& (content_type.toLowerCase().indexOf("html") < 0)
							&& (content_type.toLowerCase().indexOf("text") < 0)
							&& (content_type.toLowerCase().indexOf("json") < 0))
					{
						// Example: image/png matches none of the four words, so the body is
						// Base64-decoded and returned as raw bytes. The decode runs twice, once
						// for the length and once for the stream.
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else if ((content_type.toLowerCase().contains("xml")
							|| content_type.toLowerCase().contains("html")
							|| content_type.toLowerCase().contains("text")
							|| content_type.toLowerCase().contains("json"))
							&& content_encoding.toLowerCase().contains("gzip")) {
						// Example: application/json with Content-Encoding gzip lands here. The
						// body is Base64-decoded but not decompressed, so the stream yields the
						// gzip bytes.
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else {
						// Example: text/plain without gzip lands here, and the body string is
						// returned as its UTF-8 bytes. l is the byte count, which exceeds the char
						// count for non-ASCII text.
						int l = body.getBytes("UTF-8").length;
						log.d(coRelationID,
								"Text body of length:" + l);
						return new ByteArrayInputStream(body.getBytes("UTF-8"), 0, l);
					}
				}

				@Override
				public void consumeContent() throws IOException {

				}

			});
					
			// The status here comes from the reply's own responseCode and responseMsg.
			return sdmResponse;
		}else{
			
			// Set before logging, so the debug lines below take the PUSH tag; it stays true for
			// every later call on this instance.
			isPush = true;
			
			JsonObject responseHeader = (JsonObject) response.get("headers");
			
			body = response.get("body").toString();
			// A push carries no status of its own, so a fixed 200 with the message Push received
			// is used.
			responseCode = "200";
			responseMessage = "Push received";
			
			// The instance's correlation ID is replaced by the one in the message. Logs earlier in
			// this call used the old value; everything after, including getCoRelationID, uses the
			// new one.
			coRelationID = response.get("CoRelationId").toString();
			
			log.i(coRelationID, "PUSH",
					null, null, "Got a push msg");
			
			if (responseHeader.containsKey("content-length")) {
				content_length_temp = responseHeader.get("content-length").toString();
			}
			if (responseHeader.containsKey("content-type")) {
				content_type_temp = responseHeader.get("content-type").toString();
			}
			if (responseHeader.containsKey("content-encoding")) {
				content_encoding_temp = responseHeader.get("content-encoding").toString();
			}
			if (responseHeader.containsKey("Content-Length")) {
				content_length_temp = responseHeader.get("Content-Length").toString();
			}
			if (responseHeader.containsKey("Content-Type")) {
				content_type_temp = responseHeader.get("Content-Type").toString();
			}
			if (responseHeader.containsKey("Content-Encoding")) {
				content_encoding_temp = responseHeader.get("Content-Encoding").toString();
			}
			
			final String content_length = content_length_temp;
			final String content_type = content_type_temp;
			final String content_encoding = content_encoding_temp;
			
		// Always true in this branch, since isPush was set above.
		if (isPush) {
			log.d(coRelationID, "PUSH", null, null, "content_length:"
					+ content_length);
			log.d(coRelationID, "PUSH", null, null, "content_type:"
					+ content_type);
		} else {
			log.d(coRelationID, "content_length:"
					+ content_length);
			log.d(coRelationID, "content_type:"
					+ content_type);
		}

		
			final ProtocolVersion pversion = new ProtocolVersion("", 0, 1);

			final StatusLine status = new BasicStatusLine(pversion, new Integer(
					responseCode), responseMessage);

			SDMResponse sdmResponse = new SDMResponse(status);
			
			sdmResponse.setCorelationId(coRelationID);
			String key = "";
			String value = "";
			// Same header copy as the regular branch; the push headers go to the response without
			// any filtering.
			Iterator<String> it = responseHeader.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().toString();
				value = responseHeader.getString(key);
				sdmResponse.addHeader(key, value);
			}

			// Same entity shape and body decoding as for a regular reply; only the status line and
			// correlation ID differ.
			sdmResponse.setEntity(new HttpEntity() {

				@Override
				public void writeTo(OutputStream arg0) throws IOException {

				}

				@Override
				public boolean isStreaming() {
					return false;
				}

				@Override
				public boolean isRepeatable() {
					return false;
				}

				@Override
				public boolean isChunked() {
					return false;
				}

				@Override
				public Header getContentType() {
					return null;
				}

				@Override
				public long getContentLength() {
					// Example: a Content-Length of 2048 gives 2048, and no such header gives -1.
					return content_length == null ? -1 : new Long(content_length);
				}

				@Override
				public Header getContentEncoding() {
					return new BasicHeader("Content-Encoding", "UTF-8");
				}

				@Override
				public InputStream getContent() throws IOException,
						IllegalStateException {
					// Binary and gzipped text bodies arrive Base64 encoded
					if ((content_type.toLowerCase().indexOf("xml") < 0)
							&& (content_type.toLowerCase().indexOf("html") < 0)
							&& (content_type.toLowerCase().indexOf("text") < 0)
							&& (content_type.toLowerCase().indexOf("json") < 0))
					{
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else if ((content_type.toLowerCase().contains("xml")
							|| content_type.toLowerCase().contains("html")
							|| content_type.toLowerCase().contains("text")
							|| content_type.toLowerCase().contains("json"))
							&& content_encoding.toLowerCase().contains("gzip")) {
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else {
						int l = body.getBytes("UTF-8").length;
						log.d(coRelationID,
								"Text body of length:" + l);
						return new ByteArrayInputStream(body.getBytes("UTF-8"), 0, l);
					}
				}

				@Override
				public void consumeContent() throws IOException {

				}

			});
					
			return sdmResponse;
		}
			
	}
	
	
	/**
	 * Handles an already-received JSON string the same way as the non-streaming part of
	 * prepareResponse(ResponseObject): a reply with responseCode becomes a regular response,
	 * anything else a push. It never reads a binary or changes headerOffset.
	 */
	public ISDMResponse prepareResponse(String sResponse) {

		log.i(null, "About to prepare Response");

		JsonObject response = new JsonObject();
		String content_length_temp = null;
		String content_type_temp = null;
		String content_encoding_temp = "";

		response = (JsonObject) JsonReader.parse(sResponse);
		final String body;
		String responseCode;
		String responseMessage;

		// The branch is chosen by key presence only, so a responseCode that is present but
		// non-numeric still takes it and then fails at the Integer parse.
		if(response.containsKey("responseCode")){
			body = response.get("body").toString();
			responseCode = response.get("responseCode").toString();
			
			log.i(coRelationID, null,
					null, responseCode, "The response code is "
							+ responseCode );
			responseMessage = response.get("responseMsg").toString();
			
			JsonObject responseHeader = (JsonObject) response.get("headers");
			
			// Example: headers {"Content-Type":"text/xml","content-type":"text/html"} give
			// text/xml, because the capitalised check runs second.
			if (responseHeader.containsKey("content-length")) {
				content_length_temp = responseHeader.get("content-length").toString();
			}
			if (responseHeader.containsKey("content-type")) {
				content_type_temp = responseHeader.get("content-type").toString();
			}
			if (responseHeader.containsKey("content-encoding")) {
				content_encoding_temp = responseHeader.get("content-encoding").toString();
			}
			if (responseHeader.containsKey("Content-Length")) {
				content_length_temp = responseHeader.get("Content-Length").toString();
			}
			if (responseHeader.containsKey("Content-Type")) {
				content_type_temp = responseHeader.get("Content-Type").toString();
			}
			if (responseHeader.containsKey("Content-Encoding")) {
				content_encoding_temp = responseHeader.get("Content-Encoding").toString();
			}
			
		final String content_length = content_length_temp;
		final String content_type = content_type_temp;
		final String content_encoding = content_encoding_temp;
		
		// A push handled earlier by either overload leaves isPush true and coRelationID replaced,
		// which shows in the log lines of this call.
		if (isPush) {
			log.d(coRelationID, "PUSH", null, null, "content_length:"
					+ content_length);
			log.d(coRelationID, "PUSH", null, null, "content_type:"
					+ content_type);
		} else {
			log.d(coRelationID, "content_length:"
					+ content_length);
			log.d(coRelationID, "content_type:"
					+ content_type);
		}

		
			final ProtocolVersion pversion = new ProtocolVersion("", 0, 1);

			final StatusLine status = new BasicStatusLine(pversion, new Integer(
					responseCode), responseMessage);

			SDMResponse sdmResponse = new SDMResponse(status);
			
			sdmResponse.setCorelationId(coRelationID);
			String key = "";
			String value = "";
			Iterator<String> it = responseHeader.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().toString();
				value = responseHeader.getString(key);
				sdmResponse.addHeader(key, value);
			}

			sdmResponse.setEntity(new HttpEntity() {

				@Override
				public void writeTo(OutputStream arg0) throws IOException {

				}

				@Override
				public boolean isStreaming() {
					return false;
				}

				@Override
				public boolean isRepeatable() {
					return false;
				}

				@Override
				public boolean isChunked() {
					return false;
				}

				@Override
				public Header getContentType() {
					return null;
				}

				@Override
				public long getContentLength() {
					return content_length == null ? -1 : new Long(content_length);
				}

				@Override
				public Header getContentEncoding() {
					return new BasicHeader("Content-Encoding", "UTF-8");
				}

				@Override
				public InputStream getContent() throws IOException,
						IllegalStateException {
					// Binary and gzipped text bodies arrive Base64 encoded
					if ((content_type.toLowerCase().indexOf("xml") < 0)
							&& (content_type.toLowerCase().indexOf("html") < 0)
							&& (content_type.toLowerCase().indexOf("text") < 0)
							&& (content_type.toLowerCase().indexOf("json") < 0))
					{
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else if ((content_type.toLowerCase().contains("xml")
							|| content_type.toLowerCase().contains("html") || content_type
							.toLowerCase().contains("text")
							|| content_type.toLowerCase().contains("json"))
							&& content_encoding.toLowerCase().contains("gzip")) {
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else {
						int l = body.getBytes("UTF-8").length;
						log.d(coRelationID,
								"Text body of length:" + l);
						return new ByteArrayInputStream(body.getBytes("UTF-8"), 0, l);
					}
				}

				@Override
				public void consumeContent() throws IOException {

				}

			});
					
			return sdmResponse;
		}else{
			
			// Marks this instance as having seen a push, which affects the PUSH log tag of every
			// later call through either overload.
			isPush = true;
			
			JsonObject responseHeader = (JsonObject) response.get("headers");
			
			body = response.get("body").toString();
			responseCode = "200";
			responseMessage = "Push received";
			
			// The ID from the message replaces the one given to the constructor for the rest of
			// this call and for later ones.
			coRelationID = response.get("CoRelationId").toString();
			
			log.i(coRelationID, "PUSH",
					null, null, "Got a push msg");
			
			if (responseHeader.containsKey("content-length")) {
				content_length_temp = responseHeader.get("content-length").toString();
			}
			if (responseHeader.containsKey("content-type")) {
				content_type_temp = responseHeader.get("content-type").toString();
			}
			if (responseHeader.containsKey("content-encoding")) {
				content_encoding_temp = responseHeader.get("content-encoding").toString();
			}
			if (responseHeader.containsKey("Content-Length")) {
				content_length_temp = responseHeader.get("Content-Length").toString();
			}
			if (responseHeader.containsKey("Content-Type")) {
				content_type_temp = responseHeader.get("Content-Type").toString();
			}
			if (responseHeader.containsKey("Content-Encoding")) {
				content_encoding_temp = responseHeader.get("Content-Encoding").toString();
			}
			
			final String content_length = content_length_temp;
			final String content_type = content_type_temp;
			final String content_encoding = content_encoding_temp;
			
		if (isPush) {
			log.d(coRelationID, "PUSH", null, null, "content_length:"
					+ content_length);
			log.d(coRelationID, "PUSH", null, null, "content_type:"
					+ content_type);
		} else {
			log.d(coRelationID, "content_length:"
					+ content_length);
			log.d(coRelationID, "content_type:"
					+ content_type);
		}

		
			final ProtocolVersion pversion = new ProtocolVersion("", 0, 1);

			final StatusLine status = new BasicStatusLine(pversion, new Integer(
					responseCode), responseMessage);

			SDMResponse sdmResponse = new SDMResponse(status);
			
			sdmResponse.setCorelationId(coRelationID);
			String key = "";
			String value = "";
			Iterator<String> it = responseHeader.keySet().iterator();
			while (it.hasNext()) {
				key = it.next().toString();
				value = responseHeader.getString(key);
				sdmResponse.addHeader(key, value);
			}

			// Body handling matches the regular reply: Base64-decoded bytes for non-text or
			// gzip-encoded text, and UTF-8 bytes of the string otherwise.
			sdmResponse.setEntity(new HttpEntity() {

				@Override
				public void writeTo(OutputStream arg0) throws IOException {

				}

				@Override
				public boolean isStreaming() {
					return false;
				}

				@Override
				public boolean isRepeatable() {
					return false;
				}

				@Override
				public boolean isChunked() {
					return false;
				}

				@Override
				public Header getContentType() {
					return null;
				}

				@Override
				public long getContentLength() {
					return content_length == null ? -1 : new Long(content_length);
				}

				@Override
				public Header getContentEncoding() {
					return new BasicHeader("Content-Encoding", "UTF-8");
				}

				@Override
				public InputStream getContent() throws IOException,
						IllegalStateException {
					// Binary and gzipped text bodies arrive Base64 encoded
					if ((content_type.toLowerCase().indexOf("xml") < 0)
							&& (content_type.toLowerCase().indexOf("html") < 0)
							&& (content_type.toLowerCase().indexOf("text") < 0)
							&& (content_type.toLowerCase().indexOf("json") < 0))
					{
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else if ((content_type.toLowerCase().contains("xml")
							|| content_type.toLowerCase().contains("html") || content_type
							.toLowerCase().contains("text")
							|| content_type.toLowerCase().contains("json"))
							&& content_encoding.toLowerCase().contains("gzip")) {
						int l = Base64.decode(body, Base64.NO_WRAP).length;
						log.d(coRelationID,
								"Non text body of length:" + l);
						return new ByteArrayInputStream(
								Base64.decode(body, Base64.NO_WRAP), 0, l);
					} else {
						int l = body.getBytes("UTF-8").length;
						log.d(coRelationID,
								"Text body of length:" + l);
						return new ByteArrayInputStream(body.getBytes("UTF-8"), 0, l);
					}
				}

				@Override
				public void consumeContent() throws IOException {

				}

			});
					
			return sdmResponse;
		}
			
	}
	
	/**
	 * Returns the constructor's ID until a push is handled, then the CoRelationId from the latest
	 * push message.
	 */
	public String getCoRelationID() {
		return coRelationID;
	}

}
