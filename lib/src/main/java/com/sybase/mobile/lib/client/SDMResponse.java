package com.sybase.mobile.lib.client;

import android.util.Log;

import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sybase.afx.json.JsonObject;
import com.sybase.afx.json.JsonReader;
import com.sybase.mo.MessagingClientException;
import com.sybase.mo.MessagingClientLib;
import com.sybase.mo.MoBinary;
import com.sybase.mo.MoConnection;
import com.sybase.mo.MoException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHttpResponse;

/**
 * Class SDMResponse extends BasicHttpResponse and implements ISDMResponse
 * interface.
 *
 */
public class SDMResponse extends BasicHttpResponse implements ISDMResponse {

	/**
	 * Binary object which is to be streamed
	 */
	private MoBinary binaryToBeStreamed;

	/**
	 * offset of the binary object to be streamed
	 */
	private int headerOffset;

	/**
	 * Number of times the response is streamed.
	 */
	private int readCount = 0;

	/**
	 * Bytes read but not decoded yet: a cut escape or UTF-8 character at the end of the last
	 * chunk, or the characters that close the reply. They go in front of the next chunk.
	 */
	private byte[] pendingBytes = new byte[0];

	/**
	 * corelationId of the response
	 */
	private String coRelationID = "";

	/**
	 * Default constructor
	 * 
	 * @param statusline
	 *            StatusLine was passed to BasicHTTPResponse constructor.
	 */
	public SDMResponse(StatusLine statusline) {
		super(statusline);
	}

	/**
	 * Used to read data stream.
	 * 
	 * @param buffer
	 *            byte[] contains the data from response stream
	 * @param chunkSize
	 *            Length of data from the response stream to be copied to buffer
	 * @return data read from stream.
	 */
	public int getDataStream(byte[] buffer, int chunkSize) {
		// Uses this response's offset and the stored binary's cookie, so a binary must already
		// have been set; a null binary here throws NullPointerException.
		return getDataStream(buffer, chunkSize, headerOffset,
				getBinaryToBeStreamed().getCookie());
	}

	/**
	 * Used to read data stream.
	 * 
	 * @param buffer
	 *            byte[] contains the data from response stream
	 * @param chunkSize
	 *            Length of data from the response stream to be copied to buffer
	 * @param headerOffset
	 *            Offset/position from where the streaming has to be started
	 * @param cookie
	 * @return count of body bytes put into buffer, or a negative count at the end.
	 */
	public int getDataStream(byte[] buffer, int chunkSize, int headerOffset,
			String cookie) {

		int bytesLength = 0;
		int count = 0;
		MessagingClientLib client = MessagingClientLib.getInstance();
		try {
			// The connection is built from config properties 1, 2 and 3 (host, port, farmID) and
			// 10001/10002 (user and credential), the same keys ODPUserManager sets.
			Integer tempObj = (Integer) (client
					.getConfigProperty(2));
			// Each response keeps its own binary and readCount. A binary is built only while
			// readCount is 0, and every later call reads the stored binary.
			if(readCount == 0) {
				MoBinary newBin = new MoBinary(
						new MoConnection(
								(String) (client
										.getConfigProperty(1)),
								tempObj.intValue(),
								(String) (client
										.getConfigProperty(3)),
								(String) (client
										.getConfigProperty(10001)),
								(String) (client
										.getConfigProperty(10002))),
						headerOffset, cookie);
				setBinaryToBeStreamed(newBin);
				pendingBytes = new byte[0];
			}
		} catch (MessagingClientException moEx) {
			Log.w("SDMResponse", "Failed to set binary to be streamed", moEx);
			// The count is not raised, so the next read tries to build the binary again.
			return 0;
		}

		readCount++;

		if (getBinaryToBeStreamed() != null) {
			try {
				// A chunk that gives no body bytes (only the characters that close the reply, or a
				// cut piece) is followed by the next, so 0 is not returned before the end.
				do {
					// The pending bytes go first, so no more than chunkSize bytes are decoded.
					byte[] tempBuf = new byte[chunkSize - pendingBytes.length];
					bytesLength = getBinaryToBeStreamed().readStream(tempBuf,
							tempBuf.length);
					byte[] raw = Arrays.copyOf(pendingBytes, pendingBytes.length
							+ Math.max(bytesLength, 0));
					System.arraycopy(tempBuf, 0, raw, pendingBytes.length,
							raw.length - pendingBytes.length);
					// Bytes up to the quote that closes the body are decoded, except a piece cut
					// at the chunk's end: an escape (six bytes for a backslash, u and four hex
					// digits, else two) or a UTF-8 character (its first byte gives its length).
					int end = 0;
					while (end < raw.length && raw[end] != '"') {
						int b = raw[end] & 0xff;
						int size = b >= 0xf0 ? 4 : b >= 0xe0 ? 3 : b >= 0xc0 ? 2 : 1;
						if (b == '\\')
							size = end + 1 < raw.length && raw[end + 1] == 'u' ? 6 : 2;
						if (end + size > raw.length)
							break;
						end += size;
					}
					pendingBytes = Arrays.copyOfRange(raw, end, raw.length);
					// The decodable bytes are wrapped as JSON and parsed so that escapes are
					// decoded, e.g. bytes a\"b become {"body":"a\"b"}, giving body a"b.
					JsonObject response = (JsonObject) JsonReader.parse("{\"body\":\""
							+ new String(raw, 0, end, StandardCharsets.UTF_8) + "\"}");
					byte[] body = response.get("body").toString()
							.getBytes(StandardCharsets.UTF_8);
					System.arraycopy(body, 0, buffer, 0, body.length);
					count = body.length;
				} while (count == 0 && bytesLength > 0);
				// A negative length marks the end of the stream, so the server-side cookie is
				// released.
				if (bytesLength < 0)
					binaryToBeStreamed.releaseCookie();
			} catch (MoException e) {
				Log.w("SDMResponse", "Failed to read stream", e);
			}
			// The count of body bytes put into buffer, or the negative length at the end.
			return bytesLength < 0 ? bytesLength : count;
		}
		// Returns 0 when no binary is available.
		return 0;
	}

	/**
	 * Used to check whether data is available to read on the stream.
	 * 
	 * @return TRUE/FALSE
	 */
	public boolean isDataAvailable() {
		if (getBinaryToBeStreamed() != null) {
			return getBinaryToBeStreamed().isMaterialized();
		} else
			return false;
	}

	/**
	 * Used to return Cookie which is used to maintain transient state on the
	 * server across multiple calls.
	 * 
	 * @return Cookie on the constructed object is returned.
	 */
	public String getCookie() {
		if (getBinaryToBeStreamed() != null) {
			return getBinaryToBeStreamed().getCookie();
		} else
			return null;

	}

	/**
	 * Used to get the Binary object which is to be streamed
	 * 
	 * @return binaryToBeStreamed
	 */
	protected MoBinary getBinaryToBeStreamed() {
		return binaryToBeStreamed;
	}

	/**
	 * Used to set the Binary object which has to be streamed
	 * 
	 * @param binaryToBeStreamed
	 *            Binary Object
	 */
	protected void setBinaryToBeStreamed(MoBinary binaryToBeStreamed) {
		this.binaryToBeStreamed = binaryToBeStreamed;
		readCount = 0;
	}

	/**
	 * Returns the offset value of the request.
	 * 
	 * @return headerOffset
	 */
	protected int getHeaderOffset() {
		return headerOffset;
	}

	/**
	 * Sets the offset using which the request has been made
	 * 
	 * @param headerOffset
	 */
	protected void setHeaderOffset(int headerOffset) {
		this.headerOffset = headerOffset;
	}

	/**
	 * Used to get the offset where the streaming has stopped
	 * 
	 * @return Offset where the streaming has been stopped
	 */
	public int getCurrentOffset() {
		return getBinaryToBeStreamed().getCurrentOffset();
	}

	/**
	 * Used to get Map containing Headers in the response
	 * 
	 * @return Map containing headers in response
	 */
	public Map<String, String> getHeadersMap() {

		// Declare HashMap to store Headers
		Map<String, String> mHeaders = new HashMap<String, String>();

		// Get header iterator
		HeaderIterator hIt = super.headerIterator();

		// temp header
		Header tHead = null;

		// loop through all the headers present and store it in the HashMap with
		// the name as key
		while (hIt.hasNext()) {
			tHead = hIt.nextHeader();
			// If a header name repeats, the last value overwrites the earlier ones.
			mHeaders.put(tHead.getName(), tHead.getValue());
		}
		return mHeaders;

	}

	/**
	 * Sets the Corelation ID for this object
	 * 
	 * @param coRelationId
	 */
	public void setCorelationId(String coRelationId) {
		coRelationID = coRelationId;

	}

	/**
	 * Gets the Corelation Id from this object
	 * 
	 * @return String Corelation Id
	 */
	public String getCorelationId() {
		return this.coRelationID;
	}
}
