package com.jalvonex.kuaiyou.http;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Runs each request on a thread pool (AsyncHttpRequest signs and sends it) and reports to the
 * handler. The Context arguments are not used.
 */
public class AsyncHttpClient {
	private final DefaultHttpClient httpClient;
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	public AsyncHttpClient() {
		HttpParams params = new BasicHttpParams();
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		get(null, url, null, responseHandler);
	}

	public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		get(null, url, params, responseHandler);
	}

	public void get(Context context, String url, AsyncHttpResponseHandler responseHandler) {
		get(context, url, null, responseHandler);
	}

	public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		sendRequest(new HttpGet(getUrlWithQueryString(url, params)), null, responseHandler);
	}

	/**
	 * AsyncHttpRequest rebuilds every non-GET request as a POST carrying the entity given to its
	 * constructor, so a body goes there. Each request gets its own HttpContext; cookies stay in
	 * the client.
	 */
	protected void sendRequest(HttpUriRequest request, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		threadPool.submit(newRequest(request, entity, responseHandler));
	}

	AsyncHttpRequest newRequest(HttpUriRequest request, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		return new AsyncHttpRequest(httpClient, new BasicHttpContext(), request, responseHandler, entity);
	}

	static String getUrlWithQueryString(String url, RequestParams params) {
		if (params != null) {
			String query = params.getParamString();
			if (query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
		}
		return url;
	}
}
