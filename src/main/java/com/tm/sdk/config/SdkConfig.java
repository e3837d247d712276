package com.tm.sdk.config;

/**
 * The SDK's network configuration. An empty one (no-arg constructor) has no setting for any
 * network type, so CoreService sends the tunnel nothing; the running backend uses one setting
 * for every type.
 */
public class SdkConfig {
	private final NetworkSetting networkSetting;
	private int httpReadTimeout = 30000;
	private String filteredUrlRegex = "";
	private String allowedUrlRegex = "";
	private String specialConnectRegex = "";
	private boolean compressBody;
	private int spdyInitWindow;
	private String versionCode = "0";
	private boolean stripExif;
	private boolean prefetching;

	public SdkConfig() {
		this(null);
	}

	public SdkConfig(NetworkSetting networkSetting) {
		this.networkSetting = networkSetting;
	}

	/** Null for a type without a setting; the types are 0 none, 1 WiFi, 2 2G, 3 3G, 4 4G. */
	public NetworkSetting getNetworkSetting(int networkType) {
		return networkType >= 0 && networkType <= 4 ? networkSetting : null;
	}

	public int getHttpReadTimeout() {
		return httpReadTimeout;
	}

	public String getFilteredUrlRegex() {
		return filteredUrlRegex;
	}

	public String getAllowedUrlRegex() {
		return allowedUrlRegex;
	}

	public String getSpecialConnectRegex() {
		return specialConnectRegex;
	}

	public boolean isCompressBody() {
		return compressBody;
	}

	public int getSpdyInitWindow() {
		return spdyInitWindow;
	}

	/** A String, so that MessageFormat puts it into MATO-VERSION without digit grouping. */
	public String getVersionCode() {
		return versionCode;
	}

	public boolean isStripExif() {
		return stripExif;
	}

	public boolean isPrefetching() {
		return prefetching;
	}
}
