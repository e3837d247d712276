package com.jalvonex.kuaiyou.bean;

/**
 * 资源列表
 */
public class ResourceBean {
	
	public String articleid;//id
	public String imgurl;//资源图片
	public String title;//资源标题
	public String summary;//资源描述
}
