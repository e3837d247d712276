package com.jalvonex.kuaiyou.bean;

/**
 * All fields are Strings, including showtime and adtype, so parse them before using them as
 * numbers.
 */
public class LoadingAdBgBean {
	
	public String appid;//应用ID
	public String adtype;//广告类型标识
	public String imgurl;//图片地址
	public String showtime;//展现时间
	public String adurl; //广告url
}
