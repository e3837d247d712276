/*
 * Holds one advert entry as four private fields with getters and setters; adtype is an int while
 * appid and both addresses stay strings.
 */
package com.jalvonex.kuaiyou.bean;

public class IndexAd {

	private int adtype;
	private String appid;
	private String adimgurl;
	private String adurl;

	public IndexAd() {
		super();
	}

	/**
	 * Copies the arguments in the order adtype, appid, adimgurl, adurl; the two address strings
	 * are adjacent, so swapping them still compiles.
	 */
	public IndexAd(int adtype, String appid, String adimgurl, String adurl) {
		super();
		this.adtype = adtype;
		this.appid = appid;
		this.adimgurl = adimgurl;
		this.adurl = adurl;
	}

	public int getAdtype() {
		return adtype;
	}

	public void setAdtype(int adtype) {
		this.adtype = adtype;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAdimgurl() {
		return adimgurl;
	}

	public void setAdimgurl(String adimgurl) {
		this.adimgurl = adimgurl;
	}

	public String getAdurl() {
		return adurl;
	}

	public void setAdurl(String adurl) {
		this.adurl = adurl;
	}
}
