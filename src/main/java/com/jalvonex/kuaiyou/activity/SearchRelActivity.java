/*
 * Runs one keyword search and builds a results page with up to three sections: apps, articles and
 * image groups. onCreate reads the "keyword" extra, sets up the views and calls getdatasearch,
 * which sends a GET request whose callback either fills the page (parseData) or shows the reload
 * view. Each section is inflated from its own layout and appended to result_layout only when its
 * count is above zero; its "more" button opens a dedicated list activity. The first entry of each
 * non-empty list is reported to a separate endpoint, and the outcome is only logged. The receiver
 * held in mReceiver is unregistered in onDestroy.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.SearchApkListAdapter;
import com.jalvonex.kuaiyou.adapters.SearchNewsListAdapter;
import com.jalvonex.kuaiyou.adapters.SearchPicXListAdapter;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.SearchNewsEntry;
import com.jalvonex.kuaiyou.bean.SearchPicEntry;
import com.jalvonex.kuaiyou.broadcast.BaseUpdateStatusReceiver4AppList;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.selfViews.ImgListView;
import com.jalvonex.kuaiyou.selfViews.MyListView;
import com.jalvonex.kuaiyou.utils.Files;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.XListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索结果
 */
public class SearchRelActivity extends BaseActivity implements XListView.IXListViewListener {

	private static final String TAG = "SearchRelActivity";
	/**
	 * loading is hidden once a response is handled, loaded (the reload view) is shown on a network
	 * failure or a non-200 code, and loaded_nodata is shown when all three counts are zero.
	 */
	private View loading, loaded, loaded_nodata;
	private TextView titleTextView;
	private ImageButton backbtn;
	private MyListView newsListView, apklistview;
	private ImgListView mpigListView;
	private LinearLayout layout, flayout;
	/**
	 * Shared by the three sections: each section reassigns it to its own title view before setting
	 * text, so after parsing it refers to the image section's title.
	 */
	private TextView RelTitle;
	private Button searchmore_news, searchmore_apk, searchmore_pic; // 更多
	/**
	 * Each is set from the first entry of its list just before the matching Send method reads it,
	 * so the assignment must stay ahead of that call.
	 */
	private String firstchooseAppid, firstchoosearticleid, firstchooseimgid;
	SearchApkListAdapter apkadapter;
	SearchNewsListAdapter newsadapter;
	SearchPicXListAdapter sgadapter;
	private BaseUpdateStatusReceiver4AppList mReceiver;
	private String keyword;
	public static AppContext application;
	DisplayImageOptions options;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * One list instance, cleared and refilled on each parse, then handed to the app adapter, to
	 * application.setStatus and to the receiver.
	 */
	List<AppEntry> sapks = new ArrayList<AppEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_all);
		Files.mkdir(this);
		// The image loader is set up with its default configuration before any list adapter is
		// created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_movie_post)
		.showImageOnFail(R.drawable.default_movie_post)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		// getdatasearch calls length() on this value, so the launching intent must carry a
		// non-null "keyword" extra.
		keyword = getIntent().getStringExtra("keyword");
		loading = findViewById(R.id.loading);
		loaded = findViewById(R.id.reload);
		loaded_nodata = findViewById(R.id.loaded_nodata);
		application = (AppContext)getApplicationContext();
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(getString(R.string.search_result));
		backbtn = (ImageButton) findViewById(R.id.back);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout = (LinearLayout) findViewById(R.id.result_layout);
		// The request starts only after loading, loaded and layout are looked up, because its
		// callbacks use them.
		getdatasearch(keyword);
	}

	/**
	 * Builds a shortened keyword for section titles, then requests the search info; JSON errors in
	 * the response go to resetReceiver and then FailureShow.
	 */
	private void getdatasearch(String keyword) {

		String kwshow = null;
		// A keyword longer than 8 characters keeps its first 7 plus "...": a 9-character keyword
		// "abcdefghi" becomes "abcdefg...". An 8-character keyword is shown whole.
		if (keyword.length() > 8) {
			kwshow = keyword.substring(0, 7) + "...";
		}else{
			kwshow = keyword;
		}
		RequestParams param = new RequestParams();
		param.put("keyword", keyword);
		// Copied into a final local so the anonymous handler can use it in the section titles.
		final String shortKeyword = kwshow;
		httpClient.get(this, "http://v1.android.gamesite.example/gamesite/searchinfo", param,
				new MsgpackHttpResponseHandler(this, "http://v1.android.gamesite.example/gamesite/searchinfo", false) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JSONException e) {
					// The receiver is replaced before the failure image is added, so onDestroy
					// still has one to unregister.
					resetReceiver();
					FailureShow(R.drawable.req_net_no_data);
					LogUtil.e(TAG, e.getMessage(), e); 
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// Nothing is added to the result layout here; only the reload view is shown.
				loading.setVisibility(View.GONE);
				loaded.setVisibility(View.VISIBLE);
				LogUtil.e(TAG, e.getMessage(), e);
			}
			
			// Expects "c" to hold the status code and "v" to hold three counts (sent as strings
			// and parsed to int) plus the applist, articlelist and imgrouplist arrays.
			private void parseData(JSONObject response) throws JSONException{
				int code = response.getInt("c");
				if (code == 200) {
					JSONObject info = response.getJSONObject("v");
					final int appcount = Integer.parseInt(info
							.getString("appcount"));
					final int articlecount = Integer.parseInt(info
							.getString("articlecount"));
					final int imgroupcount = Integer.parseInt(info
							.getString("imgroupcount"));
					// Parsing goes on after the no-data view is shown; with every count at zero,
					// each section below only logs and nothing is added to the layout.
					if (appcount == 0 && articlecount == 0 && imgroupcount == 0) {
						
						loaded_nodata.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
					}
					JSONArray appList = info.getJSONArray("applist");
					List<AppEntry> entrys = AppEntry.parseJsonForSearchRel(appList);
					// Cleared and refilled rather than replaced, so every holder of sapks sees the
					// new entries.
					sapks.clear();
					sapks.addAll(entrys);
					// Only a non-zero count triggers the report, which reads the first parsed
					// entry.
					if (appcount != 0) {
						firstchooseAppid = sapks.get(0).getAppId();
						SendFirstAppid();
					}
					View RelAllApks = LayoutInflater.from(SearchRelActivity.this)
							.inflate(R.layout.search_apk_list, null);
					RelativeLayout.LayoutParams apkLayout = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					apklistview = (MyListView) RelAllApks
							.findViewById(R.id.search_apk_listview);
					apkadapter = new SearchApkListAdapter(SearchRelActivity.this,
							sapks);
					application.setStatus(sapks);
					apkadapter.addApps(sapks);

					apklistview.setAdapter(apkadapter);
					RelTitle = (TextView) RelAllApks
							.findViewById(R.id.search_rel_title);
					
					searchmore_apk = (Button) RelAllApks
							.findViewById(R.id.search_more);
					// Passes the full app count, type "1" and the unshortened keyword to the app
					// search activity.
					searchmore_apk.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("appcount", appcount);
							intent.putExtra("type", "1");
							intent.putExtra("keyword", keyword);
							intent.setClass(SearchRelActivity.this,
									ActivitySearchApk.class);
							startActivity(intent);
						}
					});

					// onDestroy unregisters whatever receiver this field holds last; resetReceiver() on
					// a parse error replaces it.
					mReceiver = new BaseUpdateStatusReceiver4AppList(
							sapks, apklistview, SearchRelActivity.this);
					mReceiver.setUpdate(true);
					// Example: appcount 5 gives the plural title with the count and a visible more
					// button. Appcount 2 gives the singular title and hides the button. Appcount 0
					// adds no section.
					if (appcount >2) {
						RelTitle.setText(getString(R.string.search_rel_apps_title,shortKeyword,appcount));
						layout.addView(RelAllApks, apkLayout);
					} else if (appcount > 0 && appcount <=2) {
						RelTitle.setText(getString(R.string.search_rel_app_title,shortKeyword));
						searchmore_apk.setVisibility(View.GONE);
						layout.addView(RelAllApks, apkLayout);

					}else{
						LogUtil.i(TAG, getString(R.string.search_nothing_app));
					}
					String articlelist = info.getString("articlelist");

					// The TypeToken subclass keeps the generic element type that Gson needs to
					// build SearchNewsEntry objects from the articlelist string.
					Type listType = new TypeToken<ArrayList<SearchNewsEntry>>() {
					}.getType();
					Gson gson = new Gson();
					ArrayList<SearchNewsEntry> sNews = gson.fromJson(articlelist,
							listType);
					View RelAllNews = LayoutInflater.from(SearchRelActivity.this)
							.inflate(R.layout.search_news_list, null);
					RelativeLayout.LayoutParams newsLayout = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					newsListView = (MyListView) RelAllNews.findViewById(R.id.search_news_listview);
					newsadapter = new SearchNewsListAdapter(SearchRelActivity.this);
					// The adapter is new, and clean() runs before the article list is added.
					newsadapter.clean();
					newsadapter.addBookList(sNews);
					if (articlecount != 0) {
						firstchoosearticleid = sNews.get(0).getArticleid();
						SendFirstArticleid();
					}
					newsListView.setAdapter(newsadapter);
					
					RelTitle = (TextView) RelAllNews
							.findViewById(R.id.search_rel_title);
					
					searchmore_news = (Button) RelAllNews
							.findViewById(R.id.search_more);
					// Passes the article count, type "2" and the keyword to the article search
					// activity.
					searchmore_news.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("articlecount", articlecount);
							intent.putExtra("type", "2");
							intent.putExtra("keyword", keyword);
							intent.setClass(SearchRelActivity.this,
									ActivitySearchNews.class);
							startActivity(intent);
						}
					});
					
					// Uses the same thresholds as the app section: above 2 keeps the more button,
					// 1 or 2 hides it, 0 adds nothing.
					if (articlecount > 2) {
						RelTitle.setText(getString(R.string.search_rel_news_title,shortKeyword,articlecount));
						layout.addView(RelAllNews, newsLayout);
					} else if(articlecount >0 && articlecount <= 2) {
						RelTitle.setText(getString(R.string.search_rel_new_title,shortKeyword));
						searchmore_news.setVisibility(View.GONE);
						layout.addView(RelAllNews, newsLayout);
					} else{
						LogUtil.i(TAG, getString(R.string.search_nothing_news));
					}

					// Read as a string and parsed by Gson into SearchPicEntry objects, as the
					// article list is.
					String imgrouplist = info.getString("imgrouplist");

					Type listTypepic = new TypeToken<ArrayList<SearchPicEntry>>() {
					}.getType();
					Gson gsonpic = new Gson();
					ArrayList<SearchPicEntry> mPic = gsonpic.fromJson(imgrouplist,
							listTypepic);
					View pigView = LayoutInflater.from(SearchRelActivity.this)
							.inflate(R.layout.search_prpic_list, null);
					RelativeLayout.LayoutParams picLayout = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					mpigListView = (ImgListView) pigView.findViewById(R.id.search_prpic_listview);
					RelTitle = (TextView) pigView.findViewById(R.id.search_rel_title);
					searchmore_pic = (Button) pigView.findViewById(R.id.search_more);
					// Passes the image group count, type "3" and the keyword to the image search
					// activity.
					searchmore_pic.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("imgroupcount", imgroupcount);
							intent.putExtra("type", "3");
							intent.putExtra("keyword", keyword);
							intent.setClass(SearchRelActivity.this,
									ActivitySearchPic.class);
							startActivity(intent);
						}
					});
					
					sgadapter = new SearchPicXListAdapter(SearchRelActivity.this,
							mPic);
					// The group id of the first parsed entry is reported only when the count is
					// non-zero.
					if (imgroupcount != 0) {
						firstchooseimgid = mPic.get(0).getGroupid();
						SendFirstImgid();

					}
					mpigListView.setAdapter(sgadapter);
					// Uses the same three-way split on the count as the other two sections.
					if (imgroupcount >2) {
						RelTitle.setText(getString(R.string.search_rel_imgs_title,shortKeyword,imgroupcount));
						layout.addView(pigView, picLayout);
					} else if(imgroupcount >0 && imgroupcount <=2) {
						RelTitle.setText(getString(R.string.search_rel_img_title,shortKeyword));
						searchmore_pic.setVisibility(View.GONE);
						layout.addView(pigView, picLayout);
					} else{
						LogUtil.i(TAG, getString(R.string.search_nothing_img));
					}

					Log.i(TAG, info + "");
					// The spinner is hidden only after all three sections have been handled, so it
					// stays up while views are appended.
					loading.setVisibility(View.GONE);

				} else {
					// The server refused the search: shown as a failed request is.
					loading.setVisibility(View.GONE);
					loaded.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Reports firstchooseAppid as "appid". Success is logged only when the reply code is 200;
	 * network failures and JSON errors share logFailure.
	 */
	private void SendFirstAppid() {

		RequestParams param = new RequestParams();
		param.put("appid", firstchooseAppid);

		httpClient.get("http://v1.android.gamesite.example/gamesite/firstchoose", param,
				new MsgpackHttpResponseHandler(this, "http://v1.android.gamesite.example/gamesite/firstchoose", false) {
			@Override
			public void onFailure(Throwable e) {
				logFailure(e);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("c");
					if (code == 200) {
						Log.i(TAG, getResources().getString(
								R.string.statistical_hot_search_terms_apk_success));
					}
				} catch (JSONException e) {
					logFailure(e);
				}
			}
			
			private void logFailure(Throwable e) {
				// Failure text goes to the info log, and the exception goes to LogUtil with an
				// empty tag.
				Log.i(TAG, getResources().getString(
						R.string.statistical_hot_search_terms_apk_failed));
				LogUtil.e("", e.getMessage(), e);
			}
		});

	}

	/**
	 * Reports firstchoosearticleid as "articleid", with the same logging-only handling as the app
	 * report.
	 */
	private void SendFirstArticleid() {

		RequestParams param = new RequestParams();
		param.put("articleid", firstchoosearticleid);

		httpClient.get("http://v1.android.gamesite.example/gamesite/firstchoosearticle", param,
				new MsgpackHttpResponseHandler(this, "http://v1.android.gamesite.example/gamesite/firstchoosearticle", false) {
			@Override
			public void onFailure(Throwable e) {
				logFailure(e);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("c");
					if (code == 200) {
						Log.i(TAG, getResources().getString(
								R.string.statistical_hot_search_terms_news_success));
					}
				} catch (JSONException e) {
					logFailure(e);
				}
			}
			
			private void logFailure(Throwable e) {
				Log.i(TAG, getResources().getString(
						R.string.statistical_hot_search_terms_news_failed));
				LogUtil.e("", e.getMessage(), e);
			}
		});

	}

	/**
	 * Reports firstchooseimgid as "groupid", with the same logging-only handling.
	 */
	private void SendFirstImgid() {

		RequestParams param = new RequestParams();
		param.put("groupid", firstchooseimgid);

		httpClient.get("http://v1.android.gamesite.example/gamesite/firstchooseimage", param,
				new MsgpackHttpResponseHandler(this, "http://v1.android.gamesite.example/gamesite/firstchooseimage", false) {
			@Override
			public void onFailure(Throwable e) {
				logFailure(e);
			}
			
			@Override
			public void onSuccess(JSONObject response) {
				try {
					int code = response.getInt("c");
					if (code == 200) {
						Log.i(TAG, getResources().getString(
								R.string.statistical_hot_search_terms_img_success));
					}
				} catch (JSONException e) {
					logFailure(e);
				}
			}
			
			private void logFailure(Throwable e) {
				Log.i(TAG, getResources().getString(
						R.string.statistical_hot_search_terms_img_failed));
				LogUtil.e("", e.getMessage(), e);
			}
		});

	}

	/**
	 * Swaps mReceiver for one built with a null list and whatever apklistview holds at that point,
	 * with update enabled.
	 */
	public void resetReceiver() {
		mReceiver = new BaseUpdateStatusReceiver4AppList(null, apklistview,
				SearchRelActivity.this);
		mReceiver.setUpdate(true);
	}

	/**
	 * Inflates the failure layout, sets the given image and appends it to result_fail at full
	 * size; each call adds another view.
	 */
	public void FailureShow(int imgid) {
		flayout = (LinearLayout) findViewById(R.id.result_fail);

		View resView = LayoutInflater.from(SearchRelActivity.this).inflate(
				R.layout.searchfailure, null);
		ImageView failView = (ImageView) resView
				.findViewById(R.id.netfailimageview);
		failView.setImageResource(imgid);
		RelativeLayout.LayoutParams apkLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		flayout.addView(resView, apkLayout);

	}

	/**
	 * Required by XListView.IXListViewListener; only logs.
	 */
	@Override
	public void onRefresh() {
		Log.i(TAG, "不执行");
	}

	@Override
	protected void onDestroy() {

		LogUtil.i(TAG, mReceiver + "/" + "ddddddddddd");
		// Null when no search response has created a receiver.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);

		}
		super.onDestroy();
	}

	/**
	 * Also required by the listener interface; it only logs.
	 */
	@Override
	public void onLoadMore() {
		Log.i(TAG, "不执行");
	}
	
	/**
	 * Only calls through to the superclass.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
}
