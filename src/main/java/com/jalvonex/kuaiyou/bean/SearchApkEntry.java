/*
 * Describes one app entry as private string fields plus an int status, and builds lists of them
 * from a JSON array. parseJsonForIndexFragment reads each array element, pulls thirteen named
 * string values and passes them to the full constructor, so the constructor's parameter order and
 * the parser's argument order must stay in step. status is not a constructor parameter and is not
 * read from JSON; it stays 0 until setStatus is called.
 */
package com.jalvonex.kuaiyou.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchApkEntry {
    private int status;
    private String apptype;
    private String appid;
    private String packagename;
    private String versioncode;
    private String iconurl;
    private String tagurl;
    private String title;
    private String category;
    private String size;
    private String downloadcount;
    private String hotrescategory;
    private String point;
    private String downloadurl;

    /**
     * Leaves status at 0 and every string at null.
     */
    public SearchApkEntry() {
    }

    /**
     * The order here differs from the order the parser reads keys in: title comes right after
     * tagurl, followed by category, size and downloadcount. With thirteen adjacent String
     * parameters, a misplaced argument compiles without complaint.
     */
    public SearchApkEntry(String apptype, String appid, String packagename,
                          String versioncode, String iconurl, String tagurl, String title,
                          String category, String size, String downloadcount, String hotrescategory,
                          String point, String downloadurl) {
        super();
        this.apptype = apptype;
        this.appid = appid;
        this.packagename = packagename;
        this.versioncode = versioncode;
        this.iconurl = iconurl;
        this.tagurl = tagurl;
        this.title = title;
        this.category = category;
        this.size = size;
        this.downloadcount = downloadcount;
        this.hotrescategory = hotrescategory;
        this.point = point;
        this.downloadurl = downloadurl;
    }

    public String getApptype() {
        return apptype;
    }

    public void setApptype(String apptype) {
        this.apptype = apptype;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getTagurl() {
        return tagurl;
    }

    public void setTagurl(String tagurl) {
        this.tagurl = tagurl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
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

    public String getDownloadcount() {
        return downloadcount;
    }

    public void setDownloadcount(String downloadcount) {
        this.downloadcount = downloadcount;
    }

    public String getHotrescategory() {
        return hotrescategory;
    }

    public void setHotrescategory(String hotrescategory) {
        this.hotrescategory = hotrescategory;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Returns a new list with one entry per array element, in array order; an empty array gives an
     * empty list. If an element is not an object or lacks any of the thirteen keys, the org.json
     * call throws JSONException and the whole call fails, so no partial list is returned.
     */
    public static List<SearchApkEntry> parseJsonForIndexFragment(JSONArray appList) throws JSONException {
        List<SearchApkEntry> sapks = new ArrayList<SearchApkEntry>();
        // Reads the array length once so length() is not called on every pass.
        for (int i = 0, len = appList.length(); i < len; i++) {
            JSONObject obj = appList.getJSONObject(i);

            String appType = obj.getString("apptype");
            String appId = obj.getString("appid");
            String packageName = obj.getString("packagename");
            String versionCode = obj.getString("versioncode");
            String iconUrl = obj.getString("iconurl");
            String tagUrl = obj.getString("tagurl");
            String category = obj.getString("category");
            String size = obj.getString("size");
            String downloadCount = obj.getString("downloadcount");
            String hotResCategory = obj.getString("hotrescategory");
            String point = obj.getString("point");
            // The title key is held in appName and downloadurl in updateUrl; both are passed by
            // position to the title and downloadurl parameters in the constructor call below.
            String appName = obj.getString("title");
            String updateUrl = obj.getString("downloadurl");

            sapks.add(new SearchApkEntry(appType, appId, packageName, versionCode, iconUrl, tagUrl, appName, category, size, downloadCount, hotResCategory, point, updateUrl));
        }

        return sapks;
    }
}
