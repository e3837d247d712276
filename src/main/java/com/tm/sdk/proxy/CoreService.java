/*
 * Configures and runs the local HTTP proxy handler. For each network type it reads the SDK
 * configuration through ProxyFacade, fills a SettingsBuilder with common values, destination, work
 * mode, WSP and WebP choices, serializes it and hands the bytes to HttpHandler. start pushes
 * settings for every type, starts the handler thread and polls until it binds a local port,
 * returning 0 or a status code. The change callbacks later re-push the settings, or rebuild only
 * the custom headers, and reload the handler. All instance methods share the one httpHandler,
 * which stop terminates and then sets to null.
 */
package com.tm.sdk.proxy;

import android.text.TextUtils;
import android.util.Log;

import com.mato.android.matoid.service.mtunnel.ClientType;
import com.mato.android.matoid.service.mtunnel.HttpHandler;
import com.mato.android.matoid.service.mtunnel.LogLevel;
import com.mato.android.matoid.service.mtunnel.SettingsBuilder;
import com.mato.android.matoid.service.mtunnel.WebpSupport;
import com.mato.android.matoid.service.mtunnel.WorkMode;
import com.mato.android.matoid.service.mtunnel.WspVersion;
import com.tm.sdk.common.AppInfo;
import com.tm.sdk.common.NetworkUtils;
import com.tm.sdk.config.NetworkSetting;
import com.tm.sdk.config.SdkConfig;
import com.tm.sdk.utils.LogConfig;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public final class CoreService {

  private static final String TAG = "CoreService";
  private static final int DEFAULT_TIMEOUT_MS = 2000;
  /**
   * Together these bound the bind wait: one 10 ms join, then up to 40 polls of 50 ms each, about 2
   * s in all before STATUS_TIMEOUT.
   */
  private static final int INITIAL_JOIN_MS = 10;
  private static final int POLL_JOIN_MS = 50;
  private static final int STOP_TIMEOUT_MS = 5000;
  /**
   * Codes start returns besides 0 for success: 1 when HttpHandler reports it is unavailable, 2
   * when the thread dies before binding or the first join is interrupted, and 3 when polling runs
   * out.
   */
  private static int STATUS_NOT_AVAILABLE = 1;
  private static int STATUS_START_FAILED = 2;
  private static int STATUS_TIMEOUT = 3;

  private static int currentStatus;
  /**
   * Settings are pushed into this handler before start() launches its thread; stop() sets the
   * field to null.
   */
  private HttpHandler httpHandler = new HttpHandler();

  /**
   * Mode 3 replaces the configured work mode with DEFAULT; every other mode keeps the setting's
   * own work mode.
   */
  private static WorkMode getWorkMode(NetworkSetting networkSetting) {
    return networkSetting.getMode() == 3 ? WorkMode.DEFAULT : networkSetting.getWorkMode();
  }

  public static void setPriority(int priority) {
    HttpHandler.setPriority(priority);
  }

  /**
   * If serializing fails for any reason, the error is logged and the handler is not called for
   * this network type.
   */
  private void sendSettings(SettingsBuilder settingBuilder, int networkType, boolean force) {
    byte[] setting = null;
    try {
      setting = settingBuilder.build().toByteArray();
    } catch (Throwable e) {
      Log.e(TAG, "Catch throwable when settingBuilder.toByteString: " + e.getMessage());
      return;
    }
    httpHandler.setSettings(setting, networkType, force);
  }

  private void fillCommonSettings(SettingsBuilder settingBuilder, SdkConfig networkConfig) {
    AppInfo appInfo = ProxyFacade.getAppInfo();
    settingBuilder.setClientType(ClientType.DEFAULT);
    settingBuilder.setAppName(appInfo.getAppName());
    settingBuilder.setId(ProxyFacade.getSimInfo().getDeviceId());
    settingBuilder.setLocalIp("127.0.0.1");
    settingBuilder.setLocalPort(8123);

    settingBuilder.setAccessLog(appInfo.getDataDir());
    settingBuilder.setHttpReadTimeout(networkConfig.getHttpReadTimeout());
    settingBuilder.setFilteredUrlRegex(networkConfig.getFilteredUrlRegex());
    settingBuilder.setAllowedUrlRegex(networkConfig.getAllowedUrlRegex());
    settingBuilder.setSpecialConnectRegex(networkConfig.getSpecialConnectRegex());
    settingBuilder.setCompressBody(networkConfig.isCompressBody());
    settingBuilder.setSpdyInitWindow(networkConfig.getSpdyInitWindow());
    String simOperator = ProxyFacade.getSettings().getProviderName();
    String[] headers = buildCustomHeaders(networkConfig, simOperator);
    for (int i = 0; i < headers.length; ++i) {
      settingBuilder.addCustomHeader(headers[i]);
    }

    // In debug builds the handler also gets DEBUG log level and a debug.log path in the same data
    // directory.
    if (LogConfig.DEBUG) {
      settingBuilder.setLogLevel(LogLevel.DEBUG);
      settingBuilder.setDebugLogPath(appInfo.getDataDir() + File.separator + "debug.log");
    }
  }

  /**
   * Applies one network type's destination, work mode, transport flags, WSP tunnel count and WebP
   * decision; applySettings performs the same steps inline.
   */
  private void fillNetworkSettings(SettingsBuilder settingBuilder, NetworkSetting networkSetting) {
    settingBuilder.setDestHost(networkSetting.getDestHost());
    settingBuilder.setDestPort(networkSetting.getDestPort());
    WorkMode workMode = networkSetting.getMode() == 3 ? WorkMode.DEFAULT : networkSetting.getWorkMode();
    settingBuilder.setWorkMode(workMode);
    settingBuilder.setBypassRemoteProxy(networkSetting.isBypassRemoteProxy());
    settingBuilder.setForceGzip(networkSetting.isForceGzip());
    settingBuilder.setUseUdp(networkSetting.isUseUdp());
    settingBuilder.setCompressionType(networkSetting.getCompressionType());
    if (!networkSetting.isUseWsp()) {
      settingBuilder.setUseWsp(false);
    } else {
      settingBuilder.setUseWsp(true);
      settingBuilder.setWspVersion(WspVersion.DEFAULT);
      settingBuilder.setWspTunnelNum(networkSetting.getWspTunnelNum());
    }

    // Mode 0 enables WebP only when the check returns SUPPORTED or the policy is 2. Otherwise WebP
    // is off and the work mode is forced back to DEFAULT, overriding the value set above. On
    // IOException the WebP fields are left unset.
    if (networkSetting.getMode() == 0) {
      try {
        WebpSupport webpSupportStatus = ProxyFacade.checkWebpSupport(networkSetting.isForceWsgDecode());
        Log.d(TAG, "webpsupport status is: " + webpSupportStatus.getValue());
        if (webpSupportStatus == WebpSupport.SUPPORTED) {
          settingBuilder.setUseWebp(true);
          settingBuilder.setWebpSupport(webpSupportStatus);
        } else if (networkSetting.getWebpPolicy() == 2) {
          settingBuilder.setUseWebp(true);
          settingBuilder.setWebpSupport(webpSupportStatus);
        } else {
          settingBuilder.setUseWebp(false);
          settingBuilder.setWorkMode(WorkMode.DEFAULT);
        }
      } catch (IOException e) {
        Log.e(TAG, "smart get webp support status error: " + e.getMessage());
      }
    } else if (networkSetting.getMode() == 1) {
      try {
        WebpSupport webpSupportStatus = ProxyFacade.checkWebpSupport(networkSetting.isForceWsgDecode());
        settingBuilder.setUseWebp(true);
        settingBuilder.setWebpSupport(webpSupportStatus);
      } catch (Exception e) {
        Log.e(TAG, "wsg get webp support status error: " + e.getMessage());
      }
    } else {
      settingBuilder.setUseWebp(false);
    }
  }

  /**
   * Runs only in debug builds and reads the builder after all overrides, so it shows the work mode
   * actually sent, e.g. DEFAULT when mode 0 found no WebP support.
   */
  private static void logSettings(NetworkSetting networkSetting, SettingsBuilder settingBuilder) {
    if (LogConfig.DEBUG) {
      Log.d(TAG, "set workMode: " + settingBuilder.getWorkMode());
      Log.d(TAG, "set appName: " + settingBuilder.getAppName());
      Log.d(TAG, "set id: " + settingBuilder.getId());
      Log.d(TAG, "set localIp: " + settingBuilder.getLocalIp());
      Log.d(TAG, "set localPort: " + settingBuilder.getLocalPort());
      Log.d(TAG, "set accesslog: " + settingBuilder.getAccessLog());
      Log.d(TAG, "set httpReadTimeout: " + settingBuilder.getHttpReadTimeout());
      Log.d(TAG, "set filteredUrlRegex: " + settingBuilder.getFilteredUrlRegex());
      Log.d(TAG, "set allowedUrlRegex: " + settingBuilder.getAllowedUrlRegex());
      Log.d(TAG, "set specialConnectRegex: " + settingBuilder.getSpecialConnectRegex());
      Log.d(TAG, "set compressBody: " + settingBuilder.getCompressBody());
      String customHeaders = "";
      // Each header is prefixed with ", ", so the logged list begins with a separator.
      for (int i = 0; i < settingBuilder.getCustomHeaderCount(); i++) {
        customHeaders = customHeaders + ", " + settingBuilder.getCustomHeader(i);
      }
      Log.d(TAG, "set custom headers: " + customHeaders);
      Log.d(TAG, "set destHost: " + settingBuilder.getDestHost());
      Log.d(TAG, "set destPort: " + settingBuilder.getDestPort());
      Log.d(TAG, "set compressionType: " + settingBuilder.getCompressionType());
      Log.d(TAG, "set bypassRemoteProxy: " + settingBuilder.getBypassRemoteProxy());
      Log.d(TAG, "set forceGzip: " + settingBuilder.getForceGzip());
      Log.d(TAG, "set force wsg decode: " + networkSetting.isForceWsgDecode());
      Log.d(TAG, "set useUdp: " + settingBuilder.getUseUdp());
      Log.d(TAG, "set useWsp: " + settingBuilder.getUseWsp());
      if (settingBuilder.getUseWsp()) {
        Log.d(TAG, "use wspVersion: " + settingBuilder.getWspVersion());
        Log.d(TAG, "use wspTunnelNum: " + settingBuilder.getWspTunnelNum());
      }
      Log.d(TAG, "set useWebp: " + settingBuilder.getUseWebp());
      Log.d(TAG, "set spdyInitWindow: " + settingBuilder.getSpdyInitWindow());
      if (LogConfig.DEBUG) {
        Log.d(TAG, "debug.log enabled");
      }
      Log.d(TAG, "-----------------END]");
      Log.d(TAG, "          ");
    }
  }

  /**
   * Builds headers in a fixed order: MATO-NET with the current network type name and provider,
   * MATO-VERSION with the SDK version and app version code, then the optional resolution, the
   * alias, EXIF and prefetch headers. The network name is read at call time, which is why
   * onNetworkChanged rebuilds the list.
   */
  private static String[] buildCustomHeaders(SdkConfig networkConfig, String providerName) {

    List<String> customHeaders = new ArrayList<String>();

    // Network, provider name
    String networkHeader = MessageFormat.format("MATO-NET: {0},{1}", NetworkUtils.getNetworkType().getName(), providerName);
    String versionHeader = MessageFormat.format("MATO-VERSION: {0},{1}", ProxyFacade.getVersion(), networkConfig.getVersionCode());
    customHeaders.add(networkHeader);
    customHeaders.add(versionHeader);
    // terminal resolution
    String resolution = ProxyFacade.getSimInfo().getResolution();
    if (!TextUtils.isEmpty(resolution)) {
      customHeaders.add("X-Maa-Terminal-Resolution: " + resolution);
    }
    // The alias is the CRC32 of the app name's bytes in the default charset, written as lowercase
    // hex without leading zeros, e.g. a checksum of 0x0000ABCD becomes "abcd".
    byte[] nameBytes = ProxyFacade.getAppInfo().getAppName().getBytes();
    CRC32 crc = new CRC32();
    crc.update(nameBytes);
    customHeaders.add("X-Maa-Alias: " + Long.toHexString(crc.getValue()));
    // The value is "no" when EXIF stripping is on and "yes" otherwise.
    customHeaders.add("X-Maa-Reserve-Exif: " + (networkConfig.isStripExif() ? "no" : "yes"));
    if (networkConfig.isPrefetching()) {
      customHeaders.add("X-Maa-Prefetching: ");
    }
    return customHeaders.toArray(new String[customHeaders.size()]);

  }

  /**
   * waitForBind treats any value above 0 as a successful bind.
   */
  public static int getBoundPort() {
    return HttpHandler.getLocalPort();
  }

  private String convertUrl(String originalUrl) {
    return httpHandler.convertUrl(originalUrl);
  }

  public static void setThreadCount(int count) {
    HttpHandler.setThreadCount(count);
  }

  /**
   * Pushes settings for all five network types, 0 and 2 to 4 first and type 1 last, passing force
   * to each call.
   */
  private void resetSettings(boolean force) {
    Log.d(TAG, "set settings to service, reset: " + force);
    applySettings(0, force);
    applySettings(2, force);
    applySettings(3, force);
    applySettings(4, force);
    applySettings(1, force);
  }

  /**
   * Debug-only label for a network type: 0 logs NONE:3G, 1 WIFI, and 2 to 4 log 2G, 3G and 4G; any
   * other value logs nothing.
   */
  private static void logNetworkSetting(int type) {
    if (LogConfig.DEBUG) {
      switch (type) {
        case 0:
          Log.d(TAG, "[---------NONE:3G SETTING");
        break;
        case 1:
          Log.d(TAG, "[---------WIFI SETTING");
        break;
        case 2:
          Log.d(TAG, "[---------2G SETTING");
        break;
        case 3:
          Log.d(TAG, "[---------3G SETTING");
        break;
        case 4:
          Log.d(TAG, "[---------4G SETTING");
        break;
      }
    }
  }

  private static int getActiveConnections() {
    return HttpHandler.getActiveConnections();
  }

  private HttpHandler getHttpHandler() {
    return httpHandler;
  }

  /**
   * Replaces only the handler's custom headers, rebuilt from the current provider and network,
   * without resending the full settings.
   */
  private void resetCustomHeaders() {
    String simOperator = ProxyFacade.getSettings().getProviderName();
    SdkConfig networkConfig = ProxyFacade.getNetworkConfig();
    String[] headers = buildCustomHeaders(networkConfig, simOperator);
    String str = "";
    httpHandler.setCustomHeaders(headers, headers.length);
    for (String ch : headers) {
      str += ch + ",";
    }
    Log.d(TAG, "resetCustomHeaders: " + str);
  }

  // polls until the handler thread has bound its local port, died or run out of attempts
  private int waitForBind() {
    // Stays START_FAILED unless the loop finds a bound port or runs out of attempts, so a thread
    // that exits early yields 2.
    int result = STATUS_START_FAILED;
    try {
      // An interrupt during this first join reaches the outer catch and ends the wait with
      // START_FAILED.
      httpHandler.join(INITIAL_JOIN_MS);
      for (int i = 0; ; i++) {
        // After 40 polls, about 2 s, the wait gives up with STATUS_TIMEOUT even though the thread
        // is still alive.
        if (i >= 40) {
          result = STATUS_TIMEOUT;
          break;
        }
        if (!httpHandler.isAlive()) {
          break;
        } else {
          // check handler status
          if (HttpHandler.getLocalPort() > 0) {
            // bind local port success
            result = 0;
            Log.d(TAG, "bind local port success");
            break;
          }
          try {
            // An interrupt here is ignored, and that attempt still counts toward the 40.
            httpHandler.join(POLL_JOIN_MS);
          } catch (InterruptedException e) {

          }
        }
      }
    } catch (InterruptedException e) {
      Log.e(TAG, e.getMessage(), e);
      return result;
    }

    return result;
  }

  /**
   * Settings for every network type are pushed before the thread starts, so they are in place when
   * it runs. The elapsed time is only logged.
   */
  public final int start() {

    if (!HttpHandler.isAvailable()) {
      return STATUS_NOT_AVAILABLE;
    }
    resetSettings(false);
    httpHandler.start();
    long startTime = System.currentTimeMillis();
    int result = waitForBind();
    long usedTime = System.currentTimeMillis() - startTime;
    Log.d(TAG, "service startup time used: " + usedTime);
    return result;
  }

  public final String proxifyUrl(String url) {
    // Passes an empty string and 0 as the handler's extra arguments.
    return httpHandler.proxifyUrl(url, "", 0);
  }

  /**
   * Builds the complete settings for one network type and sends them. If the config has no setting
   * for that type, it logs and sends nothing. resetSettings passes force false at start and true
   * from onSettingsChanged.
   */
  public final void applySettings(int networkType, boolean force) {
    SdkConfig networkConfig = ProxyFacade.getNetworkConfig();
    NetworkSetting networkSetting = networkConfig.getNetworkSetting(networkType);
    if (networkSetting == null) {
      Log.e(TAG, "Invalid network type: " + networkType);
      return;
    }

    if (LogConfig.DEBUG) {
      switch (networkType) {
        case 0:
          Log.d(TAG, "[---------NONE:3G SETTING");
        break;
        case 1:
          Log.d(TAG, "[---------WIFI SETTING");
        break;
        case 2:
          Log.d(TAG, "[---------2G SETTING");
        break;
        case 3:
          Log.d(TAG, "[---------3G SETTING");
        break;
        case 4:
          Log.d(TAG, "[---------4G SETTING");
        break;
      }
    }

    SettingsBuilder settingBuilder = new SettingsBuilder();
    fillCommonSettings(settingBuilder, networkConfig);
    settingBuilder.setDestHost(networkSetting.getDestHost());
    settingBuilder.setDestPort(networkSetting.getDestPort());
    // Mode 0 may reset this to DEFAULT below when WebP support is missing.
    WorkMode workMode = networkSetting.getMode() == 3 ? WorkMode.DEFAULT : networkSetting.getWorkMode();
    settingBuilder.setWorkMode(workMode);
    settingBuilder.setBypassRemoteProxy(networkSetting.isBypassRemoteProxy());
    settingBuilder.setForceGzip(networkSetting.isForceGzip());
    settingBuilder.setUseUdp(networkSetting.isUseUdp());
    settingBuilder.setCompressionType(networkSetting.getCompressionType());
    if (!networkSetting.isUseWsp()) {
      settingBuilder.setUseWsp(false);
    } else {
      settingBuilder.setUseWsp(true);
      settingBuilder.setWspVersion(WspVersion.DEFAULT);
      settingBuilder.setWspTunnelNum(networkSetting.getWspTunnelNum());
    }

    if (networkSetting.getMode() == 0) {
      try {
        WebpSupport webpSupportStatus = ProxyFacade.checkWebpSupport(networkSetting.isForceWsgDecode());
        Log.d(TAG, "webpsupport status is: " + webpSupportStatus.getValue());
        if (webpSupportStatus == WebpSupport.SUPPORTED) {
          settingBuilder.setUseWebp(true);
          settingBuilder.setWebpSupport(webpSupportStatus);
        } else if (networkSetting.getWebpPolicy() == 2) {
          settingBuilder.setUseWebp(true);
          settingBuilder.setWebpSupport(webpSupportStatus);
        } else {
          settingBuilder.setUseWebp(false);
          settingBuilder.setWorkMode(WorkMode.DEFAULT);
        }
      } catch (IOException e) {
        Log.e(TAG, "smart get webp support status error: " + e.getMessage());
      }
    } else if (networkSetting.getMode() == 1) {
      try {
        WebpSupport webpSupportStatus = ProxyFacade.checkWebpSupport(networkSetting.isForceWsgDecode());
        settingBuilder.setUseWebp(true);
        settingBuilder.setWebpSupport(webpSupportStatus);
      } catch (Exception e) {
        Log.e(TAG, "wsg get webp support status error: " + e.getMessage());
      }
    } else {
      // Every other mode, including 3, sends WebP off.
      settingBuilder.setUseWebp(false);
    }
    logSettings(networkSetting, settingBuilder);
    byte[] setting = null;
    try {
      setting = settingBuilder.build().toByteArray();
    } catch (Throwable e) {
      Log.e(TAG, "Catch throwable when settingBuilder.toByteString: " + e.getMessage());
      return;
    }
    httpHandler.setSettings(setting, networkType, force);
  }

  public final void setViaProxy(boolean viaProxy) {
    Log.d(TAG, "setViaProxy: " + viaProxy);
    // The handler takes the inverse flag: viaProxy true means direct false.
    httpHandler.setDirect(!viaProxy);
  }

  /**
   * Asks the handler to terminate, waits up to 5 s, interrupts it if it is still alive, then drops
   * the reference; the null check makes a second stop do nothing.
   */
  public final void stop() {
    if (httpHandler != null) {
      httpHandler.terminate();
      try {
        httpHandler.join(STOP_TIMEOUT_MS);
      } catch (InterruptedException e) {
        Log.w(TAG, "httpHandler interrupted when join: " + e.getMessage());
      }
      if (httpHandler.isAlive()) {
        Log.w(TAG, "httpHandler teminate time used > 5000");
        httpHandler.interrupt();
      }
      httpHandler = null;
    }
  }

  public final void setBufferSize(int buffSize) {
    httpHandler.setBufferSize(buffSize);
  }

  /**
   * Re-pushes all settings with force true, then reloads the handler with true.
   */
  public final void onSettingsChanged() {
    Log.d(TAG, "onSettinsChanged");
    resetSettings(true);
    httpHandler.reload(true);
  }

  /**
   * Reloads with false, then replaces the headers because MATO-NET holds the network type read at
   * build time. It finally routes through the proxy only if the backend reports that it has
   * started, and directly otherwise.
   */
  public final void onNetworkChanged() {
    Log.d(TAG, "onNetworkChanged");
    httpHandler.reload(false);
    String simOperator = ProxyFacade.getSettings().getProviderName();
    SdkConfig networkConfig = ProxyFacade.getNetworkConfig();
    String[] headers = buildCustomHeaders(networkConfig, simOperator);
    String str = "";
    httpHandler.setCustomHeaders(headers, headers.length);
    for (String ch : headers) {
      str += ch + ",";
    }
    Log.d(TAG, "resetCustomHeaders: " + str);
    setViaProxy(ProxyFacade.isStarted());
  }
}
