/*
 * Immutable record of a subscriber id, device id and screen resolution, set together in the
 * constructor and only read back.
 */
package com.tm.sdk.common;

public class SimInfo {
	private final String imsi;
	private final String deviceId;
	private final String resolution;

	public SimInfo(String imsi, String deviceId, String resolution) {
		this.imsi = imsi;
		this.deviceId = deviceId;
		this.resolution = resolution;
	}

	public String getImsi() {
		return imsi;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/** "widthxheight" in pixels. */
	public String getResolution() {
		return resolution;
	}
}
