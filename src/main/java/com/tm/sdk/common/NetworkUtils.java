/*
 * Answers the current network type from the context stored by init and hashes strings with MD5.
 * The context is null until init runs, and getNetworkType dereferences it, so init must come
 * first. A connected network that is not WiFi is reported as MOBILE, ethernet included.
 */
package com.tm.sdk.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.security.MessageDigest;

public class NetworkUtils {
	public enum NetworkType {
		NONE, WIFI, MOBILE;

		public String getName() {
			// Lower-case constant name, e.g. "wifi".
			return name().toLowerCase();
		}
	}

	private static Context context;

	/** Set by ProxyAgent.start, before CoreService asks for the network type. */
	public static void init(Context c) {
		context = c.getApplicationContext();
	}

	public static NetworkType getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetworkType.NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
	}

	/** MD5 of the UTF-8 bytes in lower-case hex, 32 digits. */
	public static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// BigInteger drops leading zero digits, so %032x pads them back, e.g. a digest
			// starting with byte 0x0a still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Checked failures surface as an unchecked IllegalStateException instead of a fallback
			// value.
			throw new IllegalStateException(e);
		}
	}
}
