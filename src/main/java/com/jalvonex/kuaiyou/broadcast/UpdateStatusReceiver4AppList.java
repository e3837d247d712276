/*
 * Extends the list receiver to handle package events and cancel-ignore broadcasts. The constructor
 * adds two more registrations of this same receiver. One instance therefore answers the base's two
 * actions, the cancel-ignore action and package added, replaced and removed. onReceive runs the
 * base handling first and then reads the action the base stored. For the first entry with a
 * matching package name it works out installed, update, none or finished and passes that to
 * setStatusAndUI.
 */
package com.jalvonex.kuaiyou.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.utils.Utils;

import java.util.List;

/**
 * 广播更新状态，这里作用是更新应用的状态为未安装、已安装或者待更新
 */
public class UpdateStatusReceiver4AppList extends BaseUpdateStatusReceiver4AppList {

	public UpdateStatusReceiver4AppList(List<AppEntry> list, ListView listView, Context context) {
		super(list, listView, context);

		IntentFilter appFilter = new IntentFilter();
		// Registered with its own filter so it is not bound by the package data scheme added to
		// the filter below.
		getmContext().registerReceiver(this, new IntentFilter(Constants.CANCEL_IGNORE_ACTION));
		appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		appFilter.addDataScheme("package");
		getmContext().registerReceiver(this, appFilter);
	

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Must run first, because the base stores the action that getAction returns below.
		super.onReceive(context, intent);
		String action = getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			int versioncode = Utils.getVersioncodeByPackageName(context, packageName);//安装版本
			AppEntry app;
			for (int i = 0, len = getList().size(); i < len; i++) {
				app = getList().get(i);
				if (app.getPackageName().equals(packageName)) {
					int status = Constants.STATUS_INSTALLED;
					if (app.getVersionCode() > versioncode) {
						status = Constants.STATUS_UPDATE;
					}
					setStatusAndUI(i, app, status);
					break;
				}

			}
		}
		if (Constants.CANCEL_IGNORE_ACTION.equals(action)) {
			String packageName = intent.getStringExtra("packageName");
			int versioncode = Utils.getVersioncodeByPackageName(context, packageName);//安装版本
			AppEntry app;
			for (int i = 0, len = getList().size(); i < len; i++) {
				app = getList().get(i);
				if (app.getPackageName().equals(packageName)) {
					int status = Constants.STATUS_INSTALLED;
					// A version code of -1 from Utils is treated as not installed. Example: entry
					// version 12 against installed 10 gives update, and against installed 12 gives
					// installed.
					if (versioncode == -1) {
						status = Constants.STATUS_NONE;
					}
					else if (app.getVersionCode() > versioncode) {
						status = Constants.STATUS_UPDATE;
					}
					setStatusAndUI(i, app, status);
					break;
				}

			}
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			for (int i = 0, len = getList().size(); i < len; i++) {
				AppEntry app = getList().get(i);
				if (app.getPackageName().equals(packageName)) {
					int status = Constants.STATUS_NONE;
					Downloads down = DatabaseOperator.getInstance(context).isDownExsitByAppId(app.getAppId());
					// Example: when version 10 is uninstalled and a finished download of version
					// 12 is recorded for entry version 12, the row shows finished.
					if (down != null && down.getStatus() == Constants.STATUS_FINISH && down.getVersionCode() >= app.getVersionCode()) {
						status = Constants.STATUS_FINISH;
					}
					setStatusAndUI(i, app, status);
					break;
				}
			}

		}
	}
}
