/*
 * Runs the splash screen: it shows a loading-ad image, makes sure a user identity exists, then
 * moves on to the main tab screen. onCreate shows the ad image saved from an earlier launch and
 * either restores the user from local storage or asks the server to create one; every outcome of
 * that request ends by setting endObtainUser. onResume fetches the ad settings again and starts a
 * poller thread that posts message 1 after every showtime interval. The handler opens
 * Tab_MainActivity only once a user is ready and the ad has not been tapped. A tap sends the user
 * through LoadingADjump instead.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.app.ApiClient;
import com.jalvonex.kuaiyou.app.AppManager;
import com.jalvonex.kuaiyou.bean.FirstUser;
import com.jalvonex.kuaiyou.bean.LoadingAdBgBean;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.selfViews.LoadingImageView;
import com.jalvonex.kuaiyou.services.PollingService;
import com.jalvonex.kuaiyou.services.PollingUtils;
import com.jalvonex.kuaiyou.utils.Files;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用程序的开屏页面
 */

public class IndexActivity extends BaseActivity {

	private static final String MY_TAG = "IndexActivity";

	/**
	 * Last parsed ad settings; parseData copies its adtype, appid, adurl and showtime into the
	 * fields below.
	 */
	private LoadingAdBgBean adBg;

	ApiClient apiclient = new ApiClient();

	/**
	 * Static, so every instance of this screen shares one HTTP client.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();

	private LoadingImageView loadimage;

	/**
	 * Ad image URL read from storage in onCreate; when it is non-empty, a freshly fetched image is
	 * not shown over it.
	 */
	private String picUrl = "";
	private String loadUrl = "";
	private String imsi;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private FirstUser frUser;

	/**
	 * Stays 0 until an ad response is parsed, so a tap before then routes by 0.
	 */
	private int jumptype;

	private String appid;

	private String adurl;

	private String showtime;

	/**
	 * Keeps the poller looping; the handler clears it when it starts the main screen.
	 */
	private boolean loop = true;

	/**
	 * Set true when the user is read from storage, when user creation succeeds, fails or returns a
	 * non-200 code, and when there is no network.
	 */
	private boolean endObtainUser = false;  // 判断是否获得user

	/**
	 * The poller keeps running only while this field still refers to it, so clearing the field or
	 * starting a new poller ends the old one.
	 */
	private volatile Thread poller; // 显示期间的轮询线程，onPause 时停止

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					Log.i(MY_TAG, "跳转到主界面");
					// LoadingADjump sets Constants.loadingad, so after a tap on the ad the timed
					// jump is skipped.
					if (endObtainUser && !Constants.loadingad) {
						// Both flags are reset before starting the activity, so a second queued
						// message cannot start the main screen again.
						endObtainUser = false;
						loop = false;
						// Sets the isTip flag that onCreate cleared to false.
						Utils.inputSP(IndexActivity.this, "isTip", "tip", true);	
						Intent it = new Intent(IndexActivity.this,
								Tab_MainActivity.class);
						IndexActivity.this.startActivity(it);
						AppManager.getAppManager().finishActivity(
								IndexActivity.this);
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index);
		// create the directory
		Files.mkdir(IndexActivity.this);

		// imageloader缓存
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Empty URIs show ic_empty and failed loads show shdow; RGB_565 uses 2 bytes per pixel
		// instead of the 4 that ARGB_8888 uses.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.shdow)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getSubscriberId throws SecurityException without phone-state permission, so imsi can be
		// stored as null.
		try {
			imsi = mTelephonyMgr.getSubscriberId();
		} catch (SecurityException e) { // 没有读取手机状态的权限时 imsi 为空
		}
		setLocalString("imsi", imsi);
		loadimage = (LoadingImageView) findViewById(R.id.loadimage);
		Utils.inputSP(this, "isTip", "tip", false);
		Utils.theFirstEnter(IndexActivity.this);
		// On a first launch the guide screen is started and this one is finished, but the rest of
		// onCreate still runs.
		if (Utils.getSP(this, "FirstEnter", "isFirse", true)) {
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			AppManager.getAppManager().finishActivity(this);
		}
		setLocalBoolean("PushMsg", true);
		setLocalBoolean("AutoDelApk", true);
		
		// The ad is fetched here and again in every onResume.
		getLoadingAD();
		  loadimage.setOnClickListener( new View.OnClickListener() {
		    @Override          
		    public  void  onClick(View v) {
		    	LoadingADjump();
		    }            
		  });

		picUrl = getLocalString("adbg", "");
		if (picUrl != "" && !"".equals(picUrl) && picUrl != null) {
			
			if (Files.compare(picUrl)) {
				byte[] buf = new byte[1024];
				try {
					Files.saveImage(picUrl, buf);
				} catch (IOException e) {
					e.printStackTrace();
				}
				loadUrl = "file://" + Files.returnLoadUrl(picUrl);
				imageLoader.displayImage(loadUrl, loadimage, options);

			} else {
				loadUrl = picUrl;
				imageLoader.displayImage(loadUrl, loadimage, options);
			}

		}

		// A stored aid marks a returning user, whose fields are copied into the shared
		// Constants.firstUser and need no network call.
		if (getLocalString("aid", "") != null && getLocalString("aid", "") != ""
				&& !"".equals(getLocalString("aid", ""))) {
			endObtainUser = true;
			Constants.firstUser.aid = getLocalString("aid", "");
			Constants.firstUser.uid = getLocalString("uid", "");
			Constants.firstUser.phone = getLocalString("phone", "");
			Constants.firstUser.nickname = getLocalString("nickname", "");
			Constants.firstUser.coin = getLocalString("coin", "");
			Constants.firstUser.email = getLocalString("email", "");
			Constants.firstUser.imgurl = getLocalString("imgurl", "");
			Constants.firstUser.gender = getLocalString("gender", "");

		} else {
			// Here endObtainUser stays false until the create-user request answers, so the timed
			// jump waits for it.
			refresh(Utils.getDeviceId(this));
			// 新增用户统计
			ApiClient.NewUserStatistics(this);

		}
		// 活跃用户统计
		ApiClient.ActiveUsers(this);
	}

	/**
	 * Sets Constants.loadingad first so the handler's timed jump stays blocked, then opens the
	 * screen that matches jumptype. appid is sent as appid for games and as articleid for
	 * articles. The four news types send bundle type 0 to 3, and BAGUA also sends 3. GAME_LIST and
	 * ME set loading_hot_me and pass the tab to select.
	 */
	protected void LoadingADjump() {
		Constants.loadingad = true;
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		switch (jumptype) {
		case Constants.AD_TYPE_GAME:
			intent.putExtra("appid", appid);
			intent.setClass(this, HomeGameDetailActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_HOT_GAME:
			intent.putExtra("appid", appid);
			intent.setClass(this, HotGameDetailActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_PAGE:
			intent.setClass(this, ActivityAdPage.class);
			intent.putExtra("url", adurl);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_GAME_LIST:
			Constants.loading_hot_me = true;
			intent.putExtra("selected", Constants.OPEN_HOT_ACTION);
			intent.setClass(this, Tab_MainActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_NEWS:
			intent.setClass(this, HomeGameNewsActivity.class);
			bundle.putInt("type", 0);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_TEST:
			intent.setClass(this, HomeGameNewsActivity.class);
			bundle.putInt("type", 1);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_STRATEGY:
			intent.setClass(this, HomeGameNewsActivity.class);
			bundle.putInt("type", 2);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_ALL_NEWS:
			intent.setClass(this, HomeGameNewsActivity.class);
			bundle.putInt("type", 3);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_PICTURES:
			intent.putExtra("picurl",
					"http://v1.android.gamecenter.example/app/getimagegrouplist?pindex=%d&psize=%d");
			intent.putExtra("titlename", "美女美图");
			intent.setClass(this, HomeMitoMoreActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_NONE:
			intent.setClass(this, Tab_MainActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_ME:
			Constants.loading_hot_me = true;
			intent.putExtra("selected", Constants.OPEN_ME_ACTION);
			intent.setClass(this, Tab_MainActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_ARTICLE:
			intent.putExtra("articleid", appid);
			intent.setClass(this, InforDetailActivity.class);
			startActivity(intent);
			break;
		case Constants.AD_TYPE_BAGUA:
			intent.setClass(this, HomeGameNewsActivity.class);
			bundle.putInt("type", 3);
			intent.putExtras(bundle);
			startActivity(intent);
			break;

		default:
			break;
		}
		
	}

	private void getLoadingAD() {

		// The response is read as JSON with a status in c and a payload in v.
		httpClient.get(this, "http://v1.android.gamecenter.example/app/client/loadingad",
						new MsgpackHttpResponseHandler(
								this, "http://v1.android.gamecenter.example/app/client/loadingad", true) {
							@Override
							public void onSuccess(JSONObject response) {
								try {
									parseData(response);
								} catch (JsonSyntaxException e) {
									LogUtil.e(MY_TAG, e.getMessage(), e);
									Toast.makeText(IndexActivity.this,
											R.string.get_data_failed,
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									LogUtil.e(MY_TAG, e.getMessage(), e);
								}
							}
							@Override
							public void onFailure(Throwable e) {
								// For this error message a dialog says the system time may be
								// wrong. Its single button opens the date and time settings and
								// finishes the splash, and the cancel button is hidden.
								if ("Payment Required".equals(e.getMessage())) {

									final AlertDialog dlg = new AlertDialog.Builder(
											IndexActivity.this).create();
									dlg.show();

									Window window = dlg.getWindow();
									window.setContentView(R.layout.exit_dialog);

									Button ok = (Button) window
											.findViewById(R.id.btn_ok);
									ok.setText("设置");
									ok.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dlg.dismiss();
											Intent intent = new Intent("/");
											ComponentName cm = new ComponentName(
													"com.android.settings",
													"com.android.settings.DateTimeSettingsSetupWizard");
											intent.setComponent(cm);
											intent.setAction(Intent.ACTION_VIEW);
											startActivityForResult(intent, 0);
											IndexActivity.this.finish();
										}
									});
									((TextView) window
											.findViewById(R.id.message_content))
											.setText("亲，您的系统时间可能设置有误哦~");
									((Button) window
											.findViewById(R.id.btn_cancel))
											.setVisibility(View.GONE);
								}

								LogUtil.e(MY_TAG, e.getMessage(), e);
							}

							private void parseData(JSONObject response)
									throws JSONException {

								if (response.getInt("c") == 200) {
									org.json.JSONObject info = response
											.getJSONObject("v");
									Log.i(MY_TAG, "info===" + info.toString());
									if (info.toString() != null) {

										Gson gson = new Gson();
										adBg = gson.fromJson(info.toString(),
												LoadingAdBgBean.class);
										// adtype must hold a numeric string, because it is parsed
										// into the int used by LoadingADjump.
										jumptype = Integer
												.parseInt(adBg.adtype);
										appid = adBg.appid;
										adurl = adBg.adurl;
										showtime = adBg.showtime;
										// 本地存储界面的广告图
										setLocalString("adbg", adBg.imgurl);

										// Shows the fetched image only when nothing was restored
										// from storage at startup.
										if (picUrl == "" || "".equals(picUrl)
												|| picUrl == null) {
											imageLoader.displayImage(adBg.imgurl,
													loadimage, options);

										}

									}

								} else {
									Toast.makeText(IndexActivity.this,
											R.string.get_data_failed,
											Toast.LENGTH_SHORT).show();
								}
							}
						});

	}

	/**
	 * Registers the device id with the server; on success the returned user is saved locally so
	 * later launches take the stored-aid path in onCreate.
	 */
	public void refresh(final String deviceId) {

		FlurryAgent.logEvent("KuaiGame_Newuser_1175");
		RequestParams param = new RequestParams();
		param.put("did", deviceId);

		httpClient.get(this, "http://v1.android.gamecenter.example/app/createnewuser", param,	new MsgpackHttpResponseHandler(
								IndexActivity.this, "http://v1.android.gamecenter.example/app/createnewuser", true) {

							@Override
							public void onSuccess(JSONObject response) {
								try {

									parseData(response);

								} catch (JsonSyntaxException e) {
									LogUtil.e(MY_TAG, e.getMessage(), e);
									Toast.makeText(IndexActivity.this,
											R.string.get_data_failed,
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									LogUtil.e(MY_TAG, e.getMessage(), e);
								}
							}

							@Override
							public void onFailure(Throwable e) {
								// 创建用户失败也继续进入主界面，下次启动再创建
								endObtainUser = true;
								LogUtil.e(MY_TAG, e.getMessage(), e);
							}

							private void parseData(JSONObject response)
									throws JSONException {

								// A non-200 status also sets endObtainUser, so the splash can move
								// on without a user.
								if (response.getInt("c") == 200) {
									org.json.JSONObject info = response
											.getJSONObject("v");
									Log.i(MY_TAG, "info===" + info.toString());
									if (info.toString() != null) {

										Gson gson = new Gson();

										// Replaces the shared Constants.firstUser that other
										// screens read.
										Constants.firstUser = gson.fromJson(
												info.toString(),
												FirstUser.class);
										frUser = Constants.firstUser;

										Log.i(MY_TAG, "uid====" + frUser.uid);

										// The fixed value "text" is stored for imgurl rather than
										// the server's value.
										setLocalString("imgurl", "text");

										setLocalString("email", frUser.email);

										setLocalString("aid", frUser.aid);
										setLocalString("uid", frUser.uid);
										setLocalString("phone", frUser.phone);
										setLocalString("nickname",
												frUser.nickname);
										setLocalString("coin", frUser.coin);
										setLocalString("gender", frUser.gender);
										endObtainUser = true;
									}
								} else {
									endObtainUser = true;
									Toast.makeText(IndexActivity.this,
											R.string.get_data_failed,
											Toast.LENGTH_SHORT).show();
								}
							}
						});
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		getLoadingAD();

		// onCreate always sets PushMsg to true, so the polling service is started here with an
		// interval argument of 5 * 60 = 300.
		if (getLocalBoolean("PushMsg", false)) {
			PollingUtils.startPollingService(this, 5 * 60,
					PollingService.class,
					"com.jalvonex.kuaiyou.services.PollingService");
		}

		Log.i(MY_TAG, "onResume");
		loop = true;

		int netType = 0;
		netType = Utils.getNetworkType(IndexActivity.this);
		// A network type of 0 is treated as no connection; endObtainUser is forced true so the
		// splash does not wait for a user request that cannot finish.
		if (netType == 0) {
			Toast.makeText(IndexActivity.this, "请检查网络！", Toast.LENGTH_SHORT)
					.show();
			loop = true;
			endObtainUser = true;
		}
			
					// 按广告展示时长轮询，条件满足后跳转到主界面
					poller = new Thread() {
						public void run() {

							while (loop && poller == this) {
								try {
									// showtime is in seconds: a value of "3" sleeps 3000 ms, and
									// no value sleeps 5000 ms.
									if (showtime != null) {
										int time = Integer.parseInt(showtime);
										sleep(time * 1000);
									} else {
										sleep(5000);
									}
									Log.i(MY_TAG, "loooooooooooooooooooP");
									sendMsg(1);

								} catch (Exception e) {
									e.printStackTrace();
								}

							}

						}
					};
					poller.start();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The field is cleared before the interrupt so that the woken thread fails its identity
		// check and exits.
		Thread stopped = poller;
		poller = null;
		stopped.interrupt();
	}

	/**
	 * Wraps the code in a Message and queues it to the handler, so background code reaches the
	 * main thread this way.
	 */
	public void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
}
