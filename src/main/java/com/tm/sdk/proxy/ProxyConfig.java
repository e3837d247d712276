package com.tm.sdk.proxy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The proxy's stored values, in the shared preferences file "tm_sdk_proxy" (for example
 * "userInfoStatus", where "2" means the traffic quota is used up).
 */
public class ProxyConfig {
	private static final String PREFS_NAME = "tm_sdk_proxy";

	private final SharedPreferences prefs;

	public ProxyConfig(Context c) {
		prefs = c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String def) {
		return prefs.getString(key, def);
	}
}
