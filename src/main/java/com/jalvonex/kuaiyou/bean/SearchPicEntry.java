/*
 * Holds one picture search result: group id, cover URL, title and image size.
 */
package com.jalvonex.kuaiyou.bean;

/**
 * 搜索图片结果（imgrouplist 的一项，由 Gson 解析）
 */
public class SearchPicEntry {
	public String groupid;//图集id
	public String imageurl;//封面图片地址
	public String title;//图集标题
	/**
	 * Width and height are kept as strings, so any arithmetic with them has to parse them first.
	 */
	public String width;//图片宽
	public String height;//图片高

	public String getGroupid() {
		return groupid;
	}

	public String getImageurl() {
		return imageurl;
	}

	public String getTitle() {
		return title;
	}

	public String getWidth() {
		return width;
	}

	public String getHeight() {
		return height;
	}
}
