/*
 * Shows gift bags for one app in two swipeable tabs: the full list and the user's own. The pager
 * is built only once a request for the user's exchange list returns. On code 200 the second tab
 * title is formatted with the number of entries. On any other code or a network failure, the plain
 * titles from giftbag_tab_titles are used. Each of those paths then calls initPager, which creates
 * both fragments with appid and ties the tab strip to the pager.
 */
package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.PagerAdapter;
import com.jalvonex.kuaiyou.adapters.ScrollingTabsAdapter;
import com.jalvonex.kuaiyou.bean.MyGiftBagList;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.fragments.GiftbagListFragment;
import com.jalvonex.kuaiyou.fragments.MyGiftbagFragment;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.ScrollableTabView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGiftBag extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "ActivityGiftBag";
	private String appid;
	private int type = 0;
	private ImageButton backbtn;
	private GiftbagListFragment gblf;
	private MyGiftbagFragment mgbf;
	private String[] giftbagArray;
	@SuppressWarnings("unused")
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	private List<MyGiftBagList> mgbl = new ArrayList<MyGiftBagList>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.giftbag_activity);
		appid = getIntent().getStringExtra("appid");
		// type picks the tab shown first; it is 0 when the extra is missing.
		type=getIntent().getIntExtra("type", 0);
		backbtn=(ImageButton)findViewById(R.id.back);
		backbtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					finish();
				}
	       });
		getExChangeCount();
	}
  
	private void getExChangeCount(){
		
		// Asks for page 0 with up to 1000 entries, so a single response is used as the user's
		// whole list.
		String url=String.format("http://api.example/app/userexchangelist?pindex=%s&psize=%s&uid=%s&aid=%s", 0,1000,Constants.firstUser.uid,Constants.firstUser.aid);
		httpClient.get(this,url, new MsgpackHttpResponseHandler(this,url,false) {
			@Override
			public void onSuccess(JSONObject response) {
		        try {
					parseData(response);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
		     
			}

			@Override
			public void onFailure(Throwable error) {
				super.onFailure(error);
				giftbagArray=getResources().getStringArray(R.array.giftbag_tab_titles);
				initPager();
			}

			private void parseData(JSONObject response) throws JSONException {
				// c is the status code and v the payload. Its list field is read as text and
				// decoded by Gson into MyGiftBagList items.
				if (response.getInt("c") == 200) {
					JSONObject v=response.getJSONObject("v");
					String MyGiftbagList=v.getString("list");
					Type listType = new TypeToken<ArrayList<MyGiftBagList>>() {}.getType();  
					Gson gson  = new Gson();
					mgbl=gson.fromJson(MyGiftbagList, listType);
					giftbagArray=getResources().getStringArray(R.array.giftbag_tab_titles);
					// Index 1 is the user's own tab. With 3 entries, its title becomes my_giftbag
					// formatted with 3. The resource array must hold at least two titles.
					giftbagArray[1]=getString(R.string.my_giftbag,mgbl.size());
					initPager();
				} else {
					giftbagArray=getResources().getStringArray(R.array.giftbag_tab_titles);
					initPager();
				}
			}
				
			});
	}
	
	public void initPager()
	{
		// giftbagArray must be set before this runs, because initScrollableTabs reads it.
		FragmentManager manager = this.getSupportFragmentManager();
		PagerAdapter mPagerAdapter = new PagerAdapter(manager);
		gblf =  GiftbagListFragment.newInstance();
		gblf.setAppid(appid);
		mgbf =  MyGiftbagFragment.newInstance();
		mgbf.setAppid(appid);
		mPagerAdapter.addFragment(gblf);
		mPagerAdapter.addFragment(mgbf);
		ViewPager mViewPager = (ViewPager)findViewById(R.id.viewPager);
		//设置页与页之间的空隙
		mViewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin_width));
		mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
		// With two fragments the offscreen limit is 2, so both pages stay created while swiping.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
		mViewPager.setAdapter(mPagerAdapter);
		initScrollableTabs(mViewPager);
		// Opens on the tab given by the type extra: 0 is the full list and 1 the user's own, in
		// the order the fragments were added.
		mViewPager.setCurrentItem(type);
	}
	
	public void initScrollableTabs(ViewPager mViewPager)
	{
		//设置tab标签
		ScrollableTabView mScrollingTabs = (ScrollableTabView)findViewById(R.id.scrollingTabs);
		// Titles pair with pages by index, so the array order must match the order in which
		// fragments were added.
		ScrollingTabsAdapter mScrollingTabsAdapter = new ScrollingTabsAdapter(this, giftbagArray);
		mScrollingTabs.setAdapter(mScrollingTabsAdapter);
		
		mScrollingTabs.setViewPager(mViewPager);
	}
}
