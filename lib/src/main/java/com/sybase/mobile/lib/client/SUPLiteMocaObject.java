package com.sybase.mobile.lib.client;

import com.sap.mobile.lib.sdmconnectivity.ISDMNetListener;
import com.sap.mobile.lib.sdmconnectivity.ISDMResponse;
import com.sybase.mo.MoParamList;
import com.sybase.mo.MocaObject;
import com.sybase.mobile.lib.log.LoggingManager;
import com.sybase.mobile.lib.log.ODPLogger;

/**
 * The class handles Messages from the server to client.
 * 
 * The message can be of the following kind:<br> 
 * 1. The server requests for the client to upload its log files to the configured location<br>
 * 2. The server asynchronously pushes data to the client<br>
 */
public class SUPLiteMocaObject extends MocaObject 
{
	/** 
	 * Constructor: The constructor takes the name of the object 
	 * @param sName String containing the name 
	 */
	public SUPLiteMocaObject(String sName) 
	{
		super(sName);

	}
	
	ODPLogger log = new ODPLogger();

	/**
	 * This method is implemented to facilitate MOCA callbacks. 
	 * The second parameter params is an object containing different parameters,
	 * called mo-params, in this case they are Message, Data and ClientId
	 * 
	 * @param componentName This provides the name of the component associated with the incoming message. 
	 * @param params the parameters of the asynchronous callback e.g. Message, ClientId and Data
	 */
	public void run(String componentName, MoParamList params) throws Exception 
	{
		/*
		 * If the string "Message" arrives in the parameter, it means that 
		 * data has pushed from the RVS Server 
		 */
		if (params.getMethodNameParam().getString().equals("Message")) 
		{ 
			log.i(null, "A push has been received");
			
			// Pushes that arrive before setPushHandler, or while it is null, are logged and
			// dropped.
			if (push != null)
			{ 
				log.i(null, "Push listener found, sending push data to listener");	
			
				log.p(null, "PUSH", null, null, "Push Received");
				SUPResponse supResponse = new SUPResponse("YYYY");			
				// The Data parameter bytes are decoded with the platform default charset.
				ISDMResponse response = supResponse.prepareResponse(new String(params
														   .getParamByName("Data")
														   .getBinary().getBytes())
														   .toString());
				// The correlation ID is read after prepareResponse so that it can tag the log line
				// once the listener returns.
				String coRelationID = supResponse.getCoRelationID();
				// The push has no originating request, so null is passed in its place.
				push.onSuccess(null, response); 
				log.p(coRelationID, "PUSH", null, null, "Push data passed to sdk");				
			}
		}
		
		/* If the string "Invoke" arrives in the parameter, it means that 
		 * the server requests for the client to upload its log files
		 * 
		 * The client then calls the respoective module with the capability to zip 
		 * the log files and upload them to a configurable location.  
		 */
		
		if (params.getMethodNameParam().getString().equals("Invoke")) 
		{ 	
			log.i(null, "Server request for sending logs received");
			
			LoggingManager mgr = LoggingManager.getInstance();
			mgr.sendLogFilesForServer();
		}
	}
	
	private ISDMNetListener push = null;
	
	/**
	 * Sets the message handler that would be called when a data is pushed by the server
	 * 
	 * @param push Listener for handling Messages from the server
	 */
	public void setPushHandler(ISDMNetListener push)
	{
		log.i(null, "Registering custom push listner");
		this.push = push;
	}
}
