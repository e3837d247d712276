/*
 * Wraps WebView load calls so that ProxyHooks.applyWebviewProxy runs before each load. The hook
 * takes no WebView argument, so its setting does not depend on which view is loading.
 */
package com.tm.sdk.instrumentation;

import android.webkit.WebView;

import com.tm.sdk.utils.ProxyHooks;

import java.util.Map;

public class WebviewInstrumentation {
	/**
	 * The null check only decides whether the hook runs; the load is called on webView either way,
	 * and url and headers go through unchanged.
	 */
	public static void loadUrl(WebView webView, String url){
		if (webView != null) {
			ProxyHooks.applyWebviewProxy();
		}
        webView.loadUrl(url);
	}

	public static void loadUrl(WebView webView, String url, Map<String, String> headers) {
        if (webView != null) {
			ProxyHooks.applyWebviewProxy();
		}
        webView.loadUrl(url, headers);
    }

	public static void loadData(WebView webView, String data, String mimeType, String encoding) {
		if (webView != null) {
			ProxyHooks.applyWebviewProxy();
		}
		webView.loadData(data, mimeType, encoding);
	}

	public static void loadDataWithBaseURL(WebView webView, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (webView != null) {
			ProxyHooks.applyWebviewProxy();
		}
        webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
