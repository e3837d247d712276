/*
 * Keeps the rows of an app list in step with download status broadcasts and APK deletion
 * broadcasts. The constructor registers the receiver for both actions on the given context, so it
 * receives broadcasts from construction on. onReceive finds the first entry whose appId matches
 * the broadcast and passes its index to setStatusAndUI. That method stores the status on the entry
 * and, only if the row is on screen, switches the row between its operate button and its progress
 * panel. A downloading row starts a handler loop that reads the download table every second to
 * move the circle progress. The last action is kept in a field so a subclass can read it after
 * calling super.
 */
package com.jalvonex.kuaiyou.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.selfViews.CircleProgress;

import java.util.List;

public class BaseUpdateStatusReceiver4AppList extends BroadcastReceiver {

	private List<AppEntry> list;
	private ListView listView;
	private Context mContext;
	private AppContext application;
	private String action;
	private boolean isUpdate;//是否需要显示更新状态
	CircleProgress cp;
	private Handler handler = new Handler();
	/**
	 * Delay in milliseconds between progress reads, as passed to postDelayed.
	 */
	private int PROGRESS_POLL_DELAY = 1000;
	/**
	 * App id of the row being polled; setStatusAndUI writes it together with cp.
	 */
	private String appId;
	/**
	 * Polls download progress once a second and reposts itself only while a download record exists
	 * for appId. It reads appId and cp when it runs, so it follows whichever on-screen row
	 * setStatusAndUI touched last; the two are always set together.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {

			Downloads down = DatabaseOperator.getInstance(mContext).isDownExsitByAppId(appId);
			if (down != null) {
				int downlength = down.getDownLength();
				int filesize = down.getFileSize();
				// Example: 512 of 2048 bytes gives 0.25, so the circle shows 25; the int cast
				// truncates, so 2047 of 2048 still shows 99.
				float progress = (float) downlength / filesize;
				int percent = (int) (progress * 100);
				cp.setMainProgress(percent);
				handler.postDelayed(progressRunnable, PROGRESS_POLL_DELAY);
			}

		}
	};

	/**
	 * Registering here means every instance receives broadcasts until it is unregistered from the
	 * same context.
	 */
	public BaseUpdateStatusReceiver4AppList(List<AppEntry> list, ListView listView, Context context) {

		this.list = list;
		mContext = context;
		this.listView = listView;
		application = (AppContext) mContext.getApplicationContext();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.SET_STATUS_ACTION);
		intentFilter.addAction(Constants.DEL_APK_ACTION);
		mContext.registerReceiver(this, intentFilter);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Saved so the subclass's onReceive can branch on it through getAction after this method
		// returns.
		action = intent.getAction();
		if (Constants.SET_STATUS_ACTION.equals(action)) {
			// Without a status extra the row is treated as not installed, which setStatusAndUI may
			// turn into update.
			int status = intent.getIntExtra("status", Constants.STATUS_NONE);
			for (int i = 0, len = list.size(); i < len; i++) {
				AppEntry app = list.get(i);
				if (app.getAppId().equals(intent.getStringExtra("appId"))) {
					Log.i("BaseUpdateStatusReceiver4AppList", intent.getStringExtra("appId"));
					setStatusAndUI(i, app, status);
					break;
				}
			}
		}
		if (Constants.DEL_APK_ACTION.equals(action)) {

			for (int i = 0, len = list.size(); i < len; i++) {
				AppEntry app = list.get(i);
				// Only finished entries go back to not installed when their APK is deleted.
				if (app.getAppId().equals(intent.getStringExtra("appId")) && app.getStatus() == Constants.STATUS_FINISH) {
					setStatusAndUI(i, app, Constants.STATUS_NONE);//将状态改为未安装
					break;
				}
			}
		}

	}

	/**
	 * Maps list index i to a child view. Example: with 1 header, i = 3 and first visible position
	 * 2, the row is at position 4 and is child 1 + 3 - 2 = 2. Rows outside the visible range only
	 * get their status stored.
	 */
	public void setStatusAndUI(int i, AppEntry app, int status) {
		if (status == Constants.STATUS_NONE && isUpdate) {//如果是未安装，而且要显示更新则将状态改为更新
			status = Constants.STATUS_UPDATE;
		}
		// Stored before the visibility check so the entry holds the new status even when no view
		// is touched.
		app.setStatus(status);
		//ListView中第一个Item的序号要加上HeaderViewsCount，listview中的sub views只包括屏幕中看得见的item  
		if (listView.getHeaderViewsCount() + i >= listView.getFirstVisiblePosition() && listView.getHeaderViewsCount() + i <= listView.getLastVisiblePosition()) {
			//得到要更新的item的view  
			View view = listView.getChildAt(listView.getHeaderViewsCount() + i - listView.getFirstVisiblePosition());
			Button button = (Button) view.findViewById(R.id.operate);
			View operateing = view.findViewById(R.id.operateing);
			cp = (CircleProgress) operateing.findViewById(R.id.downprogress);
			// Points the progress runnable at this row; only one row is tracked at a time.
			appId = app.getAppId();
			if (status == Constants.STATUS_DOWNLOADING) {
				button.setVisibility(View.INVISIBLE);
				operateing.setVisibility(View.VISIBLE);
				final Button statusbutton = (Button) operateing.findViewById(R.id.statusbutton);
				statusbutton.setText("下载中");
				// The first read happens one second later, and the runnable then reposts itself
				// while the download record exists.
				handler.postDelayed(progressRunnable, PROGRESS_POLL_DELAY);
			}
			else if (status == Constants.STATUS_WAITING) {
				button.setVisibility(View.INVISIBLE);
				operateing.setVisibility(View.VISIBLE);
				final Button statusbutton = (Button) operateing.findViewById(R.id.statusbutton);
				statusbutton.setText("等待中");
			}
			else {
				button.setVisibility(View.VISIBLE);
				operateing.setVisibility(View.INVISIBLE);
				// Every other status shows the operate button, styled by the application for that
				// status.
				application.setByStatus(status, button);
			}
		}
	}

	public List<AppEntry> getList() {
		return list;
	}

	public void setList(List<AppEntry> list) {
		this.list = list;
	}

	public ListView getListView() {
		return listView;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public AppContext getApplication() {
		return application;
	}

	public void setApplication(AppContext application) {
		this.application = application;
	}

	/**
	 * Returns the last action handled by onReceive, or null before any broadcast.
	 */
	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	/**
	 * Only affects later setStatusAndUI calls; entries already marked keep their status.
	 */
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}

}
