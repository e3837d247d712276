/*
 * Static public entry point. start builds a ProxyConfig and starts ProxyAgent once, recording
 * success in running. Most other calls forward to ProxyFacade only while running is true and
 * return null otherwise. The webview flag is kept so start can pass it on, or it is applied at
 * once if the proxy is already running.
 */
package com.tm.sdk.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tm.sdk.common.ProxyException;

import java.io.IOException;
import java.net.Socket;
import java.text.MessageFormat;

public class Proxy {

  private static boolean running;
  private static boolean webviewSupported;
  private static ProxyConfig config;
  private static String TAG = "MAA";

  static {
      running = false;
      webviewSupported = false;
  }

  public synchronized static void close(Socket socket) throws IOException {
    if (running) {
      ProxyFacade.close(socket);
    }
  }

  public synchronized static Socket connect(String host, int port, int timeout) {
    if (running) {
      return ProxyFacade.connect(host, port, timeout);
    }

    return null;
  }

  public static Address getAddress() {
    return running ? ProxyFacade.getAddress() : null;
  }

  public synchronized static String getOrderUrl() {
    return running ? ProxyFacade.getOrderUrl() : null;
  }

  public static String getProxifiedUrl(String originalUrl) {// 生成的代理URL
    String proxifiedUrl = originalUrl;
    if (!TextUtils.isEmpty(originalUrl)) {
      Address address = getAddress();
      if (address != null) {
        String prefix = "";
        int prefixIndex = originalUrl.indexOf("://");
        if (prefixIndex != -1) {
          prefix = originalUrl.substring(0, prefixIndex + 3);
          originalUrl = originalUrl.substring(prefixIndex + 3);
        }
        proxifiedUrl = MessageFormat.format("{0}{1}:{2}/{3}", prefix, address.getHost(), String.valueOf(address.getPort()), originalUrl);
      }
    }
    return proxifiedUrl;
  }

  public static boolean isTrafficQuotaExceeded() {
    // Reads the config that start assigns, so start must have run first; only the value "2" counts
    // as exceeded.
    String status = config.getString("userInfoStatus", "");
    if (status.equals("2")) {
      return true;
    } else {
      return false;
    }
  }

  public static synchronized int start(Context c, String imsi) {
    // A new ProxyConfig replaces the old one on every call, even when the proxy is already
    // running.
    config = new ProxyConfig(c);
    int result = 0;
    if (running) {
      Log.d(TAG, "Maa proxy is already running.");
    } else {
      try {
        ProxyAgent.start(c, imsi, webviewSupported);
        running = true;
      } catch (ProxyException e) {
        Log.e(TAG, "Fialed to initialize the proxy: " + e.getMessage());
        // Returns 0 on success or when already running, the exception's code on ProxyException,
        // and -6 for any other throwable; running stays false on failure.
        result = e.getErrorCode();
      } catch (Throwable e) {
        Log.e(TAG, "Error occurred while starting the Maa proxy:" + e.getMessage());
        result = -6;
      }
    }
    return result;
  }

  public static synchronized void stop() {
    ProxyFacade.stop();
    running = false;
  }

  public static void supportWebview(Context c) {
    webviewSupported = true;
    if (running) {
      ProxyFacade.setupWebview(c);
    }
  }

  public synchronized static void update() {
    ProxyFacade.updateProxy();
  }
}
