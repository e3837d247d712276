/*
 * Holds one row of the down_threads download table. The constructor takes every column in the
 * query's order and keeps only the ones that are read later. Setters exist only for the values
 * that change while a download runs: size, status, downloaded length and speed.
 */
package com.jalvonex.kuaiyou.download;

/**
 * 下载表 down_threads 的一行
 */
public class Downloads {
	private String url;
	private String filePath;
	/**
	 * fileSize and downLength are ints, so values above 2,147,483,647 cannot be held.
	 */
	private int fileSize;
	private int status;
	private int downLength;
	private String type;
	private String packageName;
	private int versionCode;
	private String imageUrl;
	private String appName;
	private String appId;
	private String downloadCount;
	/** 下载速度（字节/秒），不存库 */
	private int speed;

	/**
	 * The arguments follow the column order of DatabaseOperator.getDownFromCurso; id, updateTime,
	 * versionName and hotResCategory are not kept (nothing reads them).
	 */
	public Downloads(int id, String url, String filePath, int fileSize, long updateTime,
			int status, int downLength, String type, String packageName, int versionCode,
			String versionName, String imageUrl, String appName, String appId,
			String downloadCount, String hotResCategory) {
		// The arguments are positional, and several neighbouring ones share a type: filePath and
		// url, or packageName and type. Passing them in the wrong order compiles but swaps fields.
		this.url = url;
		this.filePath = filePath;
		this.fileSize = fileSize;
		this.status = status;
		this.downLength = downLength;
		this.type = type;
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.imageUrl = imageUrl;
		this.appName = appName;
		this.appId = appId;
		this.downloadCount = downloadCount;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getFileSize() {
		return fileSize;
	}

	/**
	 * The file size can change after the row is loaded, so it has a setter like status, downLength
	 * and speed.
	 */
	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getDownLength() {
		return downLength;
	}

	public void setDownLength(int downLength) {
		this.downLength = downLength;
	}

	public String getType() {
		return type;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppId() {
		return appId;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}
}
