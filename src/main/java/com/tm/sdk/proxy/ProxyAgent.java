package com.tm.sdk.proxy;

import android.content.Context;

import com.tm.sdk.common.NetworkUtils;
import com.tm.sdk.common.ProxyException;

/**
 * Builds the running backend, hands it to ProxyFacade and starts it.
 */
final class ProxyAgent {
	/**
	 * The one caller of Proxy.start (ActivityInstrumentation) passes the subscriber id, which
	 * becomes the SimInfo's IMSI. A failed start throws ProxyException with CoreService's code.
	 */
	static void start(Context c, String imsi, boolean webviewSupported) throws ProxyException {
		NetworkUtils.init(c);
		ProxyFacade.setBackend(new CoreProxyService(c, imsi));
		ProxyFacade.start();
		if (webviewSupported) {
			ProxyFacade.setupWebview(c);
		}
	}
}
