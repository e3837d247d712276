package com.tm.sdk.proxy;

/**
 * Host and port of the local tunnel.
 */
public class Address {
	private final String host;
	private final int port;

	public Address(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
