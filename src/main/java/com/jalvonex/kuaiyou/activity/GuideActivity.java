/*
 * Shows a four-page guide of help images, then opens IndexActivity and records in preferences that
 * the guide was seen. onCreate clears the "tip" flag and inflates the four pages into the views
 * list, which the anonymous adapter serves. The third page holds a checkbox that starts a Sina
 * Weibo follow through ShareSDK. The guide exits when the fourth page is selected, or when the
 * follow succeeds or fails with a matching action; both exits set the tip flag and the "guide"
 * local string and then finish. The four drawables are kept as fields so onDestroy can detach
 * their callbacks.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import com.jalvonex.kuaiyou.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideActivity extends BaseActivity {
    private static final String TAG = "GuideActivity";
	private ViewPager mViewPager;
	boolean attenflag = false;
	private RelativeLayout attenlayout;

	Drawable d1;
	Drawable d2;
	Drawable d3;
	Drawable d4;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		// The tip flag stays false until one of the exits sets it to true, so leaving the guide
		// any other way keeps it false.
		Utils.inputSP(GuideActivity.this,"isTip","tip",false);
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
        CheckBox cb=(CheckBox)view3.findViewById(R.id.attenc);
        // Only checking the box starts a follow, and unchecking does nothing. Each new check calls
        // shareSDKAttention again.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					attenflag = true;
					shareSDKAttention();
				}
			}
		});
        attenlayout = (RelativeLayout) view3.findViewById(R.id.attenlayout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is in pixels and is chosen by screen height band. For example, a height
        // of 1920 falls in the 1280 to 1959 band and gets 950. A height of 854 or less keeps the
        // layout's own parameters.
        if(screenHeight > 854 && screenHeight < 1280)
        {
        	params.topMargin = 700;
        	attenlayout.setLayoutParams(params);
        }else if(screenHeight >= 1280 && screenHeight < 1960){
        	params.topMargin = 950;
        	attenlayout.setLayoutParams(params);
        }else if(screenHeight >= 1960){
        	params.topMargin = 1400;
        	attenlayout.setLayoutParams(params);
        }
        iv3.setBackgroundDrawable(d3);
        View view4 = mLi.inflate(R.layout.guide4, null);
        ImageView iv4 = (ImageView) view4.findViewById(R.id.imageView1);
        d4 = getResources().getDrawable(R.drawable.shdow);
        iv4.setBackgroundDrawable(d4);
        // The order of these adds is the page order, so position 3 is view4.
        views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);   
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	/**
	 * Although declared after onCreate, this field is initialized when the activity is
	 * constructed, so it exists before the adds in onCreate run.
	 */
	private ArrayList<View> views = new ArrayList<View>(); 
	
	/**
	 * instantiateItem adds the list's own view and returns that same view, so the identity check
	 * in isViewFromObject matches it. destroyItem removes the view by position from the same list.
	 */
	PagerAdapter mPagerAdapter = new PagerAdapter(){
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		@Override
		public int getCount() {
			
			return views.size();
			
			
			
		}
		@Override
		public void destroyItem(View container, int position, Object object) {
			
			((ViewPager)container).removeView(views.get(position));
			
		}
		public CharSequence getPageTitle(int position) {
		
			return null;
		}
		@Override
		public Object instantiateItem(View container, int position) {
			
		    ((ViewPager)container).addView(views.get(position));
		    return views.get(position);
		}
		
	};
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		
		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		public void onPageSelected(int position) {
			// Position 3 is the last page, so the exit starts as soon as that page is selected.
			if (position == 3 ) {

				gotoIndex();

			} 
			
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

        // Clearing the callbacks stops the drawables from keeping references to the views they
        // were set on after the activity is destroyed.
        d1.setCallback(null);
        d2.setCallback(null);
        d3.setCallback(null);
        d4.setCallback(null);
        mViewPager.setAdapter(null);
        
	}

	/**
	 * This starts IndexActivity and then marks the guide as seen. finish removes the guide, so
	 * Back does not return to it.
	 */
	private void gotoIndex() {
        Log.i(TAG , "跳转IndexActivity");

        Intent intent = new Intent(GuideActivity.this, IndexActivity.class);

        startActivity(intent);
        Utils.inputSP(GuideActivity.this,"isTip","tip",true);
		setLocalString("guide", "1");
        finish();

    }
	
	public void shareSDKAttention()
	{
		// The SDK is initialized before the platform is fetched. followFriend reports its result
		// later through the listener set on the platform.
		ShareSDK.initSDK(GuideActivity.this);
		String account="示例官方账号";
		Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		weibo.setPlatformActionListener(new PlatformActionListener(){
			@Override
			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
				// A failure with the following action or action 8 still leaves the guide through
				// setToast. Other failed actions only print the stack trace.
				if(action == Platform.ACTION_FOLLOWING_USER ||action == 8){
					//状态6为关注失败
					setToast(R.string.concerned);
				}
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> hashMap){

				//关注成功
				if(action==Platform.ACTION_FOLLOWING_USER){
					setToast(R.string.concernedsuccess);
   			    }
			}

			@Override
			public void onCancel(Platform plat, int action) {
				//取消关注
				if(action==2){
					Log.i(TAG , "取消关注列表");
				}
			}
		});
		weibo.followFriend(account);
	}

	public void setToast(final int inresid)
	{
		// ShareSDK calls back on its own thread: the toast and the jump to the app run on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Besides showing the toast, this records the attentionsina flag and repeats the
				// steps of gotoIndex, so this path also leaves the guide.
				setLocalString("attentionsina", "1");
				Toast.makeText(GuideActivity.this, inresid, Toast.LENGTH_LONG).show();
				Utils.inputSP(GuideActivity.this,"isTip","tip",true);
				setLocalString("guide", "1");
				Intent intent = new Intent(GuideActivity.this, IndexActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
