/*
 * Shows a WaterfallFragment in the same layout and container that the info "more" screen uses. The
 * title, picture URL and app id come from intent extras: the title goes to the header, and the URL
 * and id go to the fragment before it is added. Leaving works as in the game news screen: when
 * Constants.loadingad is set, Tab_MainActivity is started before this activity finishes.
 */
package com.jalvonex.kuaiyou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.fragments.WaterfallFragment;

/**
 * 首页-视界-更多
 */
public class HomeMitoMoreActivity extends BaseActivity implements View.OnClickListener{
	private WaterfallFragment wf;
	private Intent intent;
	private static final String TAG = "HomeMitoMoreActivity";
	private ImageButton backbtn;
	private TextView title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_infor_detail);
		title = (TextView)findViewById(R.id.title);
		intent = this.getIntent();
		String appid = intent.getStringExtra("appid");
		String picurl = intent.getStringExtra("picurl");
		String titlename = intent.getStringExtra("titlename");
		title.setText(titlename);
		backbtn = (ImageButton)findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		wf = WaterfallFragment.newInstance();
		// The URL and app id are set on the fragment before the transaction below attaches it.
		wf.setUrl(picurl);
		wf.setAppid(appid);
		FragmentManager manager = getSupportFragmentManager();
		manager.beginTransaction().add(R.id.infor_detail_container, wf,"HomeMitoMoreActivity").commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			// With the flag set, the main tab screen is opened before this one closes. Without the
			// flag, only finish() runs.
			if(Constants.loadingad){
				Intent intent = new Intent();
				intent.setClass(HomeMitoMoreActivity.this,Tab_MainActivity.class);			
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
			// The back button repeats the back key's logic, so both ways out behave the same.
			if(Constants.loadingad){
				Intent intent = new Intent();
				intent.setClass(HomeMitoMoreActivity.this,Tab_MainActivity.class);			
				startActivity(intent);
			}
			finish();
			break;

		default:
			break;
		}
	}

}
