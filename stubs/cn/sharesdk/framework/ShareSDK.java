/*
 * Stand-in for cn.sharesdk.framework.ShareSDK (the ShareSDK share service, not served by any Maven
 * registry). Nothing is sent anywhere: platforms report their actions to the listener as done.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(Context context, String name) {
		if (SinaWeibo.NAME.equals(name)) {
			return new SinaWeibo(context);
		}
		return new Platform(context, name);
	}
}
