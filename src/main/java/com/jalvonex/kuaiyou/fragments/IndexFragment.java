/*
 * Builds the home tab: a list of apps with two header rows above it, an auto-advancing picture
 * pager with dot indicators, and four shortcut buttons. refresh() fetches one response that fills
 * both the pager ads and the app list, and it runs on first view creation, on pull-to-refresh and
 * from the reload button. The loading and reload views are switched by the outcome of that
 * request. The pager advances itself on a repeating timer that runs only between onResume and
 * onPause.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivityGiftBag;
import com.jalvonex.kuaiyou.activity.HomeGameNewsActivity;
import com.jalvonex.kuaiyou.activity.HomeMitoMoreActivity;
import com.jalvonex.kuaiyou.activity.ShareGamesActivity;
import com.jalvonex.kuaiyou.adapters.AppsListAdapter;
import com.jalvonex.kuaiyou.adapters.ViewPagerAdapter;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.IndexAd;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4AppList;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.CustomViewPager;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFragment extends Fragment {

	/**
	 * Milliseconds between automatic pager moves; used both for the first post and for each
	 * repost.
	 */
	private static final long ANIM_VIEWPAGER_DELAY = 3000;
	private static final String TAG = "IndexFragment";
    private PullLoadListView mPullRefreshListView;
	private AppsListAdapter mAdapter;
    private ViewPagerAdapter viewpagerAdapter;
	private LinearLayout ln_indicator;
	private UpdateStatusReceiver4AppList updateStatusReceiver;
	private View homePageHead;
	private View loading;
	private View reload;
	private CustomViewPager mViewPager;
	private Activity activity;
	/**
	 * Replaced wholesale by each successful parse; its size sets the number of indicator dots.
	 */
	private List<IndexAd> ads = new ArrayList<IndexAd>();
	/**
	 * One indicator dot per ad, rebuilt by iniHeader; zero length means there are no ads and the
	 * modulo in onPageSelected is skipped.
	 */
	private ImageView[] tips;
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	private Handler viewPagerHandler = new Handler();
	/**
	 * Moves the pager one page forward and reposts itself, so one post in onResume keeps it
	 * cycling until onPause removes it.
	 */
	private Runnable animateViewPager = new Runnable() {
		public void run() {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
			viewPagerHandler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
		}
	};

	public static IndexFragment newInstance() {
		return new IndexFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The two header rows are added in order, so the picture pager sits above the shortcut
		// buttons in the list.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		loading = view.findViewById(R.id.loading);
		reload = view.findViewById(R.id.reload);
		// Retry after a failed or rejected load: hide the reload view, show the spinner and repeat
		// the request.
		reload.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				refresh();
			}
		});
		mPullRefreshListView = (PullLoadListView) view.findViewById(R.id.listview);
		// Only pull-to-refresh is used, so onLoadMore below is left empty.
		mPullRefreshListView.setPullLoadEnable(false);
		applyScrollListener();
		
		mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				refresh();				
			}
			
			@Override
			public void onLoadMore() {
								
			}
		});
		
		
		homePageHead = inflater.inflate(R.layout.index_page_head, null);
		mViewPager = (CustomViewPager) homePageHead.findViewById(R.id.homepage_pager);	
		ln_indicator = (LinearLayout) homePageHead.findViewById(R.id.indicator);
		mPullRefreshListView.addHeaderView(homePageHead);
		final View newsAndPicture = inflater.inflate(R.layout.index_news_picture, null);
		Button gamenews=(Button)newsAndPicture.findViewById(R.id.game_news);
		gamenews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//点击新闻资讯
				FlurryAgent.logEvent(Constants.KUAIGAME_NEWS_CLICK);
				// The news screen receives an int extra "type" set to 0.
				Intent intent = new Intent(); 
				Bundle bundle=new  Bundle();
				bundle.putInt("type",0);
				intent.putExtras(bundle);
				intent.setClass(activity, HomeGameNewsActivity.class);
				activity.startActivity(intent);
			}
		});
		Button picbtn=(Button)newsAndPicture.findViewById(R.id.pictures);
		picbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//点击美图
				FlurryAgent.logEvent(Constants.KUAIGAME_PHOTOS_CLICK);
				Intent intentm = new Intent();
				// The picture screen gets a title and a paged address template with two integer
				// placeholders for page index and page size.
				intentm.putExtra("titlename", "美女美图");
				intentm.putExtra("picurl","http://api.store.example/store/getimagegrouplist?pindex=%d&psize=%d");
				intentm.setClass(activity, HomeMitoMoreActivity.class);
				activity.startActivity(intentm);
			}
		});
		Button sharebtn=(Button)newsAndPicture.findViewById(R.id.player_share);
		sharebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//点击分享
				FlurryAgent.logEvent(Constants.KUAIGAME_SHARE_CLICK);
				Intent intents = new Intent();
				intents.setClass(activity, ShareGamesActivity.class);
				activity.startActivity(intents);
			}
		});
		Button Giftbagbtn=(Button)newsAndPicture.findViewById(R.id.game_giftbag);
		Giftbagbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//点击礼包
				FlurryAgent.logEvent(Constants.KUAIGAME_GIFTBAG_CLICK);
				Intent intents = new Intent();
				intents.setClass(activity,ActivityGiftBag.class);
				activity.startActivity(intents);
			}
		});
		mPullRefreshListView.addHeaderView(newsAndPicture);
		mAdapter = new AppsListAdapter(activity);
		mPullRefreshListView.setAdapter(mAdapter);
		viewpagerAdapter = new ViewPagerAdapter(activity);
		mViewPager.setAdapter(viewpagerAdapter);
		// Runs last because the response handler writes into both adapters, which must exist by
		// then.
		refresh();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Uses the adapter's app list, so it depends on onCreateView having built mAdapter before
	    // this callback.
	    updateStatusReceiver = new UpdateStatusReceiver4AppList(mAdapter.getApps(), mPullRefreshListView, activity);
	}

    /**
     * 重置图片自动轮播计时
     */
	@Override
	public void onResume() {
		super.onResume();
		// Starts the timed pager cycle; onPause cancels it so it does not run while the fragment
		// is hidden.
		viewPagerHandler.postDelayed(animateViewPager, ANIM_VIEWPAGER_DELAY);
	}

	/**
	 * 移除viewpager页面轮播
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (viewPagerHandler != null) {
			viewPagerHandler.removeCallbacks(animateViewPager);
		}
	}

	/**
	 * 注销广播监听
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver created in onActivityCreated.
		activity.unregisterReceiver(updateStatusReceiver);
	}

    /**
     * 初始化图片下标
     */
	private void iniHeader() {
		// Sizes the dot array from the current ads and clears old dots, so a refresh with fewer
		// ads leaves no stale indicators.
		tips = new ImageView[ads.size()];

		ln_indicator.removeAllViews();

		if (tips.length != 0) {
			for (int i = 0; i < tips.length; i++) {
				ImageView imageView = new ImageView(activity);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tips[i] = imageView;
				// The dot matching the pager's current item starts highlighted; the others use the
				// plain drawable.
				if (i == mViewPager.getCurrentItem()) {
					tips[i].setBackgroundResource(R.drawable.home_indicator_sel);
				} else {
					tips[i].setBackgroundResource(R.drawable.home_indicator);
				}

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Five pixels on each side spaces the dots apart.
				layoutParams.leftMargin = 5;
				layoutParams.rightMargin = 5;
				ln_indicator.addView(imageView, layoutParams);
			}
		}
		// Replaces any listener from an earlier refresh, so only one updates the dots.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int selectItems) {
				if (tips.length != 0) {
					// Page numbers can exceed the ad count, so the index is wrapped: with 3 ads,
					// page 7 highlights dot 7 % 3 = 1. The length check avoids a modulo by zero
					// when there are no ads.
					setImageBackground(selectItems % tips.length);
				}

			}
		});
	}

	/**
	 * Highlights exactly one dot when the index is in range and resets every other dot.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.home_indicator_sel);
			} else {
				tips[i].setBackgroundResource(R.drawable.home_indicator);
			}
		}

	}
	
	private void  applyScrollListener(){
		//ImageLoader第二个参数用来控制滑动列表时是否暂停加载图片
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));//pauseOnScroll, pauseOnFling
	}
	
	private void refresh() {
		// The request carries the current user's uid as its only parameter.
		String url = String.format("http://api.store.example/store/getgreatappinfo?uid=%s", Constants.firstUser.uid);
        Log.i(TAG, url);
		httpClient.get(getActivity(), url, new MsgpackHttpResponseHandler(activity, url, false) {
			@Override
			public void onSuccess(JSONObject response) {
				// A missing key or wrong type makes the JSON getters throw. That shows the reload
				// view, and the finally block always ends the pull animation and hides the
				// spinner.
				try {
					parseData(response);
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
					reload.setVisibility(View.VISIBLE);
				} finally {
					mPullRefreshListView.onRefreshComplete();
					loading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// Network failure follows the same cleanup as a parse error: show reload, end the
				// refresh and hide the spinner.
				reload.setVisibility(View.VISIBLE);
				mPullRefreshListView.onRefreshComplete();
				loading.setVisibility(View.GONE);
				LogUtil.e(TAG, e.getMessage(), e);
			}

			private void parseData(JSONObject response) throws JSONException {
				// Only code 200 is treated as success; any other code shows the reload view and
				// leaves the current data in place.
				if (response.getInt("c") == 200) {
					JSONObject value = response.getJSONObject("v");
					LogUtil.e(TAG, value.toString());
					// The picture list comes as a JSON string and is decoded by Gson into IndexAd
					// objects.
					String picList = value.getString("piclist");
					Type listType = new TypeToken<ArrayList<IndexAd>>() {
					}.getType();
					Gson gson = new Gson();
					ads = gson.fromJson(picList, listType);
					viewpagerAdapter.setData(ads);
					iniHeader();
					// Jumps forward by one full set of ads so the dot stays the same: with 3 ads
					// and current item 2, the pager goes to 5, and 5 % 3 = 2.
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + tips.length, true);
					Log.i(TAG, "url:" + url);

					JSONArray appList = value.getJSONArray("applist");
					List<AppEntry> entrys = AppEntry.parseJsonForIndexFragment(appList);
					((AppContext) activity.getApplicationContext()).setStatus(entrys);
					mAdapter.addApps(entrys);
				} else {
					reload.setVisibility(View.VISIBLE);
				}
			}
		});
	}

}
