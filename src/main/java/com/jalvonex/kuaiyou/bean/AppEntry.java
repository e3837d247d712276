/*
 * Holds one game for the lists, the detail screen, downloads and updates. It is built from the
 * server's JSON by parseJson, which every list parser shares; the update parser also marks each
 * entry as updatable. Getters and setters expose the fields, and some setters use other spellings
 * that write the same fields.
 */
package com.jalvonex.kuaiyou.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.jalvonex.kuaiyou.constant.Constants;

/**
 * 一个游戏：列表、详情、下载和更新共用。
 * status: 0 下载, 1 下载中, 2 等待, 3 暂停, 4 失败, 5 安装, 6 打开, 7 更新, 8 忽略
 */
public class AppEntry {
	/**
	 * The id starts as "" rather than null until it is set or parsed.
	 */
	private String appId = "";
	private String appName;
	private String packageName;
	private int versionCode;
	private String versionName;
	private String installedVersionName;
	/**
	 * Takes one of the codes listed above. Parsing leaves it at 0 except for update lists.
	 */
	private int status;
	private String updateUrl;
	private String iconUrl;
	private String tagUrl;
	private String imgUrl;
	private String category;
	private String size;
	private String downloadCount;
	private String hotResCategory;
	private String point;
	private String applink;
	/** "0" 首页游戏，其他为热门游戏 */
	private String hotflag;
	private String abstracts;
	private List<String> tagList;
	/** 1 已订阅 */
	private int flag;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Another spelling of setAppName, writing the same field.
	 */
	public void setAppname(String appName) {
		setAppName(appName);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackagename(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getInstalledVersionName() {
		return installedVersionName;
	}

	public void setInstalledVersionName(String installedVersionName) {
		this.installedVersionName = installedVersionName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getTagUrl() {
		return tagUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDownloadCount() {
		return downloadCount;
	}

	public void setDownloadCount(String downloadCount) {
		this.downloadCount = downloadCount;
	}

	public String getHotResCategory() {
		return hotResCategory;
	}

	public void setHotResCategory(String hotResCategory) {
		this.hotResCategory = hotResCategory;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getApplink() {
		return applink;
	}

	public void setApplink(String applink) {
		this.applink = applink;
	}

	public String getHotflag() {
		return hotflag;
	}

	/**
	 * This writes hotflag, the same field the JSON key "apptype" fills.
	 */
	public void setAppType(String appType) {
		this.hotflag = appType;
	}

	public String getAbstracts() {
		return abstracts;
	}

	public void setAbstracts(String abstracts) {
		this.abstracts = abstracts;
	}

	public List<String> getTagList() {
		return tagList;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	/** 首页推荐列表（getgreatappinfo 的 applist） */
	public static List<AppEntry> parseJsonForIndexFragment(JSONArray appList) throws JSONException {
		return parseJson(appList);
	}

	/** 热门游戏列表（gethotappinfo 的 applist） */
	public static List<AppEntry> parseJsonForHotGame(JSONArray appList) throws JSONException {
		return parseJson(appList);
	}

	/** 搜索出的应用列表 */
	public static List<AppEntry> parseJsonForSearchRel(JSONArray appList) throws JSONException {
		return parseJson(appList);
	}

	/** 可更新的应用列表（updateapplist 的 list），状态为 7 更新 */
	public static List<AppEntry> parseJsonForUpdate(JSONArray appList) throws JSONException {
		List<AppEntry> apps = parseJson(appList);
		for (AppEntry app : apps) {
			// Update lists carry no status of their own, so each entry is set to the update code
			// here.
			app.status = Constants.STATUS_UPDATE;
		}
		return apps;
	}

	/**
	 * Every list of the server carries the same keys; a list leaves out the ones it has no use
	 * for, which then stay empty ("0" for point).
	 */
	private static List<AppEntry> parseJson(JSONArray appList) throws JSONException {
		List<AppEntry> apps = new ArrayList<AppEntry>();
		// The length is read once, before the loop starts.
		for (int i = 0, len = appList.length(); i < len; i++) {
			JSONObject obj = appList.getJSONObject(i);
			AppEntry app = new AppEntry();
			// This is the only required key. getString throws when it is missing, and that aborts
			// the whole list, not just this entry.
			app.appId = obj.getString("appid");
			app.appName = obj.optString("title");
			app.packageName = obj.optString("packagename");
			// A missing key gives 0 for ints and "" for strings, except where a default is passed.
			app.versionCode = obj.optInt("versioncode");
			app.versionName = obj.optString("version");
			app.updateUrl = obj.optString("downloadurl");
			app.iconUrl = obj.optString("iconurl");
			app.tagUrl = obj.optString("tagurl");
			app.imgUrl = obj.optString("imgurl");
			app.category = obj.optString("category");
			app.size = obj.optString("size");
			app.downloadCount = obj.optString("downloadcount");
			app.hotResCategory = obj.optString("hotrescategory");
			app.point = obj.optString("point", "0");
			app.applink = obj.optString("applink");
			// A missing apptype defaults to "0", which puts the game among the home page games.
			app.hotflag = obj.optString("apptype", "0");
			app.abstracts = obj.optString("appdesc");
			app.flag = obj.optInt("flag");
			JSONArray tags = obj.optJSONArray("taglist");
			// Without "taglist", tagList stays null, so callers of getTagList must allow for null.
			if (tags != null) {
				app.tagList = new ArrayList<String>();
				for (int j = 0; j < tags.length(); j++) {
					app.tagList.add(tags.getString(j));
				}
			}
			apps.add(app);
		}
		return apps;
	}
}
