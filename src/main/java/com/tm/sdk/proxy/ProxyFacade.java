/*
 * Static front for a swappable ProxyService. Each call reads the current backend under a lock and
 * delegates to it, so a backend installed with setBackend handles all later calls. Passing null
 * falls back to the shared NullProxyService. Only the version string, the IMSI hash and the
 * operator code are worked out here rather than in the backend.
 */
package com.tm.sdk.proxy;

import android.content.Context;

import com.mato.android.matoid.service.mtunnel.WebpSupport;
import com.tm.sdk.common.AppInfo;
import com.tm.sdk.common.NetworkSettings;
import com.tm.sdk.common.NetworkUtils;
import com.tm.sdk.common.OperatorSettings;
import com.tm.sdk.common.ProxyException;
import com.tm.sdk.common.SimInfo;
import com.tm.sdk.config.SdkConfig;
import com.tm.sdk.location.LocationInfo;
import com.tm.sdk.sensor.SensorInfo;

import java.io.IOException;
import java.net.Socket;

public final class ProxyFacade {

  private static final String VERSION = "3.4.0.286";
  
  
  private static Object lock;
  private static ProxyService backend;
  private static NullProxyService nullBackend;
  
  static 
	  {
	    // nullBackend is created before backend points at it, so a backend is always set from
	    // class load on.
	    nullBackend = new NullProxyService();
	    backend = nullBackend;
	    lock = new Object();
	  }

  public static WebpSupport checkWebpSupport(boolean forceWsgDecode) throws IOException {
    return getBackend().checkWebpSupport(forceWsgDecode);
  }

  public static Socket connect(String host, int port, int timeout) {
    return getBackend().connect(host, port, timeout);
  }

  public static void start() throws ProxyException{
    getBackend().start();
  }

  public static void setupWebview(Context c) {
    getBackend().setupWebview(c);
  }

  public static void setBackend(ProxyService service) {
    synchronized (lock) {
      if (service == null) {
        backend = nullBackend;
      } else {
        backend = service;
      }
    }
  }

  public static void close(Socket socket) throws IOException {
    getBackend().close(socket);
  }

  public static Address getAddress() {
    return getBackend().getAddress();
  }

  /**
   * The lock covers only this read. Each facade call fetches the backend once, so a swap between
   * two calls can route them to different backends.
   */
  private static ProxyService getBackend() {
    synchronized (lock) {
      return backend;
    }
  }

  private static void resetNetwork(boolean force) {
    getBackend().resetNetwork();
  }

  public static void stop() {
    getBackend().stop();
  }

  public static boolean isStarted() {
    return getBackend().isStarted();
  }

  public static OperatorSettings getSettings() {
    return getBackend().getSettings();
  }

  public static String getImsiHash() {
    // Relies on the backend's SimInfo, which the null backend returns as null.
    return NetworkUtils.hash(getSimInfo().getImsi());
  }

  public static String getOperatorCode() {
    // Compares the IMSI's leading digits, e.g. "46002…" gives "00" and "46001…" gives "01"; any
    // other prefix gives "Unknown". The IMSI must be non-null.
    String imsi = getSimInfo().getImsi();
    // map the IMSI prefix to an operator code
    String result = "Unknown";
    if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
      result = "00";
    } else if (imsi.startsWith("46001")) {
      result = "01";
    } else if (imsi.startsWith("46003")) {
      result = "03";
    }
    return result;
  }

  public static String getVersion() {
    return VERSION;
  }

  public static SdkConfig getNetworkConfig() {
    return getBackend().getNetworkConfig();
  }

  public static AppInfo getAppInfo() {
    return getBackend().getAppInfo();
  }

  public static SimInfo getSimInfo() {
    return getBackend().getSimInfo();
  }

  public static NetworkSettings getNetworkSettings() {
    return getBackend().getNetworkSettings();
  }

  public static LocationInfo getLocationInfo() {
    return getBackend().getLocationInfo();
  }

  public static SensorInfo getSensorInfo() {
    return getBackend().getSensorInfo();
  }

  public static ProxyConfig getProxyInfo() {
    return getBackend().getProxyInfo();
  }
  
  public static boolean isAvailable() {
    return getBackend().isAvailable();
  }

  public static void updateProxy() {
    getBackend().updateProxy();
  }

  public static String getSessionId() {
    return getBackend().getSessionId();
  }

  public static String getOrderUrl() {
    return getBackend().getOrderUrl();
  }

  public static String getServerInfo() {
    return getBackend().getServerInfo();
  }
}
