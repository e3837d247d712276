/*
 * Collects the app's shared constants and a few mutable statics. They cover download status and
 * operation codes, the action strings its receivers register for, ad type codes, analytics event
 * names and Weibo OAuth settings. There are also image loader options and a helper that shows a
 * one-button alert. Action strings are plain unqualified names, so a sender and a receiver match
 * only when both use the same constant. The public static flags and objects are process-wide, and
 * any class can write to them.
 */
package com.jalvonex.kuaiyou.constant;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.FirstUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class Constants {

	public static final String CHANNELID = "1175";

	public static final String SIGN_IN_DATE = "signInDate";
	public final static int QUERY_ALL = 0;
	public final static int QUERY_NOT_FINISHED = 1;
	public final static int QUERY_FINISHED = 2;
	public final static int QUERY_DOWNLOADING = 3;

	/**
	 * Status codes are stored as these ints in the download table, whose queries compare them as
	 * raw ints (above 4 is finished), so changing a value changes that meaning too.
	 */
	public static final int STATUS_NONE = 0;
	/**
	 * A list row with this status hides its operate button and has its progress polled once a
	 * second.
	 */
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_WAITING = 2;
	public static final int STATUS_PAUSE = 3;
	public static final int STATUS_FAIL = 4;
	/**
	 * Deleting the APK puts a finished entry back to not installed; uninstalling keeps an entry
	 * finished when a finished download of at least its version is recorded.
	 */
	public static final int STATUS_FINISH = 5;
	public static final int STATUS_INSTALLED = 6;
	/**
	 * The receivers choose this when the entry's version code is above the installed one. A list
	 * receiver with updates shown also uses it in place of not installed.
	 */
	public static final int STATUS_UPDATE = 7;
	public static final int STATUS_IGNORE = 8;

	public static final int OPERATION_START = 1;// 开始下载
	public static final int OPERATION_PAUSE = 2;// 暂停下载
	public static final int OPERATION_GONO = 3;
	public static final int OPERATION_DEL = 4;// 删除下载

	/**
	 * Receivers read these broadcasts for an int extra "status" and a string extra "appId".
	 */
	public static final String SET_STATUS_ACTION = "setStatus";
	public static final String ADD_TASK_ACTION = "addTask";
	public static final String SET_FIELSIZE_ACTION = "setFileSize";
	public static final String UPDATE_PROGRESS_ACTION = "updateProgress";
	/**
	 * Read for a string extra "appId"; only entries that are finished react to it.
	 */
	public static final String DEL_APK_ACTION = "delAPK";
	/**
	 * Read for a string extra "packageName"; the list receiver then recomputes that entry's status
	 * from the installed version.
	 */
	public static final String CANCEL_IGNORE_ACTION = "cancelIgnore";
	
	public static final String OPEN_ME_ACTION = "open_me";
	public static final String OPEN_HOT_ACTION = "open_hot";

	public static final int AD_TYPE_GAME = 0;// 游戏
	public static final int AD_TYPE_HOT_GAME = 1;// 热门游戏
	public static final int AD_TYPE_PAGE = 2;// 游戏专区
	public static final int AD_TYPE_GAME_LIST = 3;// 游戏列表
	public static final int AD_TYPE_NEWS = 4;// 新闻
	public static final int AD_TYPE_TEST = 5;// 评测
	public static final int AD_TYPE_STRATEGY = 6;// 攻略
	public static final int AD_TYPE_ALL_NEWS = 7;// 全部新闻
	public static final int AD_TYPE_PICTURES = 8;// 图集
	public static final int AD_TYPE_NONE = 9;//没有点击事件
	public static final int AD_TYPE_ME = 10;// 关于我们
	public static final int AD_TYPE_ARTICLE = 11;// 文章
	public static final int AD_TYPE_BAGUA = 12;//  八卦


	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	
	public static final String KUAIGAME_MENU_INDEX="KuaiGame_Menu_Index";//菜单首页
	public static final String KUAIGAME_MENU_HOTGAME="KuaiGame_Menu_Hotgame";//菜单热门
	public static final String KUAIGAME_MENU_SEARCH="KuaiGame_Menu_Search";//菜单查找
	public static final String KUAIGAME_MENU_ME="KuaiGame_Menu_me";//菜单我的
	
	public static final String KUAIGAME_INDEX_DOWNLOAD_CLICK="KuaiGame_Index_Download_Click";//主页下载点击
	public static final String KUAIGAME_INDEX_ITEM_CLICK="KuaiGame_Index_Item_Click";//主页条目点击
	
	public static final String KUAIGAME_NEWS_CLICK="KuaiGame_News_Click";//新闻点击
	public static final String KUAIGAME_NEWS_ALL="KuaiGame_News_Article_All";//全部文章
	public static final String KUAIGAME_NEWS_ARTICLE_CLICK="KuaiGame_News_Article_Click";//文章点击
	public static final String KUAIGAME_NEWS_INFOR="KuaiGame_News_Article_Infor";//官方资讯
	public static final String KUAIGAME_NEWS_EVALUATING="KuaiGame_News_Evaluating";//游戏评测
	public static final String KUAIGAME_NEWS_STRATEGY="KuaiGame_News_Strategy";//游戏攻略
	
	
	
	public static final String KUAIGAME_HOT_ITEM_CLICK="KuaiGame_Hot_Item_Click";//热门条目点击
	public static final String KUAIGAME_HOT_ITEM_ORDER="KuaiGame_Hot_Item_Order";//排行条目点击
	public static final String KUAIGAME_HOT_DOWNLOAD_CLICK="KuaiGame_Hot_Download_Click";//热门下载点击
	
	public static final String KUAIGAME_GIFTBAG_CLICK="KuaiGame_GiftBag_Click";//礼包点击
	
	public static final String KUAIGAME_PHOTOS_ITEM_CLICK="KuaiGame_Photos_Item_Click";//图集截图点击
	public static final String KUAIGAME_PHOTOS_CLICK="KuaiGame_Photos_Click";//图集点击
	
	public static final String KUAIGAME_SHARE_CLICK="KuaiGame_Share_Click";//分享
	
	public static final String KUAIGAME_SEARCH="KuaiGame_Search";//搜索
	
	public static final String KUAIGAME_HOMEPAGE_AD_CLICK="KuaiGame_HomePage_AD_Click";//首页广告点击
	public static final String KUAIGAME_GIFTBAGLIST_ITEM_ONCLICK="KuaiGame_GiftbagList_Item_OnClick";//礼包条目点击
	
	public static final String KUAIGAME_NEWUSER="KuaiGame_Newuser";//新用户
	public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	public static final String APP_SECRET = "YOUR_WEIBO_APP_SECRET";
	public static final String OAUTH2_ACCESS_TOKEN_URL = "https://open.weibo.cn/oauth2/access_token";
	public static final String REDIRECT_URL = "http://www.sina.com";
	/**
	 * A comma-separated permission list, built by joining three literals into one string.
	 */
	public static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write," + "statuses_to_me_read,follow_app_official_microblog," + "invitation_write";

	/**
	 * Mutable process-wide flags without synchronization, shared by every class that reads or sets
	 * them.
	 */
	public static boolean openImage = false;
	public static boolean replyflag = false;
	public static boolean loadingad = false;
	public static boolean loading_hot_me = false;
	public static boolean shake = true;
	/**
	 * Images are cached on disk only, scaled exactly and decoded as RGB_565, which uses two bytes
	 * per pixel and drops alpha.
	 */
	public static DisplayImageOptions mOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
	public static FirstUser firstUser = new FirstUser();
	
	/**
	 * A single instance created when the class loads and shared by all readers.
	 */
	public static AppEntry detailApp=new AppEntry();
	
	/**
	 * Shows a dialog with a fixed title, the given message and one button whose listener does
	 * nothing, so a click just dismisses the dialog. The context must be able to show a window,
	 * such as an Activity.
	 */
	public static void alert(Context context,String msg){
		
		Dialog dialog = new AlertDialog.Builder(context).setTitle("提示").setMessage(msg).setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {

			}

		}).create();
		dialog.show();
		
	}
}
