package com.jalvonex.kuaiyou.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;

/**
 * Base of the response handlers. Messages go through a Handler on the Looper of the thread that
 * made the handler; on a thread with no Looper they are handled at once on the sending thread.
 */
public abstract class AsyncHttpResponseHandler {
	protected static final int FAILURE_MESSAGE = 1;

	private Handler handler;

	public AsyncHttpResponseHandler() {
		if (Looper.myLooper() != null) {
			handler = new Handler(Looper.myLooper()) {
				@Override
				public void handleMessage(Message msg) {
					AsyncHttpResponseHandler.this.handleMessage(msg);
				}
			};
		}
	}

	public void onFailure(Throwable error, String content) {
	}

	/** Reads the reply and sends a success or failure message. */
	abstract void sendResponseMessage(HttpResponse response);

	// No handler overrides a start or finish callback, so these send nothing.
	void sendStartMessage() {
	}

	void sendFinishMessage() {
	}

	protected void sendFailureMessage(Throwable e, String responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody }));
	}

	protected void sendFailureMessage(Throwable e, byte[] responseBody) {
		sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[] { e, responseBody }));
	}

	protected void handleFailureMessage(Throwable e, String responseBody) {
		onFailure(e, responseBody);
	}

	protected void handleMessage(Message msg) {
		if (msg.what == FAILURE_MESSAGE) {
			Object[] response = (Object[]) msg.obj;
			Object body = response[1];
			String text = null;
			if (body instanceof byte[]) {
				try {
					text = new String((byte[]) body, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always there
				}
			} else {
				text = (String) body;
			}
			handleFailureMessage((Throwable) response[0], text);
		}
	}

	protected void sendMessage(Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		} else {
			handleMessage(msg);
		}
	}

	protected Message obtainMessage(int what, Object obj) {
		return Message.obtain(handler, what, obj);
	}
}
