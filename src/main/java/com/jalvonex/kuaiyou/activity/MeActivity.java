/*
 * Runs the user's "me" screen: a profile header with avatar, nickname, coin count and a daily
 * sign-in button, above a list of installed apps that have updates. Each time the screen resumes,
 * getUpdateList sends the non-system, non-ignored installed packages to the server. The reply is
 * merged with local download records and installed version names, then fed to AppListAdapter, and
 * setIgnoreSize refreshes the count shown in the header. getCoin fills the coin and nickname
 * views. A successful sign-in also drives AnimRunnable's timed steps. The list, adapter, loading
 * view and ListView are static fields, shared by every instance, and onCreate reassigns them.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.animation.ViewExpandAnimation;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.FirstUser;
import com.jalvonex.kuaiyou.bean.IgnoreUpdate;
import com.jalvonex.kuaiyou.broadcast.BaseUpdateStatusReceiver4AppList;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.SyncHttpClient;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.MessagePack;

public class MeActivity extends BaseActivity {

	private ImageButton setting;
	/**
	 * Both clients are shared by all instances. httpClient's GETs return at once and call back
	 * later. syncHttpClient's post blocks the calling thread, which is why getUpdateList calls it
	 * from a new Thread.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	private static SyncHttpClient syncHttpClient = new SyncHttpClient() {

		// Supplies no fallback content for a failed request; the handler's onFailure is still
		// where failures are logged.
		@Override
		public String onRequestFailed(Throwable error, String content) {
			return null;
		}
	};
	/**
	 * Scratch list that parseData clears and refills on each update reply. Its entries are then
	 * copied into the adapter's own list by addList, so the two lists are separate objects.
	 */
	private static List<AppEntry> mapps = new ArrayList<AppEntry>();
	private static AppListAdapter mAdapter;
	private static View loading;
	private static ListView updateList;
	private ImageButton enterMyDetail;
	private Button ignoreButton, totalUpdate;
	private TextView updateSize;// 可升级游戏的条数
	private static final String TAG = "ActivityMe";
	private DatabaseOperator dutil;
	private TextView username, gold;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private String picpath = "", nickname = "";
	private BaseUpdateStatusReceiver4AppList mReceiver;
	android.content.BroadcastReceiver mPackageObserver;
	/**
	 * Set from the display metrics in onCreate. getView uses them to measure each row's operation
	 * panel at the screen width minus 10dp.
	 */
	private float mDensity;
	private int mWidth;
	private AppContext application;
	private PackageManager mPm;
	private ImageView sign_in;
	/**
	 * Pixel distance the ticket image travels, set on each sign-in click. Example: endx at x=600
	 * and sign_in at x=100 give 455, and the four move steps end at 113.75, 227.5, 341.25 and 455.
	 */
	private float animX=0;
	/**
	 * Step index for AnimRunnable. Only AnimRunnable changes it, counting up from 0 and stopping
	 * at 5.
	 */
	private int ydcount=0;
	private ImageView youpiao;
 	Animation translateAnimation = null;
 	private ImageView gold20;
 	 /**
 	  * Created while the activity is built on the main thread, so the runnables it posts run on
 	  * the UI thread and may touch views.
 	  */
 	 private Handler  Animhandler= new Handler ();
	 // 签到后分步播放游票移动动画，最后播放金币动画
	 private Runnable AnimRunnable= new Runnable() {  
	        // The first run is posted 150 ms after a successful sign-in, and each run reposts
	        // itself after 500 ms. Steps 0 to 5 therefore start at 150, 650, 1150, 1650, 2150 and
	        // 2650 ms. Each move lasts 1000 ms, so every new set replaces the one still running on
	        // youpiao halfway through it.
	        public void run() {  
	        	switch (ydcount) {
				case 0:
					  // Steps 0 to 3 each start where the previous one ended, so the ticket arcs
					  // right through y offsets 0, -50, -70, -50 and back to 0. Fill-after keeps
					  // the last frame in place between steps.
					  translateAnimation = new TranslateAnimation(0, animX/4,0,-50);  //右移的动画效果代码
	                    translateAnimation.setDuration(1000);  
	                    
	                    AnimationSet mAnimationSet = new AnimationSet(true);  /*mAnimationSet是用来控制动画的效果和时间顺序的 */  
	                    mAnimationSet.addAnimation(translateAnimation);  
	                    mAnimationSet.setFillAfter(true);  /*true 记住最后动画是执行的那一帧，最后一帧的位置，否则回到开始位置*/  
	                    mAnimationSet.setFillEnabled(true);  /*也是当设置fillBefore、fillAfter为true时，使其生效的*/  
	                    youpiao.startAnimation(mAnimationSet);  
					break;
				case 1:
					  translateAnimation = new TranslateAnimation(animX/4,animX/2,-50,-70);  //右移的动画效果代码
	                    translateAnimation.setDuration(1000);  
	                    
	                    AnimationSet mAnimationSet1 = new AnimationSet(true);  /*mAnimationSet是用来控制动画的效果和时间顺序的 */  
	                    mAnimationSet1.addAnimation(translateAnimation);  
	                    mAnimationSet1.setFillAfter(true);  /*true 记住最后动画是执行的那一帧，最后一帧的位置，否则回到开始位置*/  
	                    mAnimationSet1.setFillEnabled(true);  /*也是当设置fillBefore、fillAfter为true时，使其生效的*/  
	                    youpiao.startAnimation(mAnimationSet1);  
					break;
				case 2:
					  translateAnimation = new TranslateAnimation(animX/2,animX*3/4,-70,-50);  //右移的动画效果代码
	                    translateAnimation.setDuration(1000);  
	                    
	                    AnimationSet mAnimationSet2 = new AnimationSet(true);  /*mAnimationSet是用来控制动画的效果和时间顺序的 */  
	                    mAnimationSet2.addAnimation(translateAnimation);  
	                    mAnimationSet2.setFillAfter(true);  /*true 记住最后动画是执行的那一帧，最后一帧的位置，否则回到开始位置*/  
	                    mAnimationSet2.setFillEnabled(true);  /*也是当设置fillBefore、fillAfter为true时，使其生效的*/  
	                    youpiao.startAnimation(mAnimationSet2);
					break;
				case 3:
					translateAnimation = new TranslateAnimation(animX*3/4,animX,-50,0);  //右移的动画效果代码
                    translateAnimation.setDuration(1000);  
                    
                    AnimationSet mAnimationSet3 = new AnimationSet(true);  /*mAnimationSet是用来控制动画的效果和时间顺序的 */  
                    mAnimationSet3.addAnimation(translateAnimation);  
                    mAnimationSet3.setFillAfter(true);  /*true 记住最后动画是执行的那一帧，最后一帧的位置，否则回到开始位置*/  
                    mAnimationSet3.setFillEnabled(true);  /*也是当设置fillBefore、fillAfter为true时，使其生效的*/  
                    youpiao.startAnimation(mAnimationSet3);
					break;
				case 4:
					 // Fades youpiao from half opacity to fully transparent, and fill-after keeps
					 // it hidden once the fade ends.
					 Animation   mAnim= new AlphaAnimation(0.5f,0.0f);    
					 
					 AnimationSet mAnimationSet4=new AnimationSet(true);
					  mAnimationSet4.addAnimation(mAnim);
					  mAnimationSet4.setFillAfter(true);  
					  mAnimationSet4.setFillEnabled(true);
					  youpiao.startAnimation(mAnimationSet4);
					  
					break;
				case 5:
					 // The final step lifts the gold20 image 50 px while fading it over 1200 ms.
					 // By now ydcount is already 5, so no further run is posted.
					 translateAnimation = new TranslateAnimation(0, 0,0,-50);  //上移的动画效果代码
					 Animation mAnim5=new AlphaAnimation(0.5f,0.0f);
					 mAnim5.setDuration(1200);
	                    translateAnimation.setDuration(1200);  
	                    AnimationSet mAnimationSet5 = new AnimationSet(true);  /*mAnimationSet是用来控制动画的效果和时间顺序的 */  
	                    mAnimationSet5.addAnimation(translateAnimation);  
	                    mAnimationSet5.addAnimation(mAnim5);
	                    mAnimationSet5.setFillAfter(true);  /*true 记住最后动画是执行的那一帧，最后一帧的位置，否则回到开始位置*/  
	                    mAnimationSet5.setFillEnabled(true);  /*也是当设置fillBefore、fillAfter为true时，使其生效的*/  
	                    gold20.startAnimation(mAnimationSet5);
	                    LogUtil.i(TAG, "签到完毕");
					break;
				default:
					break;
				}
	        	// Reposts only while ydcount is 4 or less. The run at step 4 raises it to 5 and
	        	// schedules step 5, and the run at step 5 ends the chain.
	        	if(ydcount<=4){
	        		ydcount++;
	        		Animhandler.postDelayed(this, 500);
	        	}
	        }  
	    }; 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me);
		// The cast needs the application class to be AppContext; its download helpers are used by
		// the one-tap update and by the rows.
		application = (AppContext) this.getApplicationContext();
		mPm = application.getPackageManager();
		dutil = DatabaseOperator.getInstance(this);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mDensity = dm.density;
		loading = findViewById(R.id.loading);
		updateList = (ListView) findViewById(R.id.updateList);
		mAdapter = new AppListAdapter(this);
		// The receiver gets the adapter's live list object, so it sees the rows that addList puts
		// in later.
		mReceiver = new BaseUpdateStatusReceiver4AppList(mAdapter.getApps(), updateList, this);
		mReceiver.setUpdate(true);
		View listHeader = LayoutInflater.from(this).inflate(R.layout.activity_me_list_header, null);
		headIcon = (ImageView) listHeader.findViewById(R.id.headIcon);  //用户图像
		// The avatar path is kept in local storage, and getCoin overwrites it with the server's
		// image URL. An empty path falls back to the bundled default icon.
		picpath = getLocalString("HeadPicPath", "");
		if (!Utils.isEmpty(picpath)) {
			imageLoader.displayImage(picpath, headIcon);
		} else {
			headIcon.setImageResource(R.drawable.head_icon);
		}
		username = (TextView) listHeader.findViewById(R.id.username);//用户名
		gold = (TextView) listHeader.findViewById(R.id.gold);//用户金币数
		endx = (TextView) listHeader.findViewById(R.id.endx);
		gold20 = (ImageView) listHeader.findViewById(R.id.gold20);    //游票动画所用到的隐藏控件
		// addHeaderView is called before setAdapter, the order that older ListView versions
		// require.
		updateList.addHeaderView(listHeader);
		updateList.setAdapter(mAdapter);
		ignoreButton = (Button) listHeader.findViewById(R.id.ignoreList);  //忽略列表的入口
		totalUpdate = (Button) listHeader.findViewById(R.id.total_update);
		updateSize = (TextView) listHeader.findViewById(R.id.update_size);
		sign_in=(ImageView)listHeader.findViewById(R.id.sign_in);  //签到按钮
		youpiao=(ImageView)listHeader.findViewById(R.id.youpiao);  //游票移动时的控件
		// If the stored sign-in date equals today's date string, the button shows the signed-in
		// image from the start. A click still sends a request.
		String signInDate = getLocalString(Constants.SIGN_IN_DATE, "");
		if (signInDate.equals(Utils.date2String(new Date())))
			sign_in.setImageResource(R.drawable.yiqiandao);
		sign_in.setOnClickListener(new View.OnClickListener() {  //签到按钮的单击事件

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				int[] location = new int[2];
				endx.getLocationOnScreen(location);
				int[] location1 = new int[2];
			    sign_in.getLocationOnScreen(location1);    //获取sign_in的位置
			    // Computes the ticket's travel distance from both views' screen x positions less
			    // 45 px. It must be set before the reply arrives, because AnimRunnable reads it.
			    animX=location[0]-location1[0]-45;
				
				String url = String
						.format("http://v1.android.gameserver.example/game/signin?uid=%s&aid=%s",
								Constants.firstUser.uid,
								Constants.firstUser.aid);
				// On code 200 it starts the animation, marks the button, stores today's date and
				// refreshes the coins. Any other code shows the sign_in_tip toast but also stores
				// today's date, so the next launch shows the signed-in state.
				httpClient.get(url, new MsgpackHttpResponseHandler(MeActivity.this, url,false) {
					@Override
					public void onFailure(Throwable e) {
						signInFail(e);
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							int status = response.getInt("c");
							if (status == 200) { //签到成功
								Animhandler.postDelayed(AnimRunnable, 150);
								sign_in.setImageResource(R.drawable.yiqiandao);
								setLocalString(Constants.SIGN_IN_DATE,
										Utils.date2String(new Date()));
								getCoin();
							} else {
								Toast.makeText(MeActivity.this,
										R.string.sign_in_tip, Toast.LENGTH_SHORT)
										.show();
								sign_in.setImageResource(R.drawable.yiqiandao);
								setLocalString(Constants.SIGN_IN_DATE,
										Utils.date2String(new Date()));
							}
						} catch (JSONException e) {
							// A reply without an int "c" is reported like a network failure.
							signInFail(e);
						}
					}

					private void signInFail(Throwable e) {
						Toast.makeText(MeActivity.this,
								R.string.sign_in_fail, Toast.LENGTH_SHORT)
								.show();
						LogUtil.e(TAG, e.getMessage(), e);
					}
				});
			}
		});
		setting = (ImageButton) findViewById(R.id.setting);    //设置界面的入口
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MeActivity.this, SetUpActivity.class);
				startActivity(intent);
			}
		});
		ignoreButton.setOnClickListener(new View.OnClickListener() {   //显示忽略更新的应用
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						ActivityIgnore.class);
				startActivity(intent);
			}
		});
		totalUpdate.setOnClickListener(new View.OnClickListener() {   //一键升级
			@Override
			public void onClick(View v) {
				// Walks the adapter's live list. Apps in update state are queued as new downloads,
				// and paused or failed ones are resumed with OPERATION_GONO. Apps already
				// downloading or waiting are left alone.
				List<AppEntry> list = mAdapter.getApps();
				for (AppEntry app : list) {
					if (app.getStatus() == Constants.STATUS_UPDATE) { // 批量下载
						application.addDownload(app);
					}
					if (app.getStatus() == Constants.STATUS_PAUSE || app.getStatus() == Constants.STATUS_FAIL) { // 批量更新
						application.operateDownload(app.getAppId(),
								app.getUpdateUrl(),
								Constants.OPERATION_GONO);
					}
				}
			}
		});
		enterMyDetail = (ImageButton) listHeader.findViewById(R.id.enter_mydetail);
		enterMyDetail.setOnClickListener(new View.OnClickListener() {   //完善资料 设置
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MeActivity.this,
						ImproveInfoActivity.class);
				// Request code 1. onActivityResult checks only the result code, 20, not this
				// request code.
				startActivityForResult(intent, 1);
			}
		});
		Button activityCenter = (Button) listHeader.findViewById(R.id.activity_center);
		activityCenter.setOnClickListener(new View.OnClickListener() {     //活动中心
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						ActivityCenter.class);
				startActivity(intent);
			}
		});
		Button downManage = (Button) listHeader.findViewById(R.id.download_manage);    //下载管理
		downManage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MeActivity.this,
						ActivityDownloadManage.class);
				startActivity(intent);
			}
		});
	}
	/**
	 * Header view whose screen x marks where the ticket animation ends.
	 */
	private TextView endx;

	/**
	 * Called from onResume on the UI thread. It gathers the package list and packs it with
	 * MessagePack here, then does only the blocking post on a worker thread.
	 */
	private void getUpdateList() {
		List<Map<String, String>> res = new ArrayList<Map<String, String>>();
		filterApp(res);

		HttpEntity he = null;
		try {
			// If packing throws, the error is logged and the entity stays null, and that null
			// entity is still passed to the post.
			he = new ByteArrayEntity(MessagePack.pack(res));
		} catch (Exception e) {
			LogUtil.e(TAG, e.getMessage(), e);
		}
		// A final copy lets the anonymous Runnable capture the entity.
		final HttpEntity entity = he;
		// Made here, on the UI thread, the handler gets its callbacks on it; the post blocks, so it
		// runs on a worker thread.
		final MsgpackHttpResponseHandler handler = new MsgpackHttpResponseHandler(MeActivity.this,
								"http://v1.android.gameserver.example/game/updateapplist",false) {
							@Override
							public void onSuccess(JSONObject response) {
								try {
									parseData(response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable e) {
								LogUtil.e(TAG, e.getMessage(), e);
								loading.setVisibility(View.GONE);
							}

							// Acts only on code 200, and reads the list under "v" then "list". If
							// the download map is null, parsing stops before the adapter is
							// touched, so the old rows and the loading view stay as they were.
							private void parseData(JSONObject response)
									throws Exception {
								int status = response.getInt("c");
								if (status == 200) {
									JSONArray appList = response.getJSONObject(
											"v").getJSONArray("list");

									mapps.clear();
									mapps.addAll(AppEntry
											.parseJsonForUpdate(appList));
									Map<String, Downloads> map = DatabaseOperator
											.getInstance(MeActivity.this)
											.queryAllDownloads();
									if (map == null) {
										return;
									}
									// Each entry takes its status from the download record with
									// the same app id, if there is one. It also takes the
									// installed version name from the package manager, which stays
									// unset when the package isn't found.
									for (AppEntry ae : mapps) {
										if (map.containsKey(ae.getAppId())) {
											Downloads d = map
													.get(ae.getAppId());
											ae.setStatus(d.getStatus());
										}
										try {
											PackageInfo p = mPm
													.getPackageInfo(
															ae.getPackageName(),
															0);
											ae.setInstalledVersionName(p.versionName);
										} catch (PackageManager.NameNotFoundException e) {
										}
									}
									// The header count is updated before the rows. clean plus
									// addList then replace the adapter's contents and notify the
									// list.
									setIgnoreSize(mapps);
									mAdapter.clean();
									mAdapter.addList(mapps);
									loading.setVisibility(View.GONE);
								}
							}
						};
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncHttpClient.post(MeActivity.this,
						"http://v1.android.gameserver.example/game/updateapplist",
						entity, null, handler);
			}
		}).start();
	}

	/**
	 * Appends one map per kept package, with keys packagename and versioncode, the code as a
	 * decimal string. GET_UNINSTALLED_PACKAGES also returns packages that were removed but kept
	 * their data.
	 */
	private void filterApp(List<Map<String, String>> res) {
		List<PackageInfo> packs = mPm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<IgnoreUpdate> ignores = DatabaseOperator.getInstance(this)
				.queryIgnoreUpdates();
		for (int i = 0; i < packs.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			PackageInfo p = packs.get(i);
			if (isSysApp(p.applicationInfo)) { // 过滤系统应用
				continue;
			}
			if (isInIgnores(ignores, p)) { // 过滤忽略列表
				continue;
			}
			map.put("packagename", p.packageName);
			map.put("versioncode", p.versionCode + "");
			LogUtil.i(TAG, p.packageName + "/" + p.versionCode);
			res.add(map);
		}

	}

	/**
	 * True only when FLAG_SYSTEM is set and FLAG_UPDATED_SYSTEM_APP is clear. A preinstalled app
	 * that has received an update therefore still goes into the request, while an untouched system
	 * app is skipped.
	 */
	private boolean isSysApp(ApplicationInfo info) {
		if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
				&& (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear scan by exact package name, run once per installed package against the whole ignore
	 * table.
	 */
	private boolean isInIgnores(List<IgnoreUpdate> ignores, PackageInfo p) {
		for (IgnoreUpdate ignore : ignores) {
			if (p.packageName.equals(ignore.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	private ImageView headIcon;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 20 from the profile editor reloads the avatar and nickname from local
		// storage. An empty nickname leaves the current username text in place.
		if (resultCode == 20){
			picpath = getLocalString("HeadPicPath", "");
			if (picpath != null && picpath != "" && !"".equals(picpath)) {
				imageLoader.displayImage(picpath, headIcon);
			} else {
				headIcon.setImageResource(R.drawable.head_icon);
			}

			nickname = getLocalString("NickName", "");
			if (nickname != null && nickname != "" && !"".equals(nickname)) {
				username.setText(nickname);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Unregisters mReceiver, then broadcasts the finishMeActivity action before the superclass
		// teardown runs.
		unregisterReceiver(mReceiver);
		Intent intent = new Intent();
		intent.setAction("finishMeActivity");
		sendBroadcast(intent);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handed to exit(this) from BaseActivity instead of the default
		// finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rows are cached in viewMap by position and convertView is ignored, so each position keeps
	 * its own inflated view for the adapter's lifetime.
	 */
	class AppListAdapter extends BaseAdapter {
		private Context mContext;

		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		private List<AppEntry> apps = new ArrayList<AppEntry>();

		private LayoutInflater mInflater;

		public AppListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A null list is ignored. Otherwise the contents are replaced, not appended, and the list
		 * view is notified.
		 */
		public void addList(List<AppEntry> apps) {
			if (apps != null) {
				clean();
				this.apps.addAll(apps);
				notifyDataSetChanged();
			}
		}

		/**
		 * Returns the live list, not a copy. The receiver, the one-tap update and the ignore
		 * button all act on this same object.
		 */
		public List<AppEntry> getApps() {
			return this.apps;
		}

		/**
		 * Clears without notifying. Callers follow it with addList, which notifies.
		 */
		public void clean() {
			this.apps.clear();
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Looks up the cached view for this position. A row is inflated, and its holder
			// attached as the tag, only when none is cached yet.
			View result = viewMap.get(position);
			ViewHolder viewHolder;
			if (result == null || result.getTag() == null) {
				viewHolder = new ViewHolder();
				result = mInflater.inflate(R.layout.update_list_item, null);
				viewHolder.detail = (RelativeLayout) result
						.findViewById(R.id.detail);
				viewHolder.icon = (RecyclingImageView) result
						.findViewById(R.id.sItemIcon);
				viewHolder.tag = (RecyclingImageView) result
						.findViewById(R.id.tag);
				viewHolder.sItemTitle = (TextView) result
						.findViewById(R.id.sItemTitle);
				viewHolder.resTag = (TextView) result.findViewById(R.id.resTag);
				viewHolder.newVersion = (TextView) result
						.findViewById(R.id.new_version);
				viewHolder.currentVersion = (TextView) result
						.findViewById(R.id.current_version);
				viewHolder.reward = (TextView) result.findViewById(R.id.reward);
				viewHolder.operate = (Button) result.findViewById(R.id.operate);
				viewHolder.operateing = result.findViewById(R.id.operateing);
				viewHolder.operation = (RelativeLayout) result
						.findViewById(R.id.operation);
				viewHolder.uninstall = (Button) result
						.findViewById(R.id.uninstall);
				viewHolder.ignore = (Button) result.findViewById(R.id.ignore);
				viewHolder.gameDetail = (Button) result
						.findViewById(R.id.content);
				result.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) result.getTag();
			}
			// Binding runs on every call, for cached and new rows alike, so a row always reflects
			// the item now at its position.
			final AppEntry item = apps.get(position);
			LogUtil.i(TAG, item.getPackageName() + "/" + item.getVersionCode());
			imageLoader.displayImage(item.getIconUrl(), viewHolder.icon);

			viewMap.put(position, result);
			viewHolder.sItemTitle.setText(item.getAppName());
			viewHolder.currentVersion.setText(mContext.getString(
					R.string.current_version, item.getInstalledVersionName()));
			viewHolder.newVersion.setText(mContext.getString(
					R.string.new_version, item.getVersionName()));
			// Downloading and waiting show the operateing view with a fixed label. Every other
			// status shows the operate button, styled by application.setByStatus.
			if (item.getStatus() == Constants.STATUS_DOWNLOADING) {
				viewHolder.operate.setVisibility(View.INVISIBLE);
				viewHolder.operateing.setVisibility(View.VISIBLE);
				Button btn = (Button) viewHolder.operateing
						.findViewById(R.id.statusbutton);
				btn.setText("下载中");
			} else if (item.getStatus() == Constants.STATUS_WAITING) {
				viewHolder.operate.setVisibility(View.INVISIBLE);
				viewHolder.operateing.setVisibility(View.VISIBLE);
				Button btn = (Button) viewHolder.operateing
						.findViewById(R.id.statusbutton);
				btn.setText("等待中");
			} else {
				viewHolder.operate.setVisibility(View.VISIBLE);
				viewHolder.operateing.setVisibility(View.INVISIBLE);
				application.setByStatus(item.getStatus(), viewHolder.operate);
			}
			// New listeners are made on each bind, so they act on the item bound now, not on one
			// bound earlier.
			viewHolder.operate.setOnClickListener(new DownloadOnClickListener(
					mContext, item));
			viewHolder.operateing.setOnClickListener(new DownloadOnClickListener(
					mContext, item));
			final RelativeLayout operation = viewHolder.operation;

			// Measures the panel at exactly the screen width less 10dp, for example 1080 px at
			// density 3 gives 1050 px. The height spec is 0, which is UNSPECIFIED. The negative
			// bottom margin of its measured height and GONE keep the panel collapsed until a click
			// on detail starts ViewExpandAnimation on it. The cast needs the panel's parent to be
			// a LinearLayout.
			int widthSpec = View.MeasureSpec
					.makeMeasureSpec(
							(int) (mWidth - 10 * mDensity /* 减去10dp */),
							View.MeasureSpec.EXACTLY);
			operation.measure(widthSpec, 0);

			android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) operation
					.getLayoutParams();
			params.bottomMargin = -operation.getMeasuredHeight();
			operation.setVisibility(View.GONE);

			viewHolder.reward.setText(mContext.getString(R.string.reward,
					item.getPoint()));
			// Points are parsed as a base-10 int, and a non-numeric value throws from getView. The
			// reward line is hidden when points are 0 or fewer.
			if (Integer.parseInt(item.getPoint(), 10) > 0) {
				viewHolder.reward.setText(mContext.getString(R.string.reward,
						item.getPoint()));
			} else {
				viewHolder.reward.setVisibility(View.GONE);
			}
			viewHolder.detail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					operation.startAnimation(new ViewExpandAnimation(operation));
				}
			});
			viewHolder.uninstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri packageURI = Uri.parse("package:"
							+ item.getPackageName());
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(packageURI);
					mContext.startActivity(intent);
				}
			});
			viewHolder.ignore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saves the app to the ignore table and removes the row at the position
					// captured at bind time. It then refreshes the header count and deletes any
					// download whose status lies numerically between STATUS_DOWNLOADING and
					// STATUS_FAIL inclusive.
					dutil.insertIgnoreUpdate(item.getAppName(),
							item.getPackageName(), item.getAppId(),
							item.getHotflag(), item.getCategory(),
							item.getSize(), item.getDownloadCount(),
							item.getHotResCategory());
					apps.remove(position);
					notifyDataSetChanged();
					setIgnoreSize(apps);
					if (item.getStatus() >= Constants.STATUS_DOWNLOADING && item.getStatus() <= Constants.STATUS_FAIL) {
						application.operateDownload(item.getAppId(),
								item.getUpdateUrl(),
								Constants.OPERATION_DEL);
					}
				}
			});
			viewHolder.gameDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("appid", item.getAppId());

					String apptype = item.getHotflag();

					// A hotflag of "0" opens HomeGameDetailActivity. Any other value, null
					// included, opens HotGameDetailActivity.
					if (apptype != "0" && !"0".equals(apptype)) {
						intent.setClass(MeActivity.this,
								HotGameDetailActivity.class);
					} else {
						intent.setClass(MeActivity.this,
								HomeGameDetailActivity.class);
					}
					startActivity(intent);
				}
			});
			return result;
		}

		/**
		 * Attached to each row as its tag so later binds reuse the found views.
		 */
		class ViewHolder {

			RelativeLayout detail;

			RecyclingImageView icon;

			RecyclingImageView tag;

			TextView sItemTitle, currentVersion, newVersion, reward, resTag;

			Button operate, uninstall, ignore, gameDetail;
			private RelativeLayout operation;
			private View operateing;
		}

	}

	/**
	 * Runs on resume and after a sign-in. On code 200, Gson maps the "v" object to FirstUser. The
	 * image URL is stored as HeadPicPath for later avatar loads, and the coin and nickname views
	 * are set right away.
	 */
	public void getCoin() {
		String url = String.format(
				"http://v1.android.gameserver.example/game/getuserinfo?uid=%s&aid=%s",
				Constants.firstUser.uid, Constants.firstUser.aid);
		httpClient.get(this,url, new MsgpackHttpResponseHandler(
				this, url,true) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtil.e(TAG, e.getMessage(), e);
			}

			private void parseData(JSONObject response) throws JSONException {
				int status = response.getInt("c");
				if (status == 200) {
					JSONObject jsonObject = response.getJSONObject("v");
					String data = jsonObject.toString();
					if (data != null) {
						Gson gson = new Gson();
						FirstUser firstUser = gson.fromJson(data,
								FirstUser.class);
						setLocalString("HeadPicPath", firstUser.imgurl);
						gold.setText(getResources().getString(
								R.string.gold, firstUser.coin));
						username.setText(firstUser.nickname);
					}
				}
			}
		});
	}

	/**
	 * A null list counts as 0. The red span covers characters [1,3) of the formatted text, widened
	 * to [1,4) when size exceeds 10. For example, size 5 colours characters 1 and 2, and size 12
	 * colours 1 to 3.
	 */
	public void setIgnoreSize(List<AppEntry> data) {
		int size;
		if (data == null) {
			size = 0;
		} else {
			size = data.size();
		}
		SpannableString ss = new SpannableString(
				getString(R.string.update_size, size));
		// 设置字体颜色
		// Spannable.SPAN_EXCLUSIVE_EXCLUSIVE 在spans前后输入的字体不会应用新样式

		ss.setSpan(new ForegroundColorSpan(Color.RED), 1, size > 10 ? 4 : 3,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		updateSize.setText(ss);
	}

	/**
	 * Refreshes the update list and the coin info each time the screen comes back to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getUpdateList();
		getCoin();
	}

	// 按应用名比较
	public static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
		// The Collator uses the default locale at class initialisation. compare orders entries by
		// app name using that locale's rules.
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(AppEntry object1, AppEntry object2) {
			return sCollator.compare(object1.getAppName(),
					object2.getAppName());
		}
	};

}
