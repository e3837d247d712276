/*
 * Shows a single "more" list page: its title, app id and type come from intent extras and are
 * passed to a MoreInfoFragment. The fragment is placed into the layout's container. Both the back
 * key and the back button simply finish the activity.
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
import com.jalvonex.kuaiyou.fragments.MoreInfoFragment;

/**
 * 首页-资讯-更多
 */
public class HomeInforMoreActivity extends BaseActivity implements View.OnClickListener{
	private Intent intent;
	private String type = "";
	private String appid = "";
	private String title = "";
	private MoreInfoFragment imf;
	private ImageButton backbtn;
	private static final String TAG = "HomeInforMoreActivity";
	private TextView titleview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_infor_detail);
		intent = this.getIntent();
		title = intent.getStringExtra("titlename");
		appid = intent.getStringExtra("appid");
		type = intent.getStringExtra("type");
		titleview = (TextView)findViewById(R.id.title);
		titleview.setText(title);
		backbtn = (ImageButton) findViewById(R.id.back);
		backbtn.setOnClickListener(this);
		imf = MoreInfoFragment.newInstance();
		// The fragment is set up and refreshed here, before the transaction below attaches it to
		// the activity.
		imf.initParameter(appid, title, type, 0, 0);
		imf.refresh();
		FragmentManager manager = getSupportFragmentManager();
		// The tag names this fragment, so it can be looked up in the fragment manager.
		manager.beginTransaction().add(R.id.infor_detail_container, imf,"HomeInforMoreActivity").commit();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Unlike the other home screens, back here never checks Constants.loadingad; it only
		// closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			finish();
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
			finish();
			break;

		default:
			break;
		}
	}

}
