package com.sybase.mobile.lib.client;

import java.security.SecureRandom;

/**
 * Helpers shared by the request, log and trace code.
 */
public class SUPAndroidGlueUtil {

	private static final String CHARS = "0123456789ABCDEF";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns a random id of the given number of hex characters, used as a correlation id.
	 */
	public String generateGUID(int length) {
		StringBuilder id = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			id.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return id.toString();
	}
}
