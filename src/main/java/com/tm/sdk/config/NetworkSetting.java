/*
 * Holds one network type's tunnel settings as read-only values. With no setters and no constructor
 * arguments, every instance keeps the defaults below.
 */
package com.tm.sdk.config;

import com.mato.android.matoid.service.mtunnel.WorkMode;

/**
 * How the tunnel works on one network type. The defaults send traffic straight to the origin:
 * no remote proxy host, no webp (mode 2).
 */
public class NetworkSetting {
	private int mode = 2;
	private WorkMode workMode = WorkMode.DEFAULT;
	private String destHost = "";
	private int destPort;
	/**
	 * True by default, matching the empty destination host and port 0.
	 */
	private boolean bypassRemoteProxy = true;
	private boolean forceGzip;
	private boolean useUdp;
	/**
	 * The numeric fields left unset start at 0 and the boolean ones at false.
	 */
	private int compressionType;
	private boolean useWsp;
	private int wspTunnelNum;
	private boolean forceWsgDecode;
	private int webpPolicy;

	public int getMode() {
		return mode;
	}

	public WorkMode getWorkMode() {
		return workMode;
	}

	public String getDestHost() {
		return destHost;
	}

	public int getDestPort() {
		return destPort;
	}

	public boolean isBypassRemoteProxy() {
		return bypassRemoteProxy;
	}

	public boolean isForceGzip() {
		return forceGzip;
	}

	public boolean isUseUdp() {
		return useUdp;
	}

	public int getCompressionType() {
		return compressionType;
	}

	public boolean isUseWsp() {
		return useWsp;
	}

	public int getWspTunnelNum() {
		return wspTunnelNum;
	}

	public boolean isForceWsgDecode() {
		return forceWsgDecode;
	}

	public int getWebpPolicy() {
		return webpPolicy;
	}
}
