package com.tm.sdk.common;

/**
 * A failed proxy start; the code is what Proxy.start returns to its caller.
 */
public class ProxyException extends Exception {
	private final int errorCode;

	public ProxyException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
