package com.jalvonex.kuaiyou.bean;

import java.util.ArrayList;

/**
 * Every scalar field is a String, including score, versioncode and downloadcount. Parse them
 * before comparing, because as text "9" sorts after "10".
 */
public class HomeDetailInfoBean {

	public String packagename;// String 包名
	public String appdesc; // appdesc String 应用描述
	public String iconurl; // iconurl String 应用图标地址
	public String size;// size String 应用安装包大小
	public String downloadurl;// downloadurl String 应用安装包地址
	public String downloadcount;// downloadcount String 应用下载次数
	public String score;// score String 应用评分
	public String appid;//应用id
	public String applink;//应用跳转链接
	public String title;//应用名字
	public String exchange;//是否开启积分交换
	public String category;//应用分类
	public String version;//应用版本
	public String versioncode;//应用版本code
	public String point;//应用积分数
	public String hotrescategory;
	
	/**
	 * Both lists stay null until they are assigned.
	 */
	public ArrayList<String> screenimages;
	public ArrayList<RelevanceItem> relevance;//相关推荐
	
	/**
	 * This is a non-static inner class, so code that creates one needs an enclosing
	 * HomeDetailInfoBean instance.
	 */
	public class RelevanceItem{
		public String title;//应用名
		public String apptype;//应用类型
		public String iconurl;//应用图标地址
		public String appid;
	}
}
