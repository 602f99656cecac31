package com.sybase.mobile.lib.client;

import com.sybase.mo.MoBinary;

/**
 * Class containing the RVS Response
 *
 */
class ResponseObject {
	
	/**
	 * Object containing the response
	 */
	MoBinary binary;
	
	/**
	 * Response string of RVS
	 */
	String sResponse;

	/**
	 * Flag to check whether streaming is enabled or not while reading the response
	 */
	boolean isStreamEnabled;
	
	/**
	 * default constructor of Response Object class
	 */
	public ResponseObject()
	{
		
	}
	

	/**
	 * Parameterized constructor of the Response object
	 * 
	 * @param moBinary Object containing the RVS response
	 * @param resp Response string of RVS
	 * @param flgStream Flag to check whether streaming is enabled or not while reading the response 
	 */
	public ResponseObject(MoBinary moBinary, String resp, boolean flgStream)
	{
		// The no-argument constructor leaves these fields null and false. They are
		// package-visible, so code in this package can fill them later.
		this.binary = moBinary;
		this.sResponse = resp;
		this.isStreamEnabled = flgStream;
	}
}
