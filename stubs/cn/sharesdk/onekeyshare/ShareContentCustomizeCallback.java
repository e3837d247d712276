/*
 * Stand-in for cn.sharesdk.onekeyshare.ShareContentCustomizeCallback of the ShareSDK one-key share
 * (not served by any Maven registry): lets the app change what goes to a platform.
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
