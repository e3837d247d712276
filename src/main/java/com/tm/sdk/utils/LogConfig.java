package com.tm.sdk.utils;

public class LogConfig {
	/** When true, CoreService logs every setting and asks the tunnel for a debug.log. */
	public static boolean DEBUG = false;
}
