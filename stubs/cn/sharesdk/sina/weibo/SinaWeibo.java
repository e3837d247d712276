/*
 * Stand-in for cn.sharesdk.sina.weibo.SinaWeibo, the Sina Weibo platform of the ShareSDK share
 * service (not served by any Maven registry); it works as the stand-in Platform.
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, NAME);
	}
}
