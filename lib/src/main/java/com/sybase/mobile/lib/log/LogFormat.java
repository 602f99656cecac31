/*
 * Turns one log event into a single XML <r> record. The record's attributes carry the id,
 * timestamp, severity letter, user, application, push flag and message. Child <f> elements carry
 * the optional device, location, stack trace, request, response and thread fields. Every text
 * value except the id and thread id goes through escape, which reuses one StringBuffer per record.
 * When no correlation id is given, getID supplies a number drawn from one static counter that all
 * instances share.
 */
package com.sybase.mobile.lib.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Date;
import java.sql.Timestamp;

public class LogFormat {
	private final static String EOL = System.getProperty("line.separator");
	/**
	 * Last id handed out. Because it is static, every LogFormat draws from the same sequence.
	 */
	private static long prevTime = System.currentTimeMillis();

	/**
	 * An empty value writes nothing. The value is inserted as given, so callers escape it before
	 * passing it in.
	 */
	void buildElement(final StringBuffer buffer, final String name, final String value) {
		if ("".equals(value)) return;
		buffer.append(EOL + "<f ").append(name).append("=\"").append(value).append("\"/>");
	}

	public long getID() {
		return getID(System.currentTimeMillis());
	}

	/**
	 * Ids never repeat or go backwards within the process. For example, with prevTime at 1000, two
	 * calls at time 1000 return 1001 and then 1002, and a later call at 1500 returns 1500.
	 */
	private synchronized long getID(final long time) {
		if (time <= prevTime) {
			return ++prevTime;
		} else {
			prevTime = time;
			return time;
		}
	}

	public String toXMLFormat(int severity, String coRelationID, String loc,
			String requestType, String requestURL, String responsecode,
			String clearMsg, Throwable tr) {
		String userName = null;
		String appId = null;
		String deviceID = null;
		userName = LoggingManager.getInstance().getUserName();
		appId = LoggingManager.getInstance().getApplicationId();
		deviceID = LoggingManager.getInstance().getDeviceID();

		String id=coRelationID;
		
		final StringBuffer res = new StringBuffer(512);
		final StringBuffer esc = new StringBuffer();
		res.append("<r");
		long time = System.currentTimeMillis();
		// A generated id is used only when the caller gave none; a caller's id is written exactly
		// as passed.
		if (id == null) {
			id = new Long(getID(time)).toString();
		}
		final Date d = new Date(time);
		final Timestamp t = new Timestamp(d.getTime());

		res.append(" id=\"").append(id).append("\"");
		// Timestamp prints as yyyy-mm-dd hh:mm:ss.fffffffff in the device's local time zone.
		res.append(" t=\"").append(t).append("\"");
		String s = Severity.toString(severity);
		// Only the first character of the severity name goes into the record.
		res.append(" s=\"").append(s.charAt(0)).append("\"");

		if (userName != null) {
			res.append(" u=\"").append(escape(userName, esc)).append("\"");
		}
		if (appId != null) {
			res.append(" a=\"").append(escape(appId, esc)).append("\"");
		}

		// The flag is "y" only for a request type equal to PUSH in any letter case; a null or
		// other type gives "n".
		if (requestType != null
				&& requestType.equalsIgnoreCase("PUSH")) {
			res.append(" p=\"").append("y").append("\"");
		} else {
			res.append(" p=\"").append("n").append("\"");
		}
		clearMsg = escape(clearMsg, esc);
		res.append(" m=\"").append(clearMsg).append("\"");
		res.append(">");

		if (deviceID != null) {
			buildElement(res, "DeviceID",
					escape(deviceID.toString(), esc));
		}

		if (loc != null) {
			buildElement(res, "Location",
					escape(loc.toString(),esc));
		}
		if(tr!=null){
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			tr.printStackTrace(printWriter);
			buildElement(res, "Exception",escape(writer.toString(), esc));
		}
		if (requestType != null) {
			buildElement(res, "RequestType",
					escape(requestType.toString(), esc));
		}
		if (requestURL != null) {
			buildElement(res, "RequestURL",
					escape(requestURL.toString(), esc));
		}
		if (responsecode != null) {
			buildElement(res, "ResponseCode",
					escape(responsecode.toString(), esc));
		}
		// This is the numeric thread id, not the thread's name, so it needs no escaping.
		String threadName = Thread.currentThread().getId() + "";
		buildElement(res, "ThreadName", threadName);

		res.append(EOL);
		res.append("</r>");
		res.append(EOL);
		return res.toString();
	}

	/**
	 * Copies s into buf, then replaces each of the five special characters with its entity, moving
	 * i past the inserted text so an entity's own & is not escaped again. For example, "a&b": at
	 * i=1 the length grows from 3 to 7 and i jumps to 5, then the loop's i++ makes it 6. Null
	 * becomes "". A new String is returned, so buf can be reused by the next call.
	 */
	public String escape(String s, StringBuffer buf) {
		int len = 0;
		if (s == null) {
			s = "";
		}
		len = s.length();
		buf.setLength(0);
		buf.append(s);
		for (int i = 0; i < len; i++) {
			switch (buf.charAt(i)) {
			case '&':
				buf.replace(i, i + 1, "&amp;");
				len += 4;
				i += 4;
				break;
			case '<':
				buf.replace(i, i + 1, "&lt;");
				len += 3;
				i += 3;
				break;
			case '>':
				buf.replace(i, i + 1, "&gt;");
				len += 3;
				i += 3;
				break;
			case '\'':
				buf.replace(i, i + 1, "&apos;");
				len += 5;
				i += 5;
				break;
			case '"':
				buf.replace(i, i + 1, "&quot;");
				len += 5;
				i += 5;
				break;
			default:
				break;
			}
		}
		return new String(buf);
	}
}
