/*
 * Background service that asks the server for the latest push message and shows it as a system
 * notification. onCreate builds one Notification template, and each start launches a thread that
 * sends a single GET carrying the current Msgid. A response with code 200 replaces Msgid with the
 * received id, so the next start asks from there, and passes the text and jump fields to
 * showNotification. That method maps the type code to an Activity intent and posts the
 * notification under an increasing id. onBind returns null, so the service can be started but not
 * bound.
 */
package com.jalvonex.kuaiyou.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivityCenter;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HomeGameNewsActivity;
import com.jalvonex.kuaiyou.activity.HomeMitoMoreActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.activity.Tab_MainActivity;
import com.jalvonex.kuaiyou.bean.PushMessage;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service {

	public static final String ACTION = "com.jalvonex.kuaiyou.services.PollingService";

	public static final String TAG = "PollingService";

	// 通知管理  
	private NotificationManager manager;
	// 通知  
	private Notification notification;
	/**
	 * Serves as both the PendingIntent request code and the notification id. Example: the first
	 * message uses 0 and the next uses 1, so each notification keeps its own intent instead of
	 * replacing the last one.
	 */
	private int notificationId = 0;

	public static final String URL = "";
	private static final String DeviceID = "";
	/**
	 * Begins at "1" and is overwritten by each received message's msgid, which the next request
	 * sends.
	 */
	private String Msgid = "1";
	private PushMessage pmbean;

	AsyncHttpClient httpClient = new AsyncHttpClient();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 初始化通知管理  
	@Override
	public void onCreate() {

		initNotifiManager();

	}

	/**
	 * Each start sends exactly one request; the thread only queues the asynchronous call and then
	 * ends.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// 开启轮询线程  
		new PollingThread().start();
	}

	// 初始化  
	private void initNotifiManager() {
		// 由于是系统级别的服务，所以使用context的getSystemService拿到的对象为全局对象，也就是在任何地方getSystemService所拿到的对象都是同一个对象  
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One template is reused for every message; the time, text and intent are filled in per
		// message by showNotification.
		notification = new Notification();
		notification.icon = R.drawable.push_icon;
		notification.tickerText = getResources().getString(R.string.app_name) + "消息";
		// 在消息到来时默认使用系统的声音    
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Assigned with = rather than |=, so auto-cancel (dismiss on tap) is the only flag set
		// here.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
	}

	// 消息通知  
	private void showNotification(String msgtxt ,String jumpto,String jumparg) {
		Log.i(TAG,"执行一次方法，发送一条消息" + msgtxt + "/" + jumpto + "/" + jumparg);

		notification.when = System.currentTimeMillis();
		Intent mIntent = null;
		Bundle bd = null;

		// An empty type becomes -1 and falls to default, opening the main screen; a non-numeric
		// type makes Integer.parseInt throw NumberFormatException.
		switch (Utils.isEmpty(jumpto) ? -1 : Integer.parseInt(jumpto)) {
		case 0:	//单个的游戏详情页面
			mIntent = new Intent(this, HomeGameDetailActivity.class);
			mIntent.putExtra("appid", jumparg);
			break;
		case 1:	//单个的游戏详情页面
			mIntent = new Intent(this, HotGameDetailActivity.class);
			mIntent.putExtra("appid", jumparg);
			break;
		case 2:	//活动界面
			mIntent = new Intent(this, ActivityCenter.class );
			break;
		case 3:	//游戏界面
			// Opens the main tab activity and also broadcasts OPEN_HOT_ACTION for any receiver
			// registered for it.
			mIntent = new Intent(this,Tab_MainActivity.class);
			Intent it1 = new Intent();
			it1.setAction(Constants.OPEN_HOT_ACTION);
			this.sendBroadcast(it1);
			break;
		case 4:	//游戏开测页面
			// Cases 4, 5, 6, 7 and 12 all open HomeGameNewsActivity with a "type" extra of 0, 1,
			// 2, 0 and 3 respectively, plus the appid.
			mIntent = new Intent( this, HomeGameNewsActivity.class );
			bd = new Bundle();
			bd.putInt("type", 0);
			mIntent.putExtras(bd);
			mIntent.putExtra("appid", jumparg);
			break;
		case 5:	//游戏开测页面
			mIntent = new Intent( this, HomeGameNewsActivity.class );
			bd = new Bundle();
			bd.putInt("type", 1);
			mIntent.putExtras(bd);
			mIntent.putExtra("appid", jumparg);
			break;
		case 6:	//游戏开测页面
			mIntent = new Intent( this, HomeGameNewsActivity.class );
			bd = new Bundle();
			bd.putInt("type", 2);
			mIntent.putExtras(bd);
			mIntent.putExtra("appid", jumparg);
			break;
		case 7:	//游戏开测页面，与4相同
			mIntent = new Intent( this, HomeGameNewsActivity.class );
			bd = new Bundle();
			bd.putInt("type", 0);
			mIntent.putExtras(bd);
			mIntent.putExtra("appid", jumparg);
			break;
		case 8:	//美女图片页面 
			mIntent = new Intent(this, HomeMitoMoreActivity.class);
			// The URL is passed with its two %d placeholders still unfilled.
			mIntent.putExtra("picurl", "http://v1.android.games.example/game/getimagegrouplist?pindex=%d&psize=%d");
			mIntent.putExtra("titlename", "美女美图");
			break;
		case 9:	//主界面
		// Placing default before case 10 does not change matching; case 9 and every unlisted code
		// both open the main screen.
		default:	//没有类型或未知类型也打开主界面
			mIntent = new Intent(this,Tab_MainActivity.class);
			break;
		case 10://个人中心
			mIntent = new Intent(this,Tab_MainActivity.class);
			Intent it3 = new Intent();
			it3.setAction(Constants.OPEN_ME_ACTION);
			// Like case 3, but broadcasts OPEN_ME_ACTION instead.
			this.sendBroadcast(it3);
			break;
		case 11:	//资讯详情页面
			mIntent = new Intent(this,InforDetailActivity.class);
			mIntent.putExtra("articleid", jumparg);
			break;
		case 12: //礼包新闻界面
			mIntent = new Intent(this,HomeGameNewsActivity.class);
			bd = new Bundle();
			bd.putInt("type", 3);
			mIntent.putExtras(bd);
			mIntent.putExtra("appid", jumparg);
			break;
		}

		// A request code that differs per notification keeps the system from reusing the
		// PendingIntent of an earlier notification.
		PendingIntent pi = PendingIntent.getActivity(this, notificationId, mIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(this, this.getResources().getString(R.string.app_name), msgtxt, pi);
		// 顺序添加id,以后可以根据id来删除指定的通知    
		manager.notify(notificationId++, notification);
	}

	/**
	 * 取得消息接口
	 */
	private void getMessage() {
		// Sends the last seen Msgid, so the server can reply with the message that follows it.
		String url = String.format("http://v1.android.games.example/game/client/getlastnotify?msgid=%s", Msgid);
		httpClient.get(url, new MsgpackHttpResponseHandler(this, url, false) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				LogUtil.e(TAG, error.getMessage(), error);
			}

			private void parseData(JSONObject response) throws JSONException {

				// Any code other than 200 only writes a log line: no notification is shown and
				// Msgid stays unchanged.
				if (response.getInt("c") == 200) {
					JSONObject info = response.getJSONObject("v");
					Log.i(TAG, "info===" + info.toString());
					if (info.toString() != null) {
						Gson gson = new Gson();
						pmbean = gson.fromJson(info.toString(),PushMessage.class);
						// Msgid is updated before the notification is posted, so the next poll
						// moves past this message.
						Msgid = pmbean.msgid;
						String msgtxt = pmbean.content;
						String jumpto = pmbean.type;
						String jumparg = pmbean.appid;
						Log.i(TAG,msgtxt);
						showNotification(msgtxt,jumpto,jumparg);
					}
				} else {
					Log.i(TAG, "info===" + R.string.get_data_failed);
				}
			}

		});
	}

	// 线程访问服务器，查看更新  
	class PollingThread extends Thread { // 实现轮询的线程  
		@Override  
		public void run() {  
			getMessage();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
