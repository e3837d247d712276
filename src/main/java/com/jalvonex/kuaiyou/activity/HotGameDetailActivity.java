/*
 * Shows the detail screen for one hot game, whose id arrives in the "appid" intent extra. onCreate
 * binds the header views and calls refresh, which requests the detail over HTTP. On success
 * parseData fills the lists and six per-tab status flags, then initPager builds the ViewPager,
 * initScrollableTabs labels its tabs, and onLoadComplete fills the header and download button from
 * the parsed detail. On failure every flag becomes 2 and the reload view appears; tapping it runs
 * refresh again. The flags, lists, detailInfo and detailApp are shared state: parseData writes
 * them, and initPager, onLoadComplete and the handler read them.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.PagerAdapter;
import com.jalvonex.kuaiyou.adapters.ScrollintTabsHotDetailAdapter;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.CommentInfo;
import com.jalvonex.kuaiyou.bean.HomeDetailInfoBean;
import com.jalvonex.kuaiyou.bean.ResourceBean;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4App;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.fragments.CommentFragment;
import com.jalvonex.kuaiyou.fragments.DetailFragment;
import com.jalvonex.kuaiyou.fragments.InforMoreFragment;
import com.jalvonex.kuaiyou.fragments.WaterfallFragment;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.ScrollableTabView;
import com.jalvonex.kuaiyou.utils.Files;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.ScreenShot;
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

/**
 * Activity that is also the click listener for the header buttons and the reload view; onClick
 * dispatches on the view id.
 */
public class HotGameDetailActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Appended in share() either to the external storage root or to the app's files directory to
	 * form the screenshot path.
	 */
	private final static String SAVEIMAGENAME = "/kuaigameshoot";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Static, so one client is shared by every instance of this activity.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	private String appid; // 应用id
	private AppContext application;
	public View operateing;
	private TextView title;
	private TextView addgolds;
	private ImageView combtn;
	private ImageButton backbtn;
	private Button dwbtn;
	private RelativeLayout addgoldslayout;
	private ImageView sharebtn;
	private CommentFragment cf;
	private DetailFragment df;
	private WaterfallFragment wf;
	private InforMoreFragment imfRaider;
	private InforMoreFragment imfEva;
	private InforMoreFragment imfNews;
	private InforMoreFragment imfgossip;
	private ImageButton giftbagbtn;
	private static final String TAG = "HotGameDetailActivity";
	private UpdateStatusReceiver4App uStatusReceiver;

	/**
	 * Set true by refresh and cleared by handler message 1.
	 */
	private boolean loop = true;
	/**
	 * Per-tab status: 0 means data was found, parseData sets 1 for absent or empty data, and
	 * onFailure sets 2. For the four list tabs only a 0 makes initPager create the fragment; the
	 * detail and comment fragments are always built and are just told the flag.
	 */
	private int detailnoDataOrnoNet = 0;
	private int commentnoDataOrnoNet = 0;
	private int raidernoDataOrnoNet = 0;
	private int evanoDataOrnoNet = 0;
	private int infonoDataOrnoNet = 0;
	private int gossipDataOrnoNet = 0;
	/**
	 * Passed to the status receiver in onResume and filled from detailInfo in onLoadComplete,
	 * which also wraps it in the download listener.
	 */
	private AppEntry detailApp = new AppEntry();
	private HomeDetailInfoBean detailInfo = new HomeDetailInfoBean();
	View loading;
	View reload;
	ArrayList<ResourceBean> raidersList;
	ArrayList<ResourceBean> evaluationsList;
	ArrayList<CommentInfo> commentlist;
	ArrayList<ResourceBean> newsList;
	ArrayList<ResourceBean> gossipsList;
	/**
	 * Kept as the raw string from the reply; the image tab is added only when it is present and
	 * not "0".
	 */
	private String imggroupcount;
	String content;
	String updatetime;
	String titles;
	DisplayImageOptions options;
	/**
	 * Comma-joined tab titles, appended in the same order as the fragments, so after split(",")
	 * entry i names page i.
	 */
	private String viewpager_title = "";
	private String saveImagePath;

	/**
	 * Only message 1 is handled: it pushes the current flags into each fragment and redraws them.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {

				case 1:
					// 刷新界面
					Log.i(TAG, "刷新界面");
					loop = false;
					df.setnoDataOrnoNet(detailnoDataOrnoNet);
					df.refreshView(appid);
					cf.setnoDataOrnoNet(commentnoDataOrnoNet);
					cf.refreshView(appid);
					// The list fragments exist only when initPager saw flag 0, so the same test
					// guards each refresh here.
					if (raidernoDataOrnoNet == 0) {
						imfRaider.setnoDataOrnoNet(raidernoDataOrnoNet);
						imfRaider.refreshView();
					}
					if (evanoDataOrnoNet == 0) {
						imfEva.setnoDataOrnoNet(evanoDataOrnoNet);
						imfEva.refreshView();
					}
					if (infonoDataOrnoNet == 0) {
						imfNews.setnoDataOrnoNet(infonoDataOrnoNet);
						imfNews.refreshView();
					}
					if (gossipDataOrnoNet == 0) {
						imfgossip.setnoDataOrnoNet(gossipDataOrnoNet);
						imfgossip.refreshView();
					}
					if (gossipDataOrnoNet == 0) {
						imfgossip.setnoDataOrnoNet(gossipDataOrnoNet);
						imfgossip.refreshView();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hotgamedetail_all);

		Files.mkdir(HotGameDetailActivity.this);
		// The options fall back to a default poster when a URI is empty or a load fails; RGB_565
		// stores 2 bytes per pixel instead of the 4 of ARGB_8888.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_movie_post)
				.showImageOnFail(R.drawable.default_movie_post)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		application = (AppContext) getApplicationContext();
		// Used in every request URL and passed to the fragments, the gift-bag screen and the
		// comment screen.
		appid = getIntent().getStringExtra("appid");
		// initView must run before refresh, because the response callbacks touch the loading and
		// reload views.
		initView();
		refresh();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is made on every resume and unregistered again in onPause.
		uStatusReceiver = new UpdateStatusReceiver4App(detailApp, dwbtn, this, false);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(uStatusReceiver);

	}

	public void initView() {
		loading = findViewById(R.id.loading);
		reload = findViewById(R.id.reload);
		// The reload view is shown only by onFailure.
		reload.setOnClickListener(this);

		combtn = (ImageView) findViewById(R.id.combtn);
		combtn.setOnClickListener(this);
		sharebtn = (ImageView) findViewById(R.id.sharebtn);
		sharebtn.setOnClickListener(this);
		backbtn = (ImageButton) findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		// No listener here; onLoadComplete binds one once the detail has been parsed.
		dwbtn = (Button) findViewById(R.id.dwbtn);
		giftbagbtn = (ImageButton) findViewById(R.id.giftbagbtn);
		giftbagbtn.setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		addgolds = (TextView) findViewById(R.id.addgolds);
		addgoldslayout = (RelativeLayout) findViewById(R.id.addgoldslayout);

	}

	/**
	 * 初始化加载Viewpager界面
	 */
	public void initPager() {
		// A reply that comes after the screen was left builds nothing.
		if (isFinishing()) {
			return;
		}

		// Pages are added in a fixed order: detail, comment, then strategy, review, news, images
		// and gossip, each of the last five only when its data exists.
		FragmentManager manager = getSupportFragmentManager();
		PagerAdapter mPagerAdapter = new PagerAdapter(manager);
		df = DetailFragment.newInstance();
		df.setHotGameDetailActivity(this);
		cf = CommentFragment.newInstance();
		cf.setHotGameDetailActivity(this);
		mPagerAdapter.addFragment(df);
		mPagerAdapter.addFragment(cf);
		viewpager_title = "详情,评论";
		// A null or empty comment list still builds the comment tab, but with flag 1 so it is told
		// there is no data.
		if (commentlist != null && commentlist.size() > 0) {
			cf.setCommentList(commentlist);
		} else {
			commentnoDataOrnoNet=1;
		}
		if (raidernoDataOrnoNet == 0) {
			imfRaider = InforMoreFragment.newInstance();
			imfRaider.setHotGameDetailActivity(this);
			imfRaider.initParameter(appid, "", "3",
					1, 70);
			mPagerAdapter.addFragment(imfRaider);
			viewpager_title = viewpager_title + ",攻略";
			imfRaider.setData(raidersList);
		}
		if (evanoDataOrnoNet == 0) {
			imfEva = InforMoreFragment.newInstance();
			imfEva.setHotGameDetailActivity(this);
			imfEva.initParameter(appid, "", "2",
					1, 70);
			mPagerAdapter.addFragment(imfEva);
			viewpager_title = viewpager_title + ",评测";
			imfEva.setData(evaluationsList);
		}
		if (infonoDataOrnoNet == 0) {
			imfNews = InforMoreFragment.newInstance();
			imfNews.setHotGameDetailActivity(this);
			imfNews.initParameter(appid, "", "1", 1,
					70);
			mPagerAdapter.addFragment(imfNews);
			viewpager_title = viewpager_title + ",新闻";
			imfNews.setData(newsList);
		}
		// For example "12" adds the image tab, while "0" or an absent value (null) leaves it out.
		if (imggroupcount != null && !imggroupcount.equals("0")) {
			wf = WaterfallFragment.newInstance();

			wf.setUrl("http://v1.android.gamehub.example/gamehub/getappimagegrouplist?appid=%s&pindex=%d&psize=%d");
			wf.setAppid(appid);
			mPagerAdapter.addFragment(wf);
			viewpager_title = viewpager_title + ",美图";

		}
		if (gossipDataOrnoNet == 0) {
			imfgossip = InforMoreFragment.newInstance();
			imfgossip.setHotGameDetailActivity(this);
			imfgossip.initParameter(appid, "", "4", 1,
					70);
			mPagerAdapter.addFragment(imfgossip);
			viewpager_title = viewpager_title + ",八卦";
			imfgossip.setData(gossipsList);
			
		}
		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setPageMargin(this.getResources().getInteger(
				R.integer.viewpager_margin_width));
		mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
		// A limit equal to the page count keeps every page's fragment alive while the user swipes
		// across them.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
		mViewPager.setAdapter(mPagerAdapter);
		initScrollableTabs(mViewPager);

	}

	/**
	 * 初始化滚动条
	 * 
	 */
	public void initScrollableTabs(ViewPager mViewPager) {
		// For example "A,B,C" gives three tab labels, one for each fragment added in initPager.
		String[] hotgame_titles = viewpager_title.split(",");
		ScrollableTabView mScrollingTabs = (ScrollableTabView) findViewById(R.id.scrollingTabs);
		ScrollintTabsHotDetailAdapter mScrollingTabsAdapter = new ScrollintTabsHotDetailAdapter(
				this, hotgame_titles);
		mScrollingTabs.setAdapter(mScrollingTabsAdapter);
		mScrollingTabs.setViewPager(mViewPager);
		// The header is filled only after the pager and tabs are bound, so df already exists when
		// onLoadComplete uses it.
		onLoadComplete();
	}

	/*
	 * 刷新 从服务器获取信息
	 */
	public void refresh() {
		loop = true;
		// Cleared so that the share button and onLoadComplete ignore the previous detail until a
		// new reply has been parsed.
		detailInfo = null;
		// A retry after a failure starts again from flags 0.
		detailnoDataOrnoNet = commentnoDataOrnoNet = raidernoDataOrnoNet = 0;
		evanoDataOrnoNet = infonoDataOrnoNet = gossipDataOrnoNet = 0;

		// The request also carries the current user's uid from Constants.firstUser.
		String url = String
				.format("http://v1.android.gamehub.example/gamehub/gethotappdetail?appid=%s&uid=%s", appid,
						Constants.firstUser.uid);
		httpClient.get(this, url,
				new MsgpackHttpResponseHandler(this, url, false) {

					@Override
					public void onSuccess(JSONObject response) {

						try {
							Log.i("DetailFragment", "onSuccess");

							parseData(response);

						} catch (JsonSyntaxException e) {
							LogUtil.e(TAG, e.getMessage(), e);
							Toast.makeText(HotGameDetailActivity.this, R.string.get_data_failed, Toast.LENGTH_SHORT)
									.show();
							// After a parse error onFailure sets every flag to 2 and shows reload,
							// and the finally block still hides loading. Only a
							// JsonSyntaxException also shows a toast.
							onFailure(e);
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
							onFailure(e);
						} finally {
							loading.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Log.i("DetailFragment", "onFailer");
						// Flag 2 marks every tab as a network failure. initPager is not reached on
						// this path; the reload view offers a retry.
						detailnoDataOrnoNet = 2;
						commentnoDataOrnoNet = 2;
						raidernoDataOrnoNet = 2;
						evanoDataOrnoNet = 2;
						infonoDataOrnoNet = 2;
						gossipDataOrnoNet = 2;

						new Thread() {
							public void run() {
								while (loop) {
									try {
										loop = false;
										sleep(1000);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}.start();
						reload.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);

					}

					private void parseData(JSONObject response)
							throws JSONException {

						// A "c" other than 200 sets all six flags to 1. initPager still runs, so
						// only the detail and comment tabs appear, both in the no-data state, and
						// the header stays empty because detailInfo is still null.
						if (response.getInt("c") == 200) {
							JSONObject info = response.getJSONObject("v");
							Log.i(TAG, "info===" + info.toString());
							// Without "content" getString throws and the reply takes the failure
							// path. optString gives null for an absent list, which marks that tab
							// empty.
							String homedetailinfo = info.getString("content");
							if (homedetailinfo != null) {
								Gson gson = new Gson();
								// The "content" value is itself a JSON string, so Gson parses it a
								// second time into the bean.
								detailInfo = gson.fromJson(homedetailinfo,
										HomeDetailInfoBean.class);
								
							} else {
								detailnoDataOrnoNet = 1;
							}
							String comments = info.optString("comments", null);
							if (comments != null) {
								Type listType = new TypeToken<ArrayList<CommentInfo>>() {
								}.getType();
								Gson gson = new Gson();
								// Unlike the other lists, an empty comment list is not flagged
								// here; initPager's size check catches it.
								commentlist = gson.fromJson(comments, listType);
								
							} else {
								commentnoDataOrnoNet = 1;
							}

							String evaluationsinfo = info
									.optString("evaluations", null);
							if (evaluationsinfo != null) {
								Type listType = new TypeToken<ArrayList<ResourceBean>>() {
								}.getType();
								Gson gson = new Gson();
								evaluationsList = gson.fromJson(
										evaluationsinfo, listType);
								// A reply value of "[]" parses to an empty list and gives flag 1,
								// which leaves this tab out.
								if (evaluationsList != null
										&& evaluationsList.size() <= 0) {
									evanoDataOrnoNet = 1;
								}
							} else {
								evanoDataOrnoNet = 1;
							}

							String raidersinfo = info.optString("raiders", null);
							if (raidersinfo != null) {
								Type listType = new TypeToken<ArrayList<ResourceBean>>() {
								}.getType();
								Gson gson = new Gson();
								raidersList = gson.fromJson(raidersinfo,
										listType);
								if (raidersList != null
										&& raidersList.size() <= 0) {
									raidernoDataOrnoNet = 1;
								}
							} else {
								raidernoDataOrnoNet = 1;
							}

							String news = info.optString("news", null);
							if (news != null) {
								Type listType = new TypeToken<ArrayList<ResourceBean>>() {
								}.getType();
								Gson gson = new Gson();
								newsList = gson.fromJson(news, listType);
								if (newsList != null && newsList.size() <= 0) {
									infonoDataOrnoNet = 1;
								}
							} else {
								infonoDataOrnoNet = 1;
							}
							String gossips = info.optString("gossips", null);
							if (gossips != null) {
								Type listType = new TypeToken<ArrayList<ResourceBean>>() {
								}.getType();
								Gson gson = new Gson();
								gossipsList = gson.fromJson(gossips, listType);
								if (gossipsList != null
										&& gossipsList.size() <= 0) {
									gossipDataOrnoNet = 1;
								}
							} else {
								gossipDataOrnoNet = 1;
							}
							// An absent key yields null, which drops the image tab.
							imggroupcount = info.optString("imggroupcount", null);
						} else {
							detailnoDataOrnoNet = 1;
							commentnoDataOrnoNet = 1;
							raidernoDataOrnoNet = 1;
							evanoDataOrnoNet = 1;
							infonoDataOrnoNet = 1;
							gossipDataOrnoNet = 1;

						}
						// Reached for both the 200 and the non-200 branch, but not when parsing
						// throws.
						initPager();
					}
				});

	}

	// 加载数据完成后更新界面
	public void onLoadComplete() {

		// detailInfo stays null when the reply code was not 200.
		if (detailInfo != null) {
			detailApp.setAppId(detailInfo.appid);
			detailApp.setAppType("1");
			detailApp.setIconUrl(detailInfo.iconurl);
			detailApp.setCategory(detailInfo.category);
			detailApp.setSize(detailInfo.size);
			detailApp.setApplink(detailInfo.applink);
			detailApp.setDownloadCount(detailInfo.downloadcount);
			detailApp.setHotResCategory(detailInfo.hotrescategory);
			detailApp.setAbstracts(detailInfo.appdesc);
			detailApp.setPoint(detailInfo.point);
			detailApp.setAppName(detailInfo.title);
			detailApp.setPackagename(detailInfo.packagename);
			// versioncode must be a decimal integer string, or parseInt throws
			// NumberFormatException.
			detailApp.setVersionCode(Integer.parseInt(detailInfo.versioncode));
			detailApp.setUpdateUrl(detailInfo.downloadurl);
			// An exchange value of "0" hides the gift button; any other value animates it instead.
			if (detailInfo.exchange.equals("0")) {

				giftbagbtn.setVisibility(View.GONE);
			} else {

				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.myanim);

				giftbagbtn.startAnimation(animation);
			}
			List<AppEntry> appentry = new ArrayList<AppEntry>();
			appentry.add(detailApp);

			// The application receives the entry in a one-item list before its status is read for
			// the button label below.
			application.setStatus(appentry);

			df.setDetailInfo(detailInfo);
			df.setAppEntry(detailApp);

			title.setText(detailInfo.title);

			// For example a point of "50" shows 50 in the gold badge; null or "0" hides the badge
			// layout and swaps the download button background.
			if (detailInfo.point != "0" && !"0".equals(detailInfo.point)
					&& detailInfo.point != null) {
				addgolds.setText(detailInfo.point);
			} else {
				addgoldslayout.setVisibility(View.GONE);
				dwbtn.setBackgroundResource(R.drawable.dwbtnbg);
			}

			
			// The button is bound only here, so it does nothing until a detail has been parsed.
			dwbtn.setText(application.getByStatus(detailApp.getStatus()));
			dwbtn.setOnClickListener(new DownloadOnClickListener(this,detailApp));

		}

		// The same flag-0 guard as in the handler, since only those list fragments were created.
		if (raidernoDataOrnoNet == 0) {
			imfRaider.setnoDataOrnoNet(raidernoDataOrnoNet);
			imfRaider.refreshView();
		}

		if (evanoDataOrnoNet == 0) {
			imfEva.setnoDataOrnoNet(evanoDataOrnoNet);
			imfEva.refreshView();
		}
		if (infonoDataOrnoNet == 0) {
			imfNews.setnoDataOrnoNet(infonoDataOrnoNet);
			imfNews.refreshView();
		}
		if (gossipDataOrnoNet == 0) {
			imfgossip.setnoDataOrnoNet(gossipDataOrnoNet);
			imfgossip.refreshView();
		}
		df.setnoDataOrnoNet(detailnoDataOrnoNet);
		df.refreshView(appid);
		cf.setnoDataOrnoNet(commentnoDataOrnoNet);
		cf.refreshView(appid);

		loading.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// When Constants.loadingad is set, the main tab screen is started before this one
			// finishes. The back view in onClick does the same.
			if (Constants.loadingad) {
				Intent intent = new Intent();
				intent.setClass(HotGameDetailActivity.this,
						Tab_MainActivity.class);
				startActivity(intent);
			}
			finish();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back:
			if (Constants.loadingad) {
				Intent intent = new Intent();
				intent.setClass(HotGameDetailActivity.this,
						Tab_MainActivity.class);
				startActivity(intent);
			}
			finish();
			break;
		case R.id.giftbagbtn:
			Intent intent2 = new Intent(HotGameDetailActivity.this,
					ActivityGiftBag.class);
			intent2.putExtra("appid", appid);
			startActivity(intent2);
			break;
		case R.id.combtn:
			// The flag is cleared before the comment dialog opens. Request code 1 is used, and a
			// result of 200 reloads the comments in onActivityResult.
			Constants.replyflag =false;
			Intent intent = new Intent(HotGameDetailActivity.this,
					ShareDialogActivity.class);
			intent.putExtra("appid", appid);
			intent.putExtra("replyid", "");
			startActivityForResult(intent, 1);
			break;
		case R.id.reload:
			// Swaps the reload view for the loading view, then requests everything again from flag
			// 0.
			reload.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			refresh();
			break;
		case R.id.sharebtn:
			// Shares once the detail has loaded.
			if (detailInfo != null) {
				share();
			}
			break;
		default:
			break;
		}

	}

	// 分享
	private void share() {
		// ShareSDK is initialised before the OnekeyShare dialog is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon, getResources()
				.getString(R.string.app_name));
		oks.setAddress("");
		oks.setTitle(getResources().getString(R.string.share));
		// 分享文本
		oks.setText("我在【快游】上发现一款超赞的游戏：【"
				+ detailInfo.title
				+ "】，极度推荐！话说看资讯更能看美 女，玩游戏还有钱拿。必须点赞！热游专区攻略资讯超级全，手游玩家的随身宝典！下载猛戳：http://www.gamehub.example/");

		// Without mounted external storage, the screenshot goes under the app's private files
		// directory.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.getExternalStorageDirectory().exists()) {
			saveImagePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + SAVEIMAGENAME;

		} else {
			saveImagePath = getApplicationContext().getFilesDir()
					.getAbsolutePath() + SAVEIMAGENAME;
		}

		oks.setSilent(false);
		// 自定义不同平台的字段内容
		oks.setShareContentCustomizeCallback(new MyShareContentCustomize());

		// The dialog is shown first, and the screen is then captured to saveImagePath.
		oks.show(this);
		// 截屏保存到本地
		ScreenShot.shoot(this, saveImagePath);
	}


	/**
	 * Its onShare is empty, so every platform receives the shared fields unchanged.
	 */
	final class MyShareContentCustomize implements ShareContentCustomizeCallback {

		public MyShareContentCustomize() {
		}

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// cf is null until initPager has run, so a result that arrives before the pager was built
		// is ignored. The request code is not checked.
		if (resultCode == 200 && cf != null) {
			cf.refresh();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
