/*
 * Contract that every proxy backend implements and ProxyFacade delegates to. It covers the
 * lifecycle (start, stop, isAvailable, isStarted), socket connect and close through the proxy,
 * WebP capability checks, and accessors for configuration, device, location, sensor and session
 * data. NullProxyService implements it with null or no-op answers.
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

public abstract interface ProxyService {
  /**
   * CoreService catches the IOException in mode 0 and logs it, leaving the WebP fields unset.
   */
  public abstract WebpSupport checkWebpSupport(boolean forceWsgDecode) throws IOException;

  public abstract Socket connect(String host, int port, int timeout);

  public abstract void setupWebview(Context context);

  public abstract void close(Socket socket) throws IOException;

  public abstract boolean isAvailable();

  public abstract void start() throws ProxyException;

  public abstract void stop();

  public abstract Address getAddress();

  public abstract void resetNetwork();

  public abstract boolean isStarted();

  public abstract OperatorSettings getSettings();

  /**
   * ProxyFacade.getOperatorCode works out its own value from the IMSI instead of calling this.
   */
  public abstract String getOperatorCode();

  public abstract SdkConfig getNetworkConfig();

  public abstract ProxyConfig getProxyInfo();
  
  public abstract AppInfo getAppInfo();
  
  public abstract SimInfo getSimInfo();

  public abstract LocationInfo getLocationInfo();

  public abstract SensorInfo getSensorInfo();
  
  public abstract NetworkSettings getNetworkSettings();

  public abstract void updateProxy();

  public abstract String getSessionId();

  public abstract String getOrderUrl();

  public abstract String getServerInfo();
}
