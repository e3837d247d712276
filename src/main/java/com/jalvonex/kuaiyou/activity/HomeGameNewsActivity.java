/*
 * Shows game news as four swipeable pages with a scrolling tab strip above them, opening on the
 * page index given by the launching intent's "type" extra. onCreate reads that index, sets up the
 * image loader and the back button, then calls initPager. initPager builds the four fragments and
 * the pager, and initScrollableTabs links the tab strip to the pager and logs each page switch as
 * an analytics event. The page index is shared by the fragment order, the title array and the
 * events array, so all three must stay in step. The back key and the back button both close the
 * screen, first opening Tab_MainActivity when Constants.loadingad is set.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.PagerAdapter;
import com.jalvonex.kuaiyou.adapters.ScrollintTabsHotDetailAdapter;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.fragments.GameNewsFragment;
import com.jalvonex.kuaiyou.selfViews.ScrollableTabView;
import com.jalvonex.kuaiyou.utils.Files;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HomeGameNewsActivity extends BaseActivity implements View.OnClickListener{
	private ImageButton backbtn;
	String titles;
	String content;
	String updatetime;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built in onCreate: shows the default poster when an image URI is empty or loading fails, and
	 * decodes bitmaps as RGB_565.
	 */
	DisplayImageOptions options;
	
	private GameNewsFragment all;
	private GameNewsFragment info;
	private GameNewsFragment eva;
	private GameNewsFragment raider;
	private int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homegamenews_all);
		
		Bundle myBundle = this.getIntent().getExtras();//获取跳转时的数据
		if(myBundle != null){
			// Bundle.getInt returns 0 when the key is absent, so a bundle without "type" opens the
			// first page.
			type = myBundle.getInt("type");
		}
		Files.mkdir(this);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_movie_post)
		.showImageOnFail(R.drawable.default_movie_post).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		backbtn = (ImageButton)findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		
		
		initPager();
	}

	public void initPager(){
		FragmentManager manager = getSupportFragmentManager();
		PagerAdapter mPagerAdapter = new PagerAdapter(manager);
		all = GameNewsFragment.newInstance();
		info = GameNewsFragment.newInstance();
		eva = GameNewsFragment.newInstance();
		raider = GameNewsFragment.newInstance();
		// Each fragment gets its own category parameter, "1" to "4".
		all.initParams("1");
		info.initParams("2");
		eva.initParams("3");
		raider.initParams("4");
		// The order of addFragment sets the page indexes 0 to 3, which must match the order of
		// R.array.home_gamenews_titles and the events array in initScrollableTabs.
		mPagerAdapter.addFragment(all);
		mPagerAdapter.addFragment(info);
		mPagerAdapter.addFragment(eva);
		mPagerAdapter.addFragment(raider);
		ViewPager mViewPager = (ViewPager)findViewById(R.id.viewPager);
		mViewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin_width));
		mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
		// An offscreen limit equal to the page count keeps all four fragments alive, so swiping
		// never has to rebuild a page.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
		mViewPager.setAdapter(mPagerAdapter);
		initScrollableTabs(mViewPager);
		// Runs after the adapter and tabs are set up. ViewPager clamps an index outside 0..3 to
		// the nearest valid page.
		mViewPager.setCurrentItem(type);
	}
	
	public void initScrollableTabs(ViewPager mViewPager){
		/*
		 * 初始化滚动条的标题
		 */
		final ScrollableTabView mScrollingTabs = (ScrollableTabView)findViewById(R.id.scrollingTabs);
		ScrollintTabsHotDetailAdapter mScrollingTabsAdapter = new ScrollintTabsHotDetailAdapter(this,getResources().getStringArray(R.array.home_gamenews_titles));
		mScrollingTabs.setAdapter(mScrollingTabsAdapter);
		mScrollingTabs.setViewPager(mViewPager);
		// Indexed by page position, so it needs one entry for each page the adapter holds.
		String[] events = {Constants.KUAIGAME_NEWS_ALL,Constants.KUAIGAME_NEWS_INFOR,Constants.KUAIGAME_NEWS_EVALUATING,Constants.KUAIGAME_NEWS_STRATEGY};
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			
			@Override
			public void onPageSelected(int position) {
				// Keeps the tab strip's highlight on the same page after a swipe.
				mScrollingTabs.selectTab(position);
				FlurryAgent.logEvent(events[position]);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			// With the flag set, Tab_MainActivity is started before this screen finishes.
			if(Constants.loadingad){
				Intent intent = new Intent();
				intent.setClass(HomeGameNewsActivity.this,Tab_MainActivity.class);			
				startActivity(intent);
			}
			finish();
			// Returning true consumes the key, so the default back handling does not run as well.
			return true;
		} else 
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Same flag check as the back key, so both ways of leaving this screen behave alike.
			if(Constants.loadingad){
				Intent intent = new Intent();
				intent.setClass(HomeGameNewsActivity.this,Tab_MainActivity.class);			
				startActivity(intent);
			}
			finish();
			break;

		default:
			break;
		}
	}

}
