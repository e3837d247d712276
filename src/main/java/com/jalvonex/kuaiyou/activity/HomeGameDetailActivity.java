/*
 * Shows one game's detail screen. onCreate reads the appid extra, puts three fragments (detail,
 * comments, related resources) in a ViewPager with a tab strip, and calls refresh to fetch the
 * game's record. The response handler fills the fragments' data and the shared counts and state
 * codes. onLoadComplete then copies the detail into detailApp, sets up the title, gift, gold and
 * download controls, and tells each fragment to redraw. After a failed request or a non-200 code,
 * a one-shot thread waits a second and posts message 1, and the handler redraws the fragments from
 * the state codes on the main thread.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.PagerAdapter;
import com.jalvonex.kuaiyou.adapters.ScrollingTabsDetailAdapter;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.CommentInfo;
import com.jalvonex.kuaiyou.bean.HomeDetailInfoBean;
import com.jalvonex.kuaiyou.bean.HomeResourcesBean;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4App;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.fragments.CommentFragment;
import com.jalvonex.kuaiyou.fragments.DetailFragment;
import com.jalvonex.kuaiyou.fragments.NewHomeResourcesFragment;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.ScrollableTabView;
import com.jalvonex.kuaiyou.utils.Files;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeGameDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String SAVEIMAGENAME = "/kuaigameshoot";
	private static final String TAG = "HomeGameDetailActivity";
	/**
	 * Static, so one client is shared by every instance of this activity.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	private CommentFragment cf;
	private DetailFragment df;
	private NewHomeResourcesFragment rf;
	private String appid;
	private TextView addgolds;
	private RelativeLayout addgoldslayout;
	private ImageLoader imageLoader = ImageLoader.getInstance();
    //判断是否应该循环创建线程
	private boolean loop = true;
	/*各返回值状态
	 * 0代表有数据 1代表没数据 2代表网络异常
	 */
	private int detailnoDataOrnoNet = 0;// 详情没有数据
	private int commentnoDataOrnoNet = 0;// 评论没有数据
	private int resourcesDataOrnoNet = 0;// 相关资源没有数据
	/**
	 * Filled in place by onLoadComplete and handed to the status receiver, the download listener
	 * and the detail fragment. Its app id stays null until a detail has loaded, which onPause
	 * relies on.
	 */
	public AppEntry detailApp = new AppEntry();
	/**
	 * Set to null by refresh and replaced when the response carries a non-empty "content". Null
	 * means no detail yet, which onLoadComplete and share both check.
	 */
	private HomeDetailInfoBean detailInfo = new HomeDetailInfoBean();
	/**
	 * Copied from the response and passed to rf.refreshView; when all five are zero the resources
	 * tab is marked as having no data.
	 */
	private int newscount = 0, imggroupcount = 0, evacount = 0, raidercount = 0,
			gossipcount = 0;

	private UpdateStatusReceiver4App updateStatusReceiver;
	public View operateing;
	public Button dwbtn;
	public ImageButton backbtn;
	public ImageButton giftbagbtn;
	private TextView title;
	private AppContext application;
	private TextView comtv;
	private TextView sharetv;
	String content;
	String titles;
	String updatetime;

	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homedetail_all);
		Files.mkdir(this);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));//提前初始化imageloader
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_movie_post)
		.showImageOnFail(R.drawable.default_movie_post)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		application = (AppContext) getApplicationContext();
		// A missing extra leaves this null, and String.format then writes the text "null" into the
		// request URL.
		appid = getIntent().getStringExtra("appid");
		Log.i(TAG,"appid="+appid);
		initView();
		initPager();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Built anew on each resume with the current dwbtn and the same detailApp object, which
		// onLoadComplete only changes through setters.
		updateStatusReceiver = new UpdateStatusReceiver4App(detailApp,dwbtn,this,false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering happens only once onLoadComplete has given detailApp an id, so it is tied
		// to a detail having loaded.
		if (detailApp.getAppId() != null) {
			unregisterReceiver(updateStatusReceiver);
		}
	}
	
	public void initView() {
		comtv = (TextView) findViewById(R.id.dwtv);
		comtv.setOnClickListener(this);
		sharetv = (TextView) findViewById(R.id.sharetv);
		sharetv.setOnClickListener(this);
		dwbtn = (Button) findViewById(R.id.dwbtn);
		backbtn = (ImageButton)findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		giftbagbtn = (ImageButton)findViewById(R.id.giftbagbtn);
		giftbagbtn.setOnClickListener(this);
		title = (TextView)findViewById(R.id.title);
		addgolds = (TextView)findViewById(R.id.addgolds);
		addgoldslayout = (RelativeLayout)findViewById(R.id.addgoldslayout);
	}
	
	
	public void initPager() {
		FragmentManager manager = getSupportFragmentManager();
		PagerAdapter mPagerAdapter = new PagerAdapter(manager);
		df = DetailFragment.newInstance();
		df.setHomeGameDetailActivity(this);
		cf = CommentFragment.newInstance();
		cf.setHomeGameDetailActivity(this);
		rf = NewHomeResourcesFragment.newInstance();
		rf.setHomeGameDetailActivity(this);
		// The order of addFragment calls gives the page positions 0, 1 and 2 that the tab strip is
		// linked to.
		mPagerAdapter.addFragment(df);
		mPagerAdapter.addFragment(cf);
		mPagerAdapter.addFragment(rf);
		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setPageMargin(getResources().getInteger(
				R.integer.viewpager_margin_width));
		mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
		// The limit equals the page count (3), so the pager keeps all three fragments alive
		// instead of dropping off-screen ones.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
		mViewPager.setAdapter(mPagerAdapter);
		initScrollableTabs(mViewPager);
		// Called only after df, cf and rf exist, because both the response handler and the message
		// handler use them directly.
		refresh();
	}


	public void initScrollableTabs(ViewPager mViewPager) {
		ScrollableTabView mScrollingTabs = (ScrollableTabView) findViewById(R.id.scrollingTabs);
		ScrollingTabsDetailAdapter mScrollingTabsAdapter = new ScrollingTabsDetailAdapter(this,
				getResources().getStringArray(R.array.home_detail_tities));
		mScrollingTabs.setAdapter(mScrollingTabsAdapter);
		mScrollingTabs.setViewPager(mViewPager);
	}

	public void refresh(){
        loop = true;
		// Clearing the old detail means a reload that fails or returns no data shows no stale
		// header, and share does nothing.
		detailInfo = null;
		// A retry after a failure starts again from state 0 (有数据)
		detailnoDataOrnoNet = commentnoDataOrnoNet = resourcesDataOrnoNet = 0;
		// For appid "123" and uid "u9" this gives ...getappdetail?appid=123&uid=u9; neither value
		// is URL-encoded.
		String url = new StringBuilder("http://v1.android.gameportal.example/gameportal/getappdetail?" +
                String.format("appid=%s&uid=%s",
                appid, Constants.firstUser.uid)).toString();
		httpClient.get(this, url,
				new MsgpackHttpResponseHandler(HomeGameDetailActivity.this,
						url,false) {
					@Override
					public void onSuccess(JSONObject response) {
						// The finally block runs onLoadComplete even when parsing throws partway.
						// The fragments then get whatever states were set so far; for example, a
						// missing "comments" key leaves the comment state at 0.
						try {
							parseData(response);
						} catch (JsonSyntaxException e) {
							LogUtil.e(TAG, e.getMessage(), e);
							Toast.makeText(HomeGameDetailActivity.this,
									R.string.get_data_failed, Toast.LENGTH_SHORT)
									.show();
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} finally{
							onLoadComplete();
						}

					}

					@Override
					public void onFailure(Throwable e) {
						Log.i(TAG, "onFailer");
						// A network failure marks all three tabs 2. onLoadComplete is not called
						// here, so the only redraw is the delayed message.
						detailnoDataOrnoNet = 2;
						commentnoDataOrnoNet = 2 ;
						resourcesDataOrnoNet = 2;
						// Posting through sendMsg moves the fragment updates from this worker
						// thread onto the handler's thread.
						new Thread() {
							public void run() {
								while (loop) {
									try {
										loop = false;
										sleep(1000);//延迟一秒后刷新界面
										sendMsg(1);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							};
						}.start();
					}
					
					private void parseData(JSONObject response) throws JSONException{

						// Only code 200 counts as data; any other code marks every tab as having
						// no data.
						if (response.getInt("c") == 200) {
							JSONObject info = response.getJSONObject("v");
							Log.i(TAG, "info==="+info.toString());
							//详情中的数量
							newscount = info.getInt("newscount");
							imggroupcount = info.getInt("imggroupcount");
							evacount = info.getInt("evacount");
							raidercount = info.getInt("raidercount");
							gossipcount = info.getInt("gossipcount");

							// 资料详情
							String homedetailinfo = info.getString("content");
							// The server sends "[]" for an empty detail; anything else is parsed
							// as one HomeDetailInfoBean, and the detail state stays 0.
							if (homedetailinfo != null
									&& !homedetailinfo.equals("[]")) {
								Gson gson = new Gson();
								detailInfo = gson.fromJson(homedetailinfo,
										HomeDetailInfoBean.class);
							} else {
								detailnoDataOrnoNet = 1;
								df.setnoDataOrnoNet(detailnoDataOrnoNet);
							}

							// 评论
							String comments = info.getString("comments");
							if (comments != null && !comments.equals("[]")) {
								Type listType = new TypeToken<ArrayList<CommentInfo>>() {
								}.getType();
								Gson gson = new Gson();
								ArrayList<CommentInfo> commentlist;
								commentlist = gson.fromJson(comments, listType);
								// A parsed list that is empty keeps state 0 and sets no list. Only
								// a null result or the text "[]" marks comments as having no data.
								if (commentlist != null) {
									if (commentlist.size() > 0) {
										cf.setCommentList(commentlist);
									}
								} else {
									commentnoDataOrnoNet = 1;
									cf.setnoDataOrnoNet(commentnoDataOrnoNet);
								}

							} else {
								commentnoDataOrnoNet = 1;
								cf.setnoDataOrnoNet(commentnoDataOrnoNet);
							}

							// 评测
							String evaluationsinfo = info
									.getString("evaluations");
							// Evaluations and raiders only feed rf's lists. Whether the resources
							// tab has data is decided separately, from the five counts.
							if (evaluationsinfo != null
									&& !evaluationsinfo.equals("[]")) {
								Type listType = new TypeToken<ArrayList<HomeResourcesBean>>() {
								}.getType();
								Gson gson = new Gson();
								ArrayList<HomeResourcesBean> evaluationsList = gson
										.fromJson(evaluationsinfo, listType);
								if (evaluationsList != null
										&& evaluationsList.size() > 0) {
									rf.setEvaData(evaluationsList);
								}
							}

							// 攻略
							String raidersinfo = info.getString("raiders");
							if (raidersinfo != null
									&& !raidersinfo.equals("[]")) {
								Type listType = new TypeToken<ArrayList<HomeResourcesBean>>() {
								}.getType();
								Gson gson = new Gson();
								ArrayList<HomeResourcesBean> raidersList = gson
										.fromJson(raidersinfo, listType);
								if (raidersList != null && raidersList.size() > 0) {
									rf.setRaiderData(raidersList);
								}
							}
							// For example, newscount 0 with evacount 2 leaves the resources state
							// at 0.
							if (newscount ==0 && imggroupcount == 0
									&& evacount == 0 && raidercount == 0
									&& gossipcount == 0) {
								resourcesDataOrnoNet = 1;
								rf.setnoDataOrnoNet(resourcesDataOrnoNet);
							}

						} else {
							// On a non-200 code, the finally block still runs onLoadComplete right
							// away with detailInfo null. This thread then redraws again a second
							// later with the same states.
							detailnoDataOrnoNet = 1;
							commentnoDataOrnoNet = 1;
							resourcesDataOrnoNet = 1;
							new Thread() {
								public void run() {
									while (loop) {
										try {
											loop = false;
											sleep(1000);//延迟一秒后刷新界面
											sendMsg(1);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								};
							}.start();
						}
					
					}
					
				});
	}
	/**
	 * Only what = 1 is handled by handler.
	 */
	public void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler is bound to the looper of the thread that built the
			// activity, so this runs on the UI thread.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 1:
					Log.i(TAG,"没网时刷新界面");
					df.setnoDataOrnoNet(detailnoDataOrnoNet);
					df.refreshView(appid);
					cf.setnoDataOrnoNet(commentnoDataOrnoNet);
					cf.refreshView(appid);
					rf.setnoDataOrnoNet(resourcesDataOrnoNet);
					// Passes an empty title, where onLoadComplete passes null or the detail's
					// title.
					rf.refreshView(appid,"",newscount,imggroupcount,evacount,raidercount,gossipcount);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	public void onLoadComplete() {
		if (detailInfo != null) {
			
			detailApp.setAppId(detailInfo.appid);
			detailApp.setAppType("0");
			detailApp.setIconUrl(detailInfo.iconurl);
			detailApp.setCategory(detailInfo.category);
			detailApp.setSize(detailInfo.size);
			detailApp.setDownloadCount(detailInfo.downloadcount);
			detailApp.setHotResCategory(detailInfo.hotrescategory);
			detailApp.setAbstracts(detailInfo.appdesc);
			detailApp.setPoint(detailInfo.point);
			detailApp.setAppName(detailInfo.title);
			detailApp.setApplink(detailInfo.applink);
			detailApp.setPackagename(detailInfo.packagename);
			// versioncode arrives as text and must be a decimal integer string, for example "15"
			// becomes 15.
			detailApp.setVersionCode(Integer.parseInt(detailInfo.versioncode));
			detailApp.setUpdateUrl(detailInfo.downloadurl);
			
			// An exchange value of "0" hides the gift button; any other value keeps it and plays
			// myanim on it.
			if (detailInfo.exchange.equals("0")) {
				giftbagbtn.setVisibility(View.GONE);
			}else{
				Animation animation = AnimationUtils.loadAnimation(HomeGameDetailActivity.this, R.anim.myanim);
				giftbagbtn.startAnimation(animation);
			}

			List<AppEntry> appentry = new ArrayList<AppEntry>();
			appentry.add(detailApp);
			// The global status list is replaced with a list holding only this entry.
			application.setStatus(appentry);// 向全局变量里面的全局list里面加入当前状态
			
			df.setDetailInfo(detailInfo);
			df.setAppEntry(detailApp);
			
			title.setText(detailInfo.title);
			// A null or "0" point hides the gold layout and gives the download button the plain
			// dwbtnbg background; otherwise the point is shown as text.
			if (detailInfo.point == "0" || "0".equals(detailInfo.point) || detailInfo.point == null) {
				addgoldslayout.setVisibility(View.GONE);
				dwbtn.setBackgroundResource(R.drawable.dwbtnbg);
			}else{
				addgolds.setText(detailInfo.point);
			}
			// The button label is looked up from detailApp's status, and its click handling goes
			// to DownloadOnClickListener with the same entry.
			dwbtn.setText(application.getByStatus(detailApp.getStatus()));
			dwbtn.setOnClickListener(new DownloadOnClickListener( HomeGameDetailActivity.this, detailApp));
		}
		
		// Runs whether or not a detail loaded, so every fragment gets its state code and redraws
		// even on the no-data path.
		df.setnoDataOrnoNet(detailnoDataOrnoNet);
		df.refreshView(appid);
		cf.setnoDataOrnoNet(commentnoDataOrnoNet);
		cf.refreshView(appid);
		rf.setnoDataOrnoNet(resourcesDataOrnoNet);
		if (detailInfo == null) {
			rf.refreshView(appid, null,newscount,imggroupcount,evacount,raidercount,gossipcount);
		} else {
			rf.refreshView(appid, detailInfo.title,newscount,imggroupcount,evacount,raidercount,gossipcount);
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key behaves like the on-screen back button. When Constants.loadingad is set,
		// Tab_MainActivity is opened before finishing. Returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Constants.loadingad) {
				Intent intent1 = new Intent();
				intent1.setClass(this, Tab_MainActivity.class);
				startActivity(intent1);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private static String saveImagePath;

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (Constants.loadingad) {
				Intent intent1 = new Intent();
				intent1.setClass(this, Tab_MainActivity.class);
				startActivity(intent1);
			}
			finish();
			break;
		case R.id.giftbagbtn:
			Intent intent2 = new Intent(this,ActivityGiftBag.class);
			intent2.putExtra("appid", appid);
			startActivity(intent2);
			break;
		case R.id.sharetv:
			share();
			break;
		case R.id.dwtv:
			// Clears Constants.replyflag and opens ShareDialogActivity with request code 1 and an
			// empty replyid; its result arrives in onActivityResult.
			Constants.replyflag = false;
			Intent intent = new Intent(this, ShareDialogActivity.class);
			intent.putExtra("appid", appid);
			intent.putExtra("replyid", "");
			startActivityForResult(intent, 1);
			break;

		default:
			break;
		}

	}
	private void share() {
		// Nothing to share until the details have come.
		if (detailInfo == null) {
			return;
		}
		// The share SDK is initialised on every share, before the sheet is built.
		ShareSDK.initSDK(this);
		   OnekeyShare oks = new OnekeyShare();
		   oks.setNotification(R.drawable.icon, getResources().getString(R.string.app_name));
		   // address是接收人地址，仅在信息和邮件使用
		   oks.setAddress("");
		   // title标题，微信、QQ和QQ空间等平台使用
		   oks.setTitle(getResources().getString(R.string.app_name));
		   // titleUrl QQ和QQ空间跳转链接
		   oks.setTitleUrl("http://sharesdk.cn"); 
		   // text是分享文本，所有平台都需要这个字段
		   oks.setText("我在【快游】上发现一款超赞的游戏："+"【"+ detailInfo.title+"】" + "，极度推荐！话说看资讯更能看美"
		   +" 女，玩游戏还有钱拿。必须点赞！热游专区攻略资讯超级全，手游玩家的随身宝典！下载猛戳：http://www.gameportal.example/");
		   // The path uses the external storage root when it is mounted and exists, and the app's
		   // files directory otherwise. Both end in the same folder name as SAVEIMAGENAME.
		   if("mounted".equals(Environment.getExternalStorageState())){  
               if(Environment.getExternalStorageDirectory().exists()){  
                   saveImagePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/kuaigameshoot";  
               }else{  
                   saveImagePath = getApplicationContext().getFilesDir().getAbsolutePath()+"/kuaigameshoot";  
               }  
           }else{  
               saveImagePath = getApplicationContext().getFilesDir().getAbsolutePath()+"/kuaigameshoot";  
           } 
		   // comment是我对这条分享的评论，仅在人人网和QQ空间使用
		   oks.setComment(getResources().getString(R.string.app_name));
		   // site是分享此内容的网站名称，仅在QQ空间使用
		   oks.setSite(getResources().getString(R.string.app_name));
		   // siteUrl是分享此内容的网站地址，仅在QQ空间使用
		   oks.setSiteUrl("http://sharesdk.cn");
		 // 启动分享GUI
		   oks.setSilent(false);
		   oks.setShareContentCustomizeCallback(new MyShareContentCustomize());
		   oks.show(HomeGameDetailActivity.this);
	}
	final class MyShareContentCustomize implements ShareContentCustomizeCallback {
	 
	public MyShareContentCustomize(){}
	 
	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, not the request code; 200 reloads the comments tab.
		if (resultCode == 200) {
			cf.refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
