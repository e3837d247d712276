/*
 * Builds the download manager screen. Two fragment pages, downloads in progress and then finished
 * downloads, go into a ViewPager, and a scrolling tab strip is bound to that pager so tabs and
 * pages move together. The back button finishes the activity.
 */
package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.PagerAdapter;
import com.jalvonex.kuaiyou.adapters.ScrollingTabsAdapter;
import com.jalvonex.kuaiyou.fragments.DownloadedFragment;
import com.jalvonex.kuaiyou.fragments.DownloadingFragment;
import com.jalvonex.kuaiyou.selfViews.ScrollableTabView;

/**
 * 下载管理：正在下载、已下载两页
 */
public class ActivityDownloadManage extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadmanage);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The order of the addFragment calls sets the page order (0 in progress, 1 finished), and
		// it must match the order of download_tab_titles.
		PagerAdapter mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mPagerAdapter.addFragment(DownloadingFragment.newInstance());
		mPagerAdapter.addFragment(DownloadedFragment.newInstance());
		ViewPager mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setPageMargin(getResources().getInteger(R.integer.viewpager_margin_width));
		mViewPager.setPageMarginDrawable(R.drawable.viewpager_margin);
		// The limit equals the page count (2 here), so both fragments stay alive and switching
		// tabs never rebuilds either one.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
		mViewPager.setAdapter(mPagerAdapter);
		//设置tab标签
		ScrollableTabView mScrollingTabs = (ScrollableTabView) findViewById(R.id.scrollingTabs);
		// The tab adapter makes one tab per title, so the title array's length decides how many
		// tabs appear.
		mScrollingTabs.setAdapter(new ScrollingTabsAdapter(this, getResources().getStringArray(R.array.download_tab_titles)));
		// The pager is linked only after its adapter is set in the lines above, so the tab strip
		// binds to a pager that already has its pages.
		mScrollingTabs.setViewPager(mViewPager);
	}
}
