/*
 * Base class for the app's activities: on create it registers with AppManager and records the
 * screen size in static fields, and it wraps one private SharedPreferences file with typed get and
 * set helpers. onStart and onStop open and close a Flurry session. onStop saves the current
 * activity's name unless exit() has set isexit, and onResume compares that name to decide whether
 * to report an active user. The back key and the exit dialog both route finishing through
 * AppManager.
 */
package com.jalvonex.kuaiyou.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.app.ApiClient;
import com.jalvonex.kuaiyou.app.AppManager;
import com.jalvonex.kuaiyou.constant.Constants;
import com.flurry.android.FlurryAgent;

public class BaseActivity extends FragmentActivity {
	ApiClient apiclient=new ApiClient();
	private SharedPreferences sharedata;
	private SharedPreferences.Editor editdata;
	public static boolean isexit=false;
	public  static int screenWidth;
	public  static int screenHeight;
	public  DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The reader and the editor come from the same preferences file; each setter commits
		// synchronously and returns whether the write succeeded.
		sharedata=this.getSharedPreferences("com.jalvonex.kuaiyou",
				MODE_PRIVATE);
		editdata=this.getSharedPreferences("com.jalvonex.kuaiyou", MODE_PRIVATE).edit();
		//Activity添加到列表里边
		AppManager.getAppManager().addActivity(this);
		
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These static fields are overwritten by every activity's onCreate, so other screens read
		// the size without their own DisplayMetrics.
		BaseActivity.screenWidth=dm.widthPixels;
		BaseActivity.screenHeight=dm.heightPixels;
	}

	protected String getLocalString(String key, String defVal) {
		return sharedata.getString(key, defVal);
	}

	protected int getLocalInt(String key, int defVal) {
		return sharedata.getInt(key, defVal);
	}

	protected boolean getLocalBoolean(String key, boolean defVal) {
		return sharedata.getBoolean(key, defVal);
	}

	protected float getLocalFloat(String key, float defval) {
		return sharedata.getFloat(key, defval);
	}

	protected boolean setLocalString(String key, String val) {
		editdata.putString(key, val);
		return editdata.commit();
	}

	protected boolean setLocalInt(String key, int val) {
		editdata.putInt(key, val);
		return editdata.commit();
	}

	protected boolean setLocalBoolean(String key, boolean val) {
		editdata.putBoolean(key, val);
		return editdata.commit();
	}

	protected boolean setLocalFloat(String key, float val) {
		editdata.putFloat(key, val);
		return editdata.commit();
	}
	/**
	 * flurry统计时长
	 */
    @Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, Constants.FLURRY_API_KEY);
		super.onStart();
	}
	
    @Override
	protected void onResume() {
		// Missing ids become empty strings.
		Constants.firstUser.aid=this.getLocalString("aid","");
		Constants.firstUser.uid=this.getLocalString("uid","");
		// Counts an activation when the name stored by the last onStop equals the current
		// activity's local class name (its package prefix removed) or is "activity.IndexActivity".
		if(this.getLocalString("LastActivityName","").equals(AppManager.getAppManager().currentActivity().getLocalClassName())||this.getLocalString("LastActivityName","").equals("activity.IndexActivity"))
		{
		     //添加启动次数
			 ApiClient.ActiveUsers(this);
		}
		super.onResume();
	}
	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this);
		// Once exit() has set isexit, the name is no longer saved.
		if(!BaseActivity.isexit)
		{
		    this.setLocalString("LastActivityName",AppManager.getAppManager().currentActivity().getLocalClassName());
		}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and handed to AppManager, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppManager.getAppManager().finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public static void exit(final Context cont) {
		// Set before the dialog shows; it stays true even if the dialog is cancelled.
		BaseActivity.isexit=true;
		final AlertDialog dlg = new AlertDialog.Builder(cont).create();
		dlg.show();
		Window window = dlg.getWindow();
		// The custom layout is set on the dialog's window after show(), replacing the default
		// alert content.
		window.setContentView(R.layout.exit_dialog);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// Resets two global loading flags before AppManager ends the app.
				Constants.loading_hot_me=false;
				Constants.loadingad=false;
				AppManager.getAppManager().AppExit(cont);
			}
		});
        Button cancel = (Button) window.findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});

	}
}
