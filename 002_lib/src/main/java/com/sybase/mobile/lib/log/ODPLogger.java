package com.sybase.mobile.lib.log;

import android.content.Context;
import android.util.Log;

/**
 * Each entry is written to the log file through LoggingManager and, when Android logging is on,
 * also sent to the Android log under the tag "ODP".
 */
public class ODPLogger {
	private boolean logToAndroid = false;
    private LogFormat logFormat = new LogFormat();
    private Context contex = null;
    private String location = null;
	
    /**
     * Error entries use severity 2 and have no level check, so they are always written to the
     * file.
     */
    public void e(String coRelationID, String requestType, String requestURL, String responseCode, String msg) {
        String consoleMsg = log(2, coRelationID, requestType, requestURL, responseCode, msg, null);

        if(LoggingManager.getInstance().logToAndroid())
        	Log.e(getTag(), consoleMsg);
    }

    public void e(String coRelationID, String requestType, String requestURL, String responseCode,
                  String msg, Throwable tr) {
        String consoleMsg = log(2, coRelationID, requestType, requestURL, responseCode, msg, tr);
        
        if(LoggingManager.getInstance().logToAndroid())
        	Log.e(getTag(), consoleMsg, tr);
    }
    
    public void e(final String coRelationID, String cleartext){
  		
  		String consoleMsg = log(2,coRelationID,null,null,null,cleartext,null);
  		
  		// Android Logging
  		if(LoggingManager.getInstance().logToAndroid())
      	Log.e(getTag(),consoleMsg);
  			
  	} 
    
    public void e(final String coRelationID, String cleartext,Throwable ex){
		
		String consoleMsg = log(2,coRelationID,null,null,null,cleartext,ex);
		
		// Android Logging
		if(LoggingManager.getInstance().logToAndroid())
    	Log.e(getTag(),consoleMsg,ex);
			
	}
    

    private String getTag() {
        return "ODP";
    }

    /**
     * Writes the entry to the log file and builds the console text for it.
     *
     * @param severity log level of the entry
     * @param cleartext detail message text
     * @param ex exception to be logged
     * @return formatted message string for the console
     */
    public synchronized String log(int severity, String coRelationID, String requestType, String requestURL,
                                 String responseCode, String cleartext, Throwable ex) {
        // get caller code location information
        StringBuffer locationBuffer = new StringBuffer("(");
        // Frame 0 is log itself and frame 1 is the public wrapper (e, d, i, w, p), so frame 2 is
        // the code that called the wrapper. When log is called directly, frame 2 is the caller's
        // caller.
        StackTraceElement[] locationElements = new Throwable().fillInStackTrace().getStackTrace();
        // Falls back to frame 1 when the stack is too short to have a frame 2.
        int position = locationElements.length>2?2:1;
        StackTraceElement locationElement = locationElements[position];
        locationBuffer.append(locationElement.getClassName());
        locationBuffer.append(":");
        locationBuffer.append(locationElement.getMethodName());
        locationBuffer.append(":");
        locationBuffer.append(locationElement.getLineNumber());
        locationBuffer.append(")");
        String location = locationBuffer.toString();

        // The file gets the XML form, while the returned text is a separate plain form for the
        // Android log.
        String result = logFormat.toXMLFormat(severity, coRelationID, location, requestType, requestURL,
                responseCode, cleartext, ex);

        // This runs while holding this logger's lock, so threads sharing the logger write whole
        // entries one after another.
        LoggingManager.getInstance().writeLogMessage(result);

        // Console text is correlation id, location, message, request type, URL and response code,
        // skipping nulls, each followed by a space. Id "42" and message "done" give "42
        // (a.B:run:10) done ".
        StringBuffer res = new StringBuffer(512);
        System.currentTimeMillis();
        if (coRelationID != null)
            res.append(coRelationID).append(" ");
        if (location != null) 
            res.append(location).append(" ");
        if (cleartext != null)
            res.append(cleartext).append(" ");
        if (requestType != null) 
            res.append(requestType).append(" ");
        if (requestURL != null) 
            res.append(requestURL).append(" ");
        if (responseCode != null) 
            res.append(responseCode).append(" ");
        return res.toString();
    }

    public void d(String coRelationID, String requestType, String requestURL, String responseCode, String msg) {
        // The level is checked before log so that the stack walk and formatting are skipped when
        // debug (5) is off.
        if (LoggingManager.logLevel >= 5) {
            String consoleMsg = log(5, coRelationID, requestType, requestURL, responseCode, msg, null);
            if(LoggingManager.getInstance().logToAndroid())
            	Log.d(getTag(), consoleMsg);
        }
    }
    
    public void d(String coRelationID,String cleartext){
    	
    	 if (LoggingManager.logLevel >= 5) {
    	
    		String consoleMsg = log(5,coRelationID,null,null,null,cleartext,null);
    		if(LoggingManager.getInstance().logToAndroid())
            	Log.d(getTag(),consoleMsg);
        }
    		
    }

    
    public void i(String coRelationID,String requestType, String requestURL, String responseCode, String cleartext) {
        // Log.INFO is 4, which falls between warning (3) and debug (5) on this logger's scale.
        if (LoggingManager.logLevel >= Log.INFO) {
            String consoleMsg = log(Log.INFO,coRelationID, requestType, requestURL, responseCode,cleartext, null);
            if(LoggingManager.getInstance().logToAndroid())
            	Log.i(getTag(), consoleMsg);
        }
    }
    
    public void i(String coRelationID, String cleartext){
		
		if(LoggingManager.logLevel >= Log.INFO){
			String consoleMsg = log(Log.INFO,coRelationID,null,null,null,cleartext,null);
			if(LoggingManager.getInstance().logToAndroid())
            	Log.i(getTag(), consoleMsg);
		}
	}
    
	public boolean isPerformanceLoggingEnabled() {
        return LoggingManager.performance;
    }
	
	public String getApplicationId() {
        return LoggingManager.getInstance().getApplicationId();
    }

	public Context getApplicationContext() {
		return LoggingManager.getInstance().getApplicationContext();
	}

    public void p(String coRelationID, String requestType, String requestURL, String responseCode, String msg) {
        // Performance entries use severity 10 and are controlled only by the performance flag, not
        // by logLevel. They go to the Android log at debug level.
        if (LoggingManager.performance) {
            String consoleMsg = log(10, coRelationID, requestType, requestURL, responseCode, msg, null);
            if(LoggingManager.getInstance().logToAndroid())
            	Log.d(getTag(), consoleMsg);
        }
    }

    public void p(String coRelationID,String cleartext){
    	if(LoggingManager.performance){
    		String consoleMsg = log(10,coRelationID,null,null,null,cleartext,null);
    		if(LoggingManager.getInstance().logToAndroid())
            	Log.d(getTag(), consoleMsg);
    	}
    }


    public void w(String coRelationID, String requestType, String requestURL, String responseCode, String msg) {
        // Warnings use severity 3 and are written only when logLevel is at least 3.
        if (LoggingManager.logLevel >= 3) {
            String consoleMsg = log(3, coRelationID, requestType, requestURL, responseCode, msg, null);
            if(LoggingManager.getInstance().logToAndroid())
            	Log.w(getTag(), consoleMsg);
        }
    }

    public void w(String coRelationID, String requestType, String requestURL, String responseCode,
                        String msg, Throwable tr) {
        if (LoggingManager.logLevel >= 3) {
            String consoleMsg = log(3, coRelationID, requestType, requestURL, responseCode, msg, tr);
            if(LoggingManager.getInstance().logToAndroid())
            	Log.w(getTag(), consoleMsg, tr);
        }
    }
    
    public void w(String coRelationID,String cleartext){
		
		if(LoggingManager.logLevel >= 3){
			String consoleMsg = log(3,coRelationID,null,null,null,cleartext,null);
			if(LoggingManager.getInstance().logToAndroid())
            	Log.w(getTag(),consoleMsg);
		}
	}
	public void w(String coRelationID,String cleartext,Throwable ex){
		
		if(LoggingManager.logLevel >=3){
			String consoleMsg = log(3,coRelationID,null,null,null,cleartext,ex);
			if(LoggingManager.getInstance().logToAndroid())
            	Log.w(getTag(),consoleMsg,ex);
		}
	}
}
