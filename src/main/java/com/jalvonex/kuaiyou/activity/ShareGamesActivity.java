/*
 * Shows a screen with a back button and a share button. A tap on share starts the share SDK and
 * opens a one-key share panel whose title, link, text and site are filled in from app strings.
 * Clicks from both buttons go through one onClick switch.
 */
package com.jalvonex.kuaiyou.activity;

import android.os.Bundle;
import android.view.View;

import com.jalvonex.kuaiyou.R;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 分享快游：点“我要分享”打开分享界面
 */
public class ShareGamesActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharegamesactivity);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.want_share).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view id match no case and do nothing.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.want_share:
			share();
			break;
		}
	}

	private void share() {
		// The SDK is started again on every tap, before the share object is built, since the share
		// panel needs it started.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.setNotification(R.drawable.icon, getString(R.string.app_name));
		oks.setAddress("");
		oks.setTitle(getString(R.string.share));
		oks.setTitleUrl("http://www.gameportal.example/");
		oks.setText("我在玩【快游】：看资讯更能看美女，玩游戏还有钱拿！热游专区攻略资讯超级全，手游玩家的随身宝典！下载猛戳：http://www.gameportal.example/");
		oks.setComment(getString(R.string.app_name));
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl("http://www.gameportal.example/");
		oks.setSilent(false);
		// The panel is shown only after every field has been set on the share object.
		oks.show(this);
	}
}
