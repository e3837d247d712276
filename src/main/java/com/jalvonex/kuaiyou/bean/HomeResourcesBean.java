package com.jalvonex.kuaiyou.bean;

/**
 * 首页攻略、资讯、评测列表
 */
public class HomeResourcesBean {
	
	public String articleid;//攻略id String
	public String imgurl;//攻略图片url
	public String title;//攻略标题
	public String summary;//攻略摘要
}
