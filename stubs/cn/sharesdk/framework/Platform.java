/*
 * Stand-in for cn.sharesdk.framework.Platform of the ShareSDK share service (not served by any
 * Maven registry). Nothing is sent anywhere: a follow or a share is reported as done to the
 * PlatformActionListener, from a worker thread as the service does.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class Platform {
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;

	/** What is shared; nothing is sent, so it holds nothing. */
	public static class ShareParams {
	}

	public Platform(Context context, String name) {
	}

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void followFriend(String account) {
		reportComplete(ACTION_FOLLOWING_USER);
	}

	public void share(ShareParams params) {
		reportComplete(ACTION_SHARE);
	}

	private void reportComplete(final int action) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				l.onComplete(Platform.this, action, new HashMap<String, Object>());
			}
		}, "ShareSDK");
		worker.setDaemon(true);
		worker.start();
	}
}
