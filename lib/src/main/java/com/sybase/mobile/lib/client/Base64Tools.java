package com.sybase.mobile.lib.client;

import android.util.Base64;

/**
 * Base64 text of binary data, on one line.
 */
public final class Base64Tools {

	private Base64Tools() {
	}

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
