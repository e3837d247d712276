/*
 * Immutable pair of an app's package name and data directory, set once in the constructor.
 */
package com.tm.sdk.common;

public class AppInfo {
	private final String appName;
	private final String dataDir;

	public AppInfo(String appName, String dataDir) {
		this.appName = appName;
		this.dataDir = dataDir;
	}

	public String getAppName() {
		return appName;
	}

	public String getDataDir() {
		return dataDir;
	}
}
