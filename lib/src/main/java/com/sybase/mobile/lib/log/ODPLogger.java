/*
 * Offers level-named methods (e, w, i, d, and p for performance) that all funnel into the
 * synchronized log method. log finds the calling class, method and line from the stack. Once a
 * Context is set, it also writes an escaped XML record through LogFormat and LoggingManager. It
 * returns a plain, space-separated line that the level method passes to Android's Log. Every level
 * method except e first checks LoggingManager.logLevel or the performance flag.
 */
package com.sybase.mobile.lib.log;

import android.content.Context;

public class ODPLogger {

	private LogFormat logFormat;

	public ODPLogger() {
		logFormat = new LogFormat();
	}

	/**
	 * Error records at severity 2 are written whatever logLevel is set to.
	 */
	public void e(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg) {
		String consoleMsg = log(2, coRelationID, requestType,
				requestURL, responseCode, clearMsg, null);
		if (LoggingManager.getInstance().logToAndroid())
			android.util.Log.e(getTag(), consoleMsg);
	}

	/**
	 * The throwable reaches the file record as an Exception element and Android's log as its stack
	 * trace.
	 */
	public void e(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg,
			Throwable tr) {
		String consoleMsg = log(2, coRelationID, requestType,
				requestURL, responseCode, clearMsg, tr);
		if (LoggingManager.getInstance().logToAndroid())
			android.util.Log.e(getTag(), consoleMsg, tr);
	}

	public void e(String coRelationID, String clearMsg) {
		String consoleMsg = log(2, coRelationID, null, null, null,
				clearMsg, null);
		if (LoggingManager.getInstance().logToAndroid())
			android.util.Log.e(getTag(), consoleMsg);
	}

	public void e(String coRelationID, String clearMsg, Throwable tr) {
		String consoleMsg = log(2, coRelationID, null, null, null,
				clearMsg, tr);
		if (LoggingManager.getInstance().logToAndroid())
			android.util.Log.e(getTag(), consoleMsg, tr);
	}

	private String getTag() {
		return "ODP";
	}

	/**
	 * Synchronized on this logger, so one logger's records are formatted and written one at a
	 * time.
	 */
	public synchronized String log(int severity, String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg,
			Throwable tr) {

		StringBuffer locationBuffer = new StringBuffer("(");
		StackTraceElement[] locationElements = new Throwable().fillInStackTrace()
				.getStackTrace();
		int position = locationElements.length > 2 ? 2 : 1;
		StackTraceElement locationElement = locationElements[position];
		locationBuffer.append(locationElement.getClassName());
		locationBuffer.append(":");
		locationBuffer.append(locationElement.getMethodName());
		locationBuffer.append(":");
		locationBuffer.append(locationElement.getLineNumber());
		locationBuffer.append(")");
		String location = locationBuffer.toString();

		// The file gets the escaped XML record. The returned console line below uses the raw,
		// unescaped values. Before LoggingManager.initInstance there is no file to write to.
		if (LoggingManager.getInstance().getApplicationContext() != null) {
			String result = logFormat.toXMLFormat(severity, coRelationID,
					location, requestType, requestURL, responseCode, clearMsg, tr);

			LoggingManager.writeLogMessage(result);
		}

		// Each non-null part is followed by one space. For example, id "7" with message "done"
		// gives "7 (location) done ".
		StringBuffer res = new StringBuffer(512);

		if (coRelationID != null) {
			res.append(coRelationID).append(" ");
		}
		if (location != null) {
			res.append(location).append(" ");
		}
		if (clearMsg != null) {
			res.append(clearMsg).append(" ");
		}
		if (requestType != null) {
			res.append(requestType).append(" ");
		}
		if (requestURL != null) {
			res.append(requestURL).append(" ");
		}
		if (responseCode != null) {
			res.append(responseCode).append(" ");
		}
		return res.toString();
	}




	/**
	 * Debug records use severity 5 and appear only when logLevel is at least 5.
	 */
	public void d(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg) {
		if (LoggingManager.logLevel >= 5) {
			String consoleMsg = log(5, coRelationID,
					requestType, requestURL, responseCode, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.d(getTag(), consoleMsg);
		}
	}

	

	public void d(String coRelationID, String clearMsg) {
		if (LoggingManager.logLevel >= 5) {
			String consoleMsg = log(5, coRelationID, null, null,
					null, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.d(getTag(), consoleMsg);
		}
	}

	/**
	 * Info records use severity 4.
	 */
	public void i(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg) {
		if (LoggingManager.logLevel >= 4) {
			String consoleMsg = log(4, coRelationID, requestType,
					requestURL, responseCode, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.i(getTag(), consoleMsg);
		}
	}

	public void i(String coRelationID, String clearMsg) {
		if (LoggingManager.logLevel >= 4) {
			String consoleMsg = log(4, coRelationID, null, null,
					null, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.i(getTag(), consoleMsg);
		}
	}
	
	
	public boolean isPerformanceLoggingEnabled() {
		return LoggingManager.performance;
	}
	
	public String getApplicationId(){
		return LoggingManager.getInstance().getApplicationId();
	}
	
	public Context getApplicationContext(){
		return LoggingManager.getInstance().getApplicationContext();
	}

	/**
	 * Performance records use severity 10 and depend on the performance flag, not logLevel.
	 * Android's log shows them at debug level.
	 */
	public void p(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg) {
		if (LoggingManager.performance) {
			String consoleMsg = log(10, coRelationID,
					requestType, requestURL, responseCode, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.d(getTag(), consoleMsg);
		}
	}

	public void p(String coRelationID, String clearMsg) {
		if (LoggingManager.performance) {
			String consoleMsg = log(10, coRelationID, null,
					null, null, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.d(getTag(), consoleMsg);
		}
	}

	/**
	 * Warning records use severity 3.
	 */
	public void w(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg) {
		if (LoggingManager.logLevel >= 3) {
			String consoleMsg = log(3, coRelationID,
					requestType, requestURL, responseCode, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.w(getTag(), consoleMsg);
		}
	}

	public void w(String coRelationID, String requestType,
			String requestURL, String responseCode, String clearMsg,
			Throwable tr) {
		if (LoggingManager.logLevel >= 3) {
			String consoleMsg = log(3, coRelationID,
					requestType, requestURL, responseCode, clearMsg, tr);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.w(getTag(), consoleMsg, tr);
		}
	}

	public void w(String coRelationID, String clearMsg) {
		if (LoggingManager.logLevel >= 3) {
			String consoleMsg = log(3, coRelationID, null, null,
					null, clearMsg, null);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.w(getTag(), consoleMsg);
		}
	}

	public void w(String coRelationID, String clearMsg, Throwable tr) {
		if (LoggingManager.logLevel >= 3) {
			String consoleMsg = log(3, coRelationID, null, null,
					null, clearMsg, tr);
			if (LoggingManager.getInstance().logToAndroid())
				android.util.Log.w(getTag(), consoleMsg, tr);
		}
	}

}
