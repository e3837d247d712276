/*
 * Shows three fixed guide pages in a ViewPager, each a pre-inflated layout with a full-size
 * background drawable. The third page carries a follow box whose position depends on screen
 * height. Checking the box asks ShareSDK to follow a fixed Sina Weibo account, and the platform
 * listener reports the outcome through setToast. onDestroy detaches the adapter and the drawable
 * callbacks.
 */
package com.jalvonex.kuaiyou.activity;

import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.jalvonex.kuaiyou.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CoverStoryActivity extends BaseActivity {
	private ViewPager mViewPager;

	/**
	 * All pages are inflated once in onCreate, and the adapter adds and removes these same views
	 * rather than creating new ones.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	Drawable d1;
	Drawable d2;
	Drawable d3;

	private RelativeLayout attenlayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		LayoutInflater mLi = LayoutInflater.from(this);
		View view1 = mLi.inflate(R.layout.guide1, null);
		ImageView iv1 = (ImageView) view1.findViewById(R.id.imageView1);
		d1 = getResources().getDrawable(R.drawable.help1);
		iv1.setBackgroundDrawable(d1);

		View view2 = mLi.inflate(R.layout.guide2, null);
		ImageView iv2 = (ImageView) view2.findViewById(R.id.imageView1);
		d2 = getResources().getDrawable(R.drawable.help2);
		iv2.setBackgroundDrawable(d2);

		View view3 = mLi.inflate(R.layout.guide3, null);
		ImageView iv3 = (ImageView) view3.findViewById(R.id.imageView1);
		d3 = getResources().getDrawable(R.drawable.help3);
		attenlayout = (RelativeLayout) view3.findViewById(R.id.attenlayout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// screenHeight was set by BaseActivity.onCreate during super.onCreate. Heights of 855–1279
		// pixels give a top margin of 700, 1280–1959 give 950, and 1960 and up give 1400, while at
		// 854 or less the layout's own params stay; a 1920-pixel screen gets 950.
		if (BaseActivity.screenHeight > 854
				&& BaseActivity.screenHeight < 1280) {
			params.topMargin = 700;
			attenlayout.setLayoutParams(params);

		} else if (BaseActivity.screenHeight >= 1280
				&& BaseActivity.screenHeight < 1960) {
			params.topMargin = 950;
			attenlayout.setLayoutParams(params);

		} else if (BaseActivity.screenHeight >= 1960) {
			params.topMargin = 1400;
			attenlayout.setLayoutParams(params);
		}

		CheckBox cb = (CheckBox) view3.findViewById(R.id.attenc);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only checking starts the follow; unchecking does nothing.
				if (isChecked) {
					shareSDKAttention();
				}

			}
		});
		iv3.setBackgroundDrawable(d3);

		views.add(view1);
		views.add(view2);
		views.add(view3);
		mViewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * Returns the MAC address reported by the current Wi-Fi connection info.
	 */
	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	/**
	 * Uses the View-based PagerAdapter overloads, and each page's view is its own key, matched by
	 * identity.
	 */
	PagerAdapter mPagerAdapter = new PagerAdapter() {
		// 获得总共页数
		public int getCount() {
			return views.size();
		}

		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		public CharSequence getPageTitle(int position) {
			return null;
		}

		// Position indexes views directly, so it always falls within the three pages built in
		// onCreate.
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position));
			return views.get(position);
		}

	};

	/**
	 * Detaches d1 and d2 from their views and removes the adapter before the activity goes away.
	 */
	protected void onDestroy() {
		super.onDestroy();
		d1.setCallback(null);
		d2.setCallback(null);
		mViewPager.setAdapter(null);
	}

	/**
	 * 在新浪微博关注账号
	 */
	public void shareSDKAttention() {
		// The SDK is initialised on every call before the platform is fetched.
		ShareSDK.initSDK(this);
		String account = "示例账号";

		Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);

		weibo.setPlatformActionListener(new PlatformActionListener() {

			public void onError(Platform weibo, int action, Throwable t) {
				t.printStackTrace();
				// An error on the follow action, or with action code 8, still shows
				// R.string.concerned through setToast, which also stores the follow flag.
				if (action == Platform.ACTION_FOLLOWING_USER || action == 8) {
					setToast(R.string.concerned);
				}
			}

			public void onComplete(Platform weibo, int action,
					HashMap<String, Object> res) {
				// Only a completed follow shows the success message.
				if (action == Platform.ACTION_FOLLOWING_USER) {
					setToast(R.string.concernedsuccess);
				}
			}

			public void onCancel(Platform weibo, int action) {
				if (action == 2) {
					Log.i("GuideActivity", "取消关注列表");
				}
			}
		});

		// The result arrives later through the listener set above.
		weibo.followFriend(account);
	}

	
	/**
	 * Marks the follow as done in preferences, then shows the toast. ShareSDK calls back on its
	 * own thread, so the toast is shown on the UI thread.
	 */
	public void setToast(final int inresid) {
		// The flag is stored on both the error and the success paths that call this method.
		setLocalString("attentionsina", "1");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CoverStoryActivity.this, inresid, Toast.LENGTH_LONG)
						.show();
			}
		});
	}
}
