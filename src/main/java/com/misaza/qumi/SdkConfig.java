/*
 * Holds the server host name and a connect flag that starts true before any attempt.
 */
package com.misaza.qumi;

public final class SdkConfig {
	
	public static final CharSequence host = "exp.qumi.com";
	
	public static Boolean connected = true;
}
