/*
 * Null-object backend that ProxyFacade uses whenever no real ProxyService is installed. It reports
 * unavailable and not started, does nothing on start, stop, close or update, and returns null for
 * sockets, addresses, and device, app and network info. Callers reaching it through the facade
 * must handle those null results.
 */
package com.tm.sdk.proxy;

import android.content.Context;

import com.mato.android.matoid.service.mtunnel.WebpSupport;
import com.tm.sdk.common.AppInfo;
import com.tm.sdk.common.NetworkSettings;
import com.tm.sdk.common.OperatorSettings;
import com.tm.sdk.common.ProxyException;
import com.tm.sdk.common.SimInfo;
import com.tm.sdk.config.SdkConfig;
import com.tm.sdk.location.LocationInfo;
import com.tm.sdk.sensor.SensorInfo;

import java.io.IOException;
import java.net.Socket;

public final class NullProxyService implements ProxyService {
  @Override
  public final WebpSupport checkWebpSupport(boolean forceWsgDecode) throws IOException {
    return null;
  }

  @Override
  public final Socket connect(String host, int port, int timeout) {
    return null;
  }

  @Override
  public final void setupWebview(Context c) {}

  @Override
  public final void close(Socket socket) throws IOException {}

  @Override
  public final boolean isAvailable() {
    return false;
  }

  @Override
  public final void start() throws ProxyException{
  }

  @Override
  public final void stop() {}

  @Override
  public final Address getAddress() {
    return null;
  }

  @Override
  public final void resetNetwork() {}

  @Override
  public final boolean isStarted() {
    return false;
  }

  @Override
  public final OperatorSettings getSettings() {
    return null;
  }

  @Override
  public final String getOperatorCode() {
    // Matches the "Unknown" that ProxyFacade.getOperatorCode returns when no IMSI prefix matches.
    return "Unknown";
  }

  @Override
  public final SdkConfig getNetworkConfig() {
    // Returns a new default SdkConfig on each call rather than null, so config readers get a
    // usable object, though never the same one twice.
    return new SdkConfig();
  }

  @Override
  public final ProxyConfig getProxyInfo() {
    return null;
  }

  @Override
  public final AppInfo getAppInfo() {
    return null;
  }
  
  @Override
  public final SimInfo getSimInfo() {
    return null;
  }

  @Override
  public final LocationInfo getLocationInfo() {
    return null;
  }

  @Override
  public final SensorInfo getSensorInfo() {
    return null;
  }
  
  @Override
  public final NetworkSettings getNetworkSettings() {
    return null;
  }

  @Override
  public final void updateProxy() {}

  @Override
  public final String getSessionId() {
    return null;
  }

  @Override
  public final String getOrderUrl() {
    return null;
  }

  @Override
  public final String getServerInfo() {
    return null;
  }
}
