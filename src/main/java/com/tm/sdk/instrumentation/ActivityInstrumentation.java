package com.tm.sdk.instrumentation;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.tm.sdk.proxy.Proxy;

public class ActivityInstrumentation {
	// Starts the proxy with the subscriber id before the layout is set
	public static void setContentView(Activity activity, int layoutResID) {
		Proxy.supportWebview(activity);
		TelephonyManager mgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId needs phone-state permission and may return null, for example with no
		// SIM; without the permission null is passed to Proxy.start.
		String subscriberId = null;
		try {
			subscriberId = mgr.getSubscriberId();
		} catch (SecurityException e) {
		}
		Proxy.start(activity, subscriberId);
		activity.setContentView(layoutResID);
	}
}
