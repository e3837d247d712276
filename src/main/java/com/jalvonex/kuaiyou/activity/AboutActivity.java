/*
 * Shows the about screen with a back button and a tappable microblog entry, which asks ShareSDK to
 * follow a fixed Sina Weibo account. Follow results arrive in an anonymous listener, which calls
 * setToast to record a local flag and post a toast to the UI thread. In onCreate, the top margin
 * of the about block is set from screenHeight.
 */
package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.jalvonex.kuaiyou.R;

import java.util.HashMap;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
	private ImageButton backbtn;
	private TextView mircroblogaddress;
	private LinearLayout aboutLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		backbtn=(ImageButton)findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		mircroblogaddress = (TextView)findViewById(R.id.mircroblogaddress);
		mircroblogaddress.setOnClickListener(this);
		aboutLayout=(LinearLayout)findViewById(R.id.aboutlayout);
		// The two height checks overlap, so the later one wins. At 900 only the first applies
		// (margin 550). At 1000 both apply and 750 is left. At 1280 or more only the second
		// applies. At 854 or below, the layout's own margin stays.
		if(screenHeight>854&&screenHeight<1280){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);   
			layoutParams.topMargin = 550; 
			aboutLayout.setLayoutParams(layoutParams);
		}
		if(screenHeight>960){
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);   
			layoutParams.topMargin = 750; 
			aboutLayout.setLayoutParams(layoutParams);
		}	
	}
	
	public void shareSDKAttention() {
		ShareSDK.initSDK(this);
		String account="示例官方微博";
		Platform plat = ShareSDK.getPlatform(this, SinaWeibo.NAME);
		// The listener is attached before followFriend is called, so the result callbacks of this
		// request reach it.
		plat.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
				// An error still shows the concerned message for ACTION_FOLLOWING_USER or action
				// 8. Through setToast, it also sets the same local flag as a success.
				if (action == Platform.ACTION_FOLLOWING_USER
						|| action == 8) {
					setToast(R.string.concerned);
				}
			}

			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
				if (action == Platform.ACTION_FOLLOWING_USER) {
					setToast(R.string.concernedsuccess);
				}
			}

			@Override
			public void onCancel(Platform plat, int action) {
				// Only action 2 is logged; other cancellations pass silently.
				if (action == 2) {
					Log.i("GuideActivity", "取消关注列表");
				}
			}
		});
		plat.followFriend(account);	
	}
	
	public void setToast(final int inresid) {
		// Every toast path first stores attentionsina as 1, so the success and error paths leave
		// the same flag.
		this.setLocalString("attentionsina", "1");
		// ShareSDK calls back on its own thread: the toast is shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AboutActivity.this, inresid,Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button only finishes the screen; the microblog entry starts the follow request.
		case R.id.back:
			finish();
			break;
		case R.id.mircroblogaddress:
			shareSDKAttention();
			break;
		default:
			break;
		}
	}
	
}
