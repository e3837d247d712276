/*
 * Stand-in for cn.sharesdk.onekeyshare.OneKeyShareCallback, the share outcome listener that goes
 * with the ShareSDK one-key share (not served by any Maven registry): it passes the outcome to
 * the handler as message 1 (shared), 0 (failed) or 2 (cancelled).
 */
package cn.sharesdk.onekeyshare;

import android.os.Handler;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OneKeyShareCallback implements PlatformActionListener {
	private final Handler handler;

	public OneKeyShareCallback(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		handler.sendEmptyMessage(0);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		handler.sendEmptyMessage(2);
	}
}
