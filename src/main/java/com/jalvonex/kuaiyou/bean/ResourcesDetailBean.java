package com.jalvonex.kuaiyou.bean;

/**
 * 攻略、评测、资讯详细页面
 */
public class ResourcesDetailBean {

	public String title;// 文章标题 String
	public String downloadcount;// 下载次数 String
	public String content;// 文章内容 String

	public String appid;// 应用ID
	public String appcategoryid;// 所属分类id
	public String appcategoryname;// 所属分类名称
	public String apptitle;// 应用名称
	public String appversioncode;// 应用版本号
	public String appversion;// 应用版本名称
	public String apppackagename;// 应用包名
	public String appdownloadurl;// 应用下载url
	public String applink;// 应用跳转链接
	public String apphotflag;// 应用热门度标识
	public String appiconurl;// 应用图标url
	public String appdownloadcount;// 应用下载次数
	public String appsize;// 应用安装包大小
}
