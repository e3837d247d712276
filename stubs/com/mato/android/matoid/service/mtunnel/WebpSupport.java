/*
 * Stands in for the native mtunnel engine (the local proxy tunnel), which can't be had.
 */
package com.mato.android.matoid.service.mtunnel;

public enum WebpSupport {
	SUPPORTED(1);

	private final int value;

	WebpSupport(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
