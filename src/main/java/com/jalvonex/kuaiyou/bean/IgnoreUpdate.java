/*
 * Holds one row read back from the ignore_update table. It is built once through the constructor,
 * and it has getters but no setters.
 */
package com.jalvonex.kuaiyou.bean;

/**
 * 忽略更新表 ignore_update 的一行
 */
public class IgnoreUpdate {
	private String appName;
	private String packageName;
	private String type;
	private String fileSize;
	private String downloadCount;
	private String appid;
	private String hotflag;

	/**
	 * The arguments follow the column order of DatabaseOperator.queryIgnoreUpdates; hotResCategory
	 * is not kept (nothing reads it).
	 */
	public IgnoreUpdate(String appName, String packageName, String type, String fileSize,
			String downloadCount, String hotResCategory, String appid, String hotflag) {
		this.appName = appName;
		this.packageName = packageName;
		this.type = type;
		this.fileSize = fileSize;
		this.downloadCount = downloadCount;
		// hotResCategory falls between downloadCount and appid in the argument list, so the
		// arguments are positional. Since all of them are strings, passing the columns in another
		// order compiles but silently swaps fields.
		this.appid = appid;
		this.hotflag = hotflag;
	}

	public String getAppName() {
		return appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getType() {
		return type;
	}

	public String getFileSize() {
		return fileSize;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public String getAppid() {
		return appid;
	}

	public String getHotflag() {
		return hotflag;
	}
}
