/*
 * Keeps one app entry and one button in step with status broadcasts for that app id. It also
 * follows the system's package added, replaced and removed broadcasts for that app's package name.
 * The constructor registers the receiver twice on the given context, once for each filter. Each
 * branch of onReceive works out a status. showBtn then decides whether only the button text
 * changes or the application restyles the whole button.
 */
package com.jalvonex.kuaiyou.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Button;

import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.utils.Utils;

/**
 * 广播更新状态，这里作用是更新应用的状态为未安装、已安装或者待更新
 */
public class UpdateStatusReceiver4App extends BroadcastReceiver {
	private Context mContext;
	private AppContext application;
	private AppEntry app;
	private Button button;
	/**
	 * False: only the button text follows the status; true: the application sets the whole button
	 * state.
	 */
	private boolean showBtn = false;

	public UpdateStatusReceiver4App(AppEntry app, Button button, Context context, boolean showbtn) {

		this.app = app;
		mContext = context;
		this.button = button;
		application = (AppContext) mContext.getApplicationContext();
		showBtn = showbtn;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.SET_STATUS_ACTION);
		mContext.registerReceiver(this, intentFilter);

		IntentFilter appFilter = new IntentFilter();
		appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: data URI, so this filter matches them only with the
		// package scheme added.
		appFilter.addDataScheme("package");
		mContext.registerReceiver(this, appFilter);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int status;
		if (Constants.SET_STATUS_ACTION.equals(action)) {
			status = intent.getIntExtra("status", Constants.STATUS_NONE);
			if (app.getAppId().equals(intent.getStringExtra("appId"))) {
				if (!showBtn) {
					setStatusAndUI(status);
				}
				else {
					setStatus(status);
				}

			}
		}
		if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			// The scheme-specific part of the package: URI is the package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			int versioncode = Utils.getVersioncodeByPackageName(context, packageName);//安装版本
			if (app.getPackageName().equals(packageName)) {
				status = Constants.STATUS_INSTALLED;
				// Example: entry version 12 against installed version 10 gives update; an
				// installed version of 12 or higher gives installed.
				if (app.getVersionCode() > versioncode) {
					status = Constants.STATUS_UPDATE;
				}
				if (!showBtn) {
					setStatusAndUI(status);
				}
				else {
					setStatus(status);
				}
			}
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			if (app.getPackageName().equals(packageName)) {
				status = Constants.STATUS_NONE;
				Downloads down = DatabaseOperator.getInstance(context).isDownExsit(app.getAppId());
				// After an uninstall, a finished download whose version is at least the entry's
				// makes the app show as finished instead of not installed.
				if (down != null && down.getStatus() == Constants.STATUS_FINISH && down.getVersionCode() >= app.getVersionCode()) {
					status = Constants.STATUS_FINISH;
				}
				if (!showBtn) {
					setStatusAndUI(status);
				}
				else {
					setStatus(status);
				}
			}
		}

	}

	private void setStatusAndUI(int status) {
		app.setStatus(status);
		button.setText(application.getByStatus(status));
	}

	private void setStatus(int status) {
		app.setStatus(status);
		application.setByStatus(status, button);
	}
}
