package com.google.a;

import android.util.Log;

/**
 * The SDK's logger: a is debug, b is error, d is warning.
 */
public final class d {
	public static void a(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void a(Throwable e, String tag) {
		Log.e(tag, e.getMessage(), e);
	}

	public static void b(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.w(tag, msg);
	}
}
