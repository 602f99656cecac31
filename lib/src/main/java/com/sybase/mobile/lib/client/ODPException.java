package com.sybase.mobile.lib.client;

/**
 * This exception is thrown when the there are invalid input
 * or network issues or internal failures during the sync process
 * between the mobile client and server
 */
public class ODPException extends RuntimeException{
	
    /**
     * Extends RuntimeException, so throwers need no throws clause and callers are not forced to
     * catch it. Keep this value fixed so serialized instances still match the class.
     */
    private static final long serialVersionUID = 1370109203734122527L;
    
    public static final int ANY_INPUT_FIELD_NULL = 70000;
    public static final int APPLICATION_USER_ALREADY_REGISTERED = 70001;
    public static final int APPLICATION_USER_NOT_REGISTERED = 70002;
    public static final int REGISTRATION_FAILED_UNKNOWN_ERROR = 70003;
    public static final int REGISTRATION_LISTENER_NULL = 70004;
    public static final int SUP_INTERNAL_PARSING_ERROR = 70005;
    public static final int EMPTY_RESPONSE_FROM_SERVER = 70006;
    public static final int SINGLETON_INITIALIZATION_FAILED = 70007;
    public static final int APPLICATION_ID_NULL = 71001;
    public static final int JSON_PARSING_FAILED = 71002;
    
    //Operation related errors
    public static final int INVALID_MODULE_ID = 73004;
    
	/**
	 * Stays 0 when the exception is built from a message only.
	 */
	private int errorCode = 0;
	
    /**
     * Constructor with an error code
     * @param code
     */
    public ODPException(int 	code) {
        super ();
        this.errorCode = code;
    }

    /**
     * Parameterized constructor
     * @param exceptionMessage
     */
    public ODPException(String 		exceptionMessage) {
        super (exceptionMessage);
    }
    
    public ODPException(int code, String exceptionMessage) {
        super (exceptionMessage);
        this.errorCode = code;
    }
    
    /**
     * returns error code
     * 
     * @return int Error code
     */
    public int getErrorCode() {
    	return this.errorCode;
    }
    
    @Override
    public String toString(){
    	String sMsg = "Error: " + errorCode;
    	// For example, code 70006 with message "no data" gives "Error: 70006 Message: no data";
    	// with an empty or no message it gives only "Error: 70006".
    	if (this.getMessage() != null && !"".equals(this.getMessage())) {
    		sMsg +=(" Message: " + this.getMessage());
    	}
    		
    	return sMsg;
    }
}
