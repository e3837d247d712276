/*
 * Static helpers that report device statistics with fire-and-forget GET requests on a shared
 * AsyncHttpClient. Each response handler is an empty anonymous subclass of
 * MsgpackHttpResponseHandler, so results are handled only by that class's defaults.
 */
package com.jalvonex.kuaiyou.app;

import com.jalvonex.kuaiyou.activity.BaseActivity;
import com.jalvonex.kuaiyou.activity.IndexActivity;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.http.SyncHttpClient;
import com.jalvonex.kuaiyou.utils.Utils;

/**
 * api客户端接口：用于访问网络数据
 */
public class ApiClient {
	private static final String TAG = "ApiClient";
	private static String urls;
	/**
	 * Overrides onRequestFailed to return null.
	 */
	private static SyncHttpClient httpClient = new SyncHttpClient() {
		@Override
		public String onRequestFailed(Throwable e, String content) {
			return null;

		}

	};
	private static AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

	/**
	 * 活跃用户上报
	 * 
	 * @param baseAct
	 */
	public static void ActiveUsers(final BaseActivity baseAct) {
		// The device id fills both the idfa and did fields, the device field is the fixed
		// "android", and the app id is the fixed "23".
		final String url = String
				.format("http://stats.tracker.example/status?idfa=%s&device=%s&cid=%s&appid=%s&macid=%s&did=%s",
						Utils.getDeviceId(baseAct), "android",
						Constants.CHANNELID, "23",
						Utils.getLocalMacAddress(baseAct),
						Utils.getDeviceId(baseAct));
		asyncHttpClient.get(baseAct, url, null,
				new MsgpackHttpResponseHandler(baseAct, url, false) {
				});
	}

	/**
	 * 新用户上报
	 * 
	 * @param baseAct
	 */
	public static void NewUserStatistics(final IndexActivity baseAct) {
		final String url = "http://report.reporting.example/users/newuser";

		// Sends the same app id, channel and device id as query parameters; the device id fills
		// both mid and idfa.
		RequestParams params = new RequestParams();
		params.put("appid", "23");
		params.put("mid", Utils.getDeviceId(baseAct));
		params.put("cid", Constants.CHANNELID);
		params.put("idfa", Utils.getDeviceId(baseAct));
		asyncHttpClient.get(baseAct, url, params,
				new MsgpackHttpResponseHandler(baseAct, url, false) {
					});
	}

}
