/*
 * Handles a click on an app's download button by choosing an action from the AppEntry's current
 * status. None or update starts a download, downloading or waiting pauses it, paused or failed
 * resumes it, finished installs the stored file and installed opens the app. Each action is passed
 * on to AppContext, and the Flurry event, if one was given, is logged first.
 */
package com.jalvonex.kuaiyou.download;

import android.content.Context;
import android.view.View;

import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.SearchApkEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.utils.Utils;
import com.flurry.android.FlurryAgent;

public class DownloadOnClickListener implements View.OnClickListener {

	private AppEntry app;
	
	private AppContext application;
	
	private Context mContext;
	
	/**
	 * Stays null unless the three-argument constructor is used, and then no event is logged.
	 */
	private String flurryEvent;
	
	public DownloadOnClickListener(Context context,AppEntry app,String flurryEvent) {
		mContext = context;
		this.app = app;
		this.application = (AppContext)context.getApplicationContext();
		this.flurryEvent = flurryEvent;
	}
	
	public DownloadOnClickListener(Context context,AppEntry app) {
		mContext = context;
		this.app = app;
		this.application = (AppContext)context.getApplicationContext();
	}
	
	/**
	 * Leaves app null, so setApp must be called before the first click, because onClick reads
	 * app.getStatus() with no check.
	 */
	public DownloadOnClickListener(Context context) {
		mContext = context;
		this.application = (AppContext)context.getApplicationContext();
	}
	
	public void setApp(AppEntry app){
		this.app = app;
	}

	@Override
	public void onClick(View v) {
		if(!Utils.isEmpty(flurryEvent)) FlurryAgent.logEvent(flurryEvent);
		switch(app.getStatus()) {
	    	case Constants.STATUS_NONE:{
	    		start(app);
	    	} break;
	    	case Constants.STATUS_DOWNLOADING:{
	    		pause(app);
	    	} break;
	    	case Constants.STATUS_WAITING:{
	    		pause(app);
	    	} break;
	    	case Constants.STATUS_PAUSE:{
	    		downloads(app);
	    	} break;
	    	case Constants.STATUS_FAIL:{
	    		downloads(app);
    		} break;
	    	case Constants.STATUS_FINISH:{//安装
	    		install(app);
	    	} break;
	    	case Constants.STATUS_INSTALLED:{//打开
	    		open(app);
	    	} break;
	    	// An available update starts a fresh download in the same way as STATUS_NONE.
	    	case Constants.STATUS_UPDATE:{
	    		start(app);
	    	} break;
	    	default:
	    		break;
		}
	}
	
	private void start(AppEntry app){
		application.addDownload(app);
	}
	
	private void pause(AppEntry app){
		// The service keys pause by appId; the update URL is sent along with it.
		application.operateDownload(app.getAppId(),app.getUpdateUrl(),Constants.OPERATION_PAUSE);
	}
	/**
	 * 继续下载
	 * @param app
	 */
	private void downloads(AppEntry app){
		application.operateDownload(app.getAppId(),app.getUpdateUrl(),Constants.OPERATION_GONO);
	}
	/**
	 * 安装
	 * @param app
	 */
	private void install(AppEntry app){
		// Install uses the file path stored in the download row; with no row or no path the click
		// does nothing.
		Downloads down = DatabaseOperator.getInstance(mContext).isDownExsit(app.getAppId());
		if(down != null && down.getFilePath() != null)
		application.installApp(down.getFilePath(),app.getAppId());
	}
	/**
	 * 打开
	 * @param app
	 */
	private void open(AppEntry app){
		application.openApp(app.getPackageName());
	}
	
	public void open(SearchApkEntry sapks){
		application.openApp(sapks.getPackagename());
	}
}
