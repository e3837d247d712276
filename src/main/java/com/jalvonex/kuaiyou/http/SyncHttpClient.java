package com.jalvonex.kuaiyou.http;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs each request on the calling thread; the handler's callbacks come before the call returns
 * when the handler was made on a thread with no Looper.
 */
public abstract class SyncHttpClient extends AsyncHttpClient {

	/** Overridden by every caller; nothing here calls it. */
	public abstract String onRequestFailed(Throwable error, String content);

	/** contentType is not sent: the request is rebuilt from the entity alone (callers pass null). */
	public void post(Context context, String url, HttpEntity entity, String contentType,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest(new HttpPost(url), entity, responseHandler);
	}

	@Override
	protected void sendRequest(HttpUriRequest request, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
		newRequest(request, entity, responseHandler).run();
	}
}
