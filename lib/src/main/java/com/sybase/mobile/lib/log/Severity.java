package com.sybase.mobile.lib.log;

/**
 * Names of the severities ODPLogger writes; LogFormat keeps the first letter of the name.
 */
public final class Severity {

	private Severity() {
	}

	public static String toString(int severity) {
		switch (severity) {
		case 2:
			return "error";
		case 3:
			return "warning";
		case 4:
			return "info";
		case 5:
			return "debug";
		case 10:
			return "performance";
		default:
			return "unknown";
		}
	}
}
