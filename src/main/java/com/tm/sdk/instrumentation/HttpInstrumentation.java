/*
 * Replacements for URL.openConnection and the HttpClient.execute overloads. Each execute variant
 * first lets ProxyHooks.applyProxy act on the client, then delegates with its arguments unchanged,
 * so the result and any exception come from the client itself. openConnection instead asks
 * ProxyHooks for a java.net.Proxy and opens the connection through it.
 */
package com.tm.sdk.instrumentation;

import com.tm.sdk.utils.ProxyHooks;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public final class HttpInstrumentation {
	/**
	 * A null result from ProxyHooks.getProxy means no proxy is in play, and the connection is then
	 * opened directly, just as URL.openConnection would do.
	 */
	public static URLConnection openConnection(URL url)
			throws IOException {
		Proxy proxy = ProxyHooks.getProxy();
		if (proxy != null) {
			return url.openConnection(proxy);
		}
		return url.openConnection();
	}


	/**
	 * ProxyHooks.applyProxy receives only the client, so any proxy setting has to be made on the
	 * client before execute reads it; target, request and handler pass through untouched.
	 */
	public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request,
								ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {

		ProxyHooks.applyProxy(client);
		return client.execute(target, request, responseHandler);
	}

	public static <T> T execute(HttpClient client, HttpHost target, HttpRequest request,
								ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		ProxyHooks.applyProxy(client);
		return client.execute(target, request, responseHandler, context);
	}


	public static <T> T execute(HttpClient client, HttpUriRequest request,
								ResponseHandler<? extends T> responseHandler)
			throws IOException, ClientProtocolException {
		ProxyHooks.applyProxy(client);
		return client.execute(request, responseHandler);
	}

	public static <T> T execute(HttpClient client, HttpUriRequest request,
								ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException, ClientProtocolException {
		ProxyHooks.applyProxy(client);
		return client.execute(request, responseHandler, context);
	}

	/**
	 * The overloads without a ResponseHandler return the raw HttpResponse, which leaves the caller
	 * to consume its entity; the proxy step is the same as in the handler variants.
	 */
	public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request)
			throws IOException
	{
		ProxyHooks.applyProxy(client);
		return client.execute(target, request);
	}

	public static HttpResponse execute(HttpClient client, HttpHost target, HttpRequest request,
									   HttpContext context)
			throws IOException
	{
		ProxyHooks.applyProxy(client);
		return client.execute(target, request, context);
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request)
			throws IOException
	{
		ProxyHooks.applyProxy(client);
		return client.execute(request);
	}

	public static HttpResponse execute(HttpClient client, HttpUriRequest request, HttpContext context)
			throws IOException
	{
		ProxyHooks.applyProxy(client);
		return client.execute(request, context);
	}

}
