package com.jalvonex.kuaiyou.http;

import android.content.Context;

import org.json.JSONObject;
import org.msgpack.MessagePack;

/**
 * Decodes the msgpack reply into the JSONObject {"c": code, "v": data} and hands it to
 * onSuccess; every failure goes to onFailure(Throwable) with the original Throwable. Built with
 * cache=true, it keeps the last reply with c=200 for its url, which getCache() gives back.
 */
public class MsgpackHttpResponseHandler extends ByteHttpResponseHandler {
	private static final String CACHE_PREFS = "http_cache";
	private static final MessagePack MSGPACK = new MessagePack();

	private final Context context;
	private final String url;
	private final boolean cache;

	public MsgpackHttpResponseHandler(Context context, String url, boolean cache) {
		this.context = context;
		this.url = url;
		this.cache = cache;
	}

	public void onSuccess(JSONObject response) {
	}

	public void onFailure(Throwable error) {
	}

	@Override
	public void onFailure(Throwable e, String errorResponse) {
		onFailure(e);
	}

	/** The reply text last kept for this url, or null. */
	protected String getCache() {
		return context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).getString(url, null);
	}

	@Override
	protected void handleSuccessByteMessage(int statusCode, Object byteResponse) {
		JSONObject response;
		try {
			response = new JSONObject(MSGPACK.read((byte[]) byteResponse).toString());
		} catch (Exception e) {
			// includes a reply with no body
			onFailure(e);
			return;
		}
		if (cache && response.optInt("c") == 200) {
			context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE).edit()
					.putString(url, response.toString()).commit();
		}
		onSuccess(response);
	}
}
