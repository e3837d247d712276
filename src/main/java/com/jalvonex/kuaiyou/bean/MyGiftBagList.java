/*
 * Carries one gift bag record as private fields behind plain getters and setters, with no
 * validation. Unlike GiftBagList in the same package, exchangeid here is a String, and this record
 * has its own exchanged, eventdate and code fields; coin, category and saved are its only ints.
 */
package com.jalvonex.kuaiyou.bean;

public class MyGiftBagList {

	private String exchanged;
	private String size;
	private int coin;
	private String exchangeid;
	private String eventdate;
	private int category;
	private String title;
	private String appid;
	private String code;
	private String giftname;
	private String iconurl;
	private int saved;
	private String giftinfo;

	/**
	 * Leaves coin, category and saved at 0 and every string at null until set.
	 */
	public MyGiftBagList() {
		super();
	}

	/**
	 * Takes thirteen values in an order that does not match the field list: giftinfo comes before
	 * saved as the last two parameters, and the many adjacent String parameters can be swapped
	 * without a compile error. Each argument is copied unchanged to the field of the same name.
	 */
	public MyGiftBagList(String exchanged, String size, int coin,
			String exchangeid, String eventdate, int category, String title,
			String appid, String code, String giftname, String iconurl,
			String giftinfo, int saved) {
		super();
		this.exchanged = exchanged;
		this.size = size;
		this.coin = coin;
		this.exchangeid = exchangeid;
		this.eventdate = eventdate;
		this.category = category;
		this.title = title;
		this.appid = appid;
		this.code = code;
		this.giftname = giftname;
		this.iconurl = iconurl;
		this.saved = saved;
		this.giftinfo = giftinfo;
	}

	public String getExchanged() {
		return exchanged;
	}

	public void setExchanged(String exchanged) {
		this.exchanged = exchanged;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public String getExchangeid() {
		return exchangeid;
	}

	public void setExchangeid(String exchangeid) {
		this.exchangeid = exchangeid;
	}

	public String getEventdate() {
		return eventdate;
	}

	public void setEventdate(String eventdate) {
		this.eventdate = eventdate;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getGiftname() {
		return giftname;
	}

	public void setGiftname(String giftname) {
		this.giftname = giftname;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public int getSaved() {
		return saved;
	}

	public void setSaved(int saved) {
		this.saved = saved;
	}

	public String getGiftinfo() {
		return giftinfo;
	}

	public void setGiftinfo(String giftinfo) {
		this.giftinfo = giftinfo;
	}
}
