package com.jalvonex.kuaiyou.bean;

/**
 * 摇一摇推荐的游戏（searchlikeapp 的 list 的一项，由 Gson 解析）
 */
public class Yaoyao {
	public String appid;//应用id
	public String iconurl;//应用图标地址
	public String title;//应用名字

	public String getAppid() {
		return appid;
	}

	public String getIconurl() {
		return iconurl;
	}

	public String getTitle() {
		return title;
	}
}
