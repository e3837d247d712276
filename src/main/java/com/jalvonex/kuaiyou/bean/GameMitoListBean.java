/*
 * Holds one picture group in a gallery list: its id, cover image URL, title and reply count, all
 * kept as strings.
 */
package com.jalvonex.kuaiyou.bean;

/**
 * 美图图集列表的一项（由 Gson 解析）
 */
public class GameMitoListBean {
	public String groupid;//图集id
	public String imageurl;//封面图片地址
	public String title;//图集标题
	public String reply_count;//评论数

	public String getGroupid() {
		return groupid;
	}

	public String getImageurl() {
		return imageurl;
	}

	public String getTitle() {
		return title;
	}

	public String getReply_count() {
		return reply_count;
	}
}
