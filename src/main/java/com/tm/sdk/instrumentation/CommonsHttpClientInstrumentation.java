/*
 * Routes Commons HttpClient requests through the SDK proxy: before a method executes, the host
 * configuration in use takes the address from Proxy.getAddress, unless it already names both a
 * proxy host and a proxy port.
 */
package com.tm.sdk.instrumentation;

import android.util.Log;

import com.tm.sdk.proxy.Address;
import com.tm.sdk.proxy.Proxy;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.http.HttpException;

public class CommonsHttpClientInstrumentation {
	private static final String TAG = "CommonsHttpClientInstrumentation";

	/**
	 * A configuration that already has a proxy host and a port other than -1 is left alone.
	 * Nothing changes when Proxy.getAddress returns null, so the request then goes out as
	 * configured.
	 */
	private static void applyProxy(HostConfiguration config) {
		if (config != null
				&& (config.getProxyHost() == null || config.getProxyPort() == -1)) {
			Address addr = Proxy.getAddress();
			if (addr != null) {
				config.setProxy(addr.getHost(), addr.getPort());
			}
		}
	}

	public static int executeMethod(HttpClient client, HostConfiguration config, HttpMethod method, HttpState state) throws IOException, HttpException {
		Log.d(TAG, "executeMethod 3");
		if (config != null) {
			applyProxy(config);
		} else if (client != null) {
			applyProxy(client.getHostConfiguration());
		}
		return client.executeMethod(config, method, state);
	}

}
