package com.jalvonex.kuaiyou.bean;

/**
 * 搜索资讯结果（articlelist 的一项，由 Gson 解析）
 */
public class SearchNewsEntry {
	public String articleid;//文章id
	public String imgurl;//文章图片
	public String title;//文章标题
	public String summary;//文章摘要

	public String getArticleid() {
		return articleid;
	}

	public String getImgurl() {
		return imgurl;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}
}
