/*
 * Carries one gift bag entry as private fields behind plain getters and setters, with no checks or
 * derived values. Counts and flags such as coin, retaincount, isshare, saved and amount are ints,
 * while size and createdate are kept as strings exactly as given. An instance is either built
 * empty and filled through setters, or filled in one step through the full constructor.
 */
package com.jalvonex.kuaiyou.bean;

public class GiftBagList {

	private int rankby;
	private String categoryname;
	private String appid;
	/**
	 * category and categoryid are separate ints, and categoryname is a third field; nothing keeps
	 * the three in step with each other.
	 */
	private int category;
	private int coin;
	private int retaincount;
	private int exchangeid;
	private int isshare;
	private int amount;
	private int categoryid;
	private String title;
	private int saved;
	private String size;
	private String createdate;
	private String giftname;
	private String iconurl;
	private String giftinfo;
	
	/**
	 * Leaves every field at its default, 0 for each int and null for each string, until a setter
	 * fills it; nothing here rejects a missing value.
	 */
	public GiftBagList() {
		super();
	}

	/**
	 * Takes all seventeen values in one fixed order and copies each to the field of the same name.
	 * Several int parameters sit side by side (category, coin, retaincount, exchangeid, isshare,
	 * amount, categoryid), so passing two of them swapped still compiles and silently stores wrong
	 * values; keep callers in this order when adding or moving a field.
	 */
	public GiftBagList(int rankby, String categoryname, String appid,
			int category, int coin, int retaincount, int exchangeid,
			int isshare, int amount, int categoryid, String title, int saved,
			String size, String createdate, String giftname, String iconurl,
			String giftinfo) {
		super();
		this.rankby = rankby;
		this.categoryname = categoryname;
		this.appid = appid;
		this.category = category;
		this.coin = coin;
		this.retaincount = retaincount;
		this.exchangeid = exchangeid;
		this.isshare = isshare;
		this.amount = amount;
		this.categoryid = categoryid;
		this.title = title;
		this.saved = saved;
		this.size = size;
		this.createdate = createdate;
		this.giftname = giftname;
		this.iconurl = iconurl;
		this.giftinfo = giftinfo;
	}

	public int getRankby() {
		return rankby;
	}

	public void setRankby(int rankby) {
		this.rankby = rankby;
	}

	public String getCategoryname() {
		return categoryname;
	}

	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCoin() {
		return coin;
	}

	public void setCoin(int coin) {
		this.coin = coin;
	}

	public int getRetaincount() {
		return retaincount;
	}

	public void setRetaincount(int retaincount) {
		this.retaincount = retaincount;
	}

	public int getExchangeid() {
		return exchangeid;
	}

	public void setExchangeid(int exchangeid) {
		this.exchangeid = exchangeid;
	}

	public int getIsshare() {
		return isshare;
	}

	public void setIsshare(int isshare) {
		this.isshare = isshare;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getCategoryid() {
		return categoryid;
	}

	public void setCategoryid(int categoryid) {
		this.categoryid = categoryid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSaved() {
		return saved;
	}

	public void setSaved(int saved) {
		this.saved = saved;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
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

	public String getGiftinfo() {
		return giftinfo;
	}

	public void setGiftinfo(String giftinfo) {
		this.giftinfo = giftinfo;
	}
}
