/*
 * Shows the settings screen: three on/off toggles saved as local booleans, cache cleaning, links
 * to other screens, and an update check that can download, verify and install a new APK. onCreate
 * restores the toggles and wires every row and button to onClick, which routes each click by view
 * id. The update path runs in order: updateCheck fetches the server response, parseData stores
 * versioncode and updateurl and offers a dialog, downLoadApk downloads on a worker thread,
 * matchesInstalledPackage checks the file, and installApk hands it to the system installer.
 * Worker-thread errors reach the UI thread as messages on handler.
 */
package com.jalvonex.kuaiyou.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.services.PollingService;
import com.jalvonex.kuaiyou.services.PollingUtils;
import com.jalvonex.kuaiyou.utils.DataCleanManager;
import com.jalvonex.kuaiyou.utils.Files;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUpActivity extends BaseActivity implements View.OnClickListener {
	private RelativeLayout cleancachelayout, coverstorylayout, aboutuslayout,
			suggestionslayout,updatechecklayout;
	private ImageButton backbtn;
	private Button adbtn, adabtn,pushbtn, ccrowbtn, ucrowbtn;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Mirror the booleans stored under Allow2G3GDL, AutoDelApk and PushMsg; onCreate loads them,
	 * and onClick flips, redraws and saves them.
	 */
	private boolean aldw = false,autodelapk = false,pushmsg = false;
	private static String TAG = "SetUpActivity";
	/**
	 * Static, so every instance of this screen shares one client.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	private Activity activity;
	private List<Downloads> list;
	private AppContext application;
	/**
	 * Filled by parseData from the update response; downLoadApk reads updateurl, which is safe
	 * only because the download is offered from a dialog built after both fields are set.
	 */
	private String updateurl;
	private int versioncode;
	/**
	 * Message codes that worker threads post to handler: GET_UNDATAINFO_ERROR from
	 * getFileFromServer, DOWN_ERROR from downLoadApk.
	 */
	protected static final int GET_UNDATAINFO_ERROR = 2;// 获取数据错误
	protected static final int DOWN_ERROR = 1;// 下载错误
	
	protected Handler handler;
	String titles, updatetime, content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		
		/** 创建一级系目录 */
		Files.mkdir(this);
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		
		
		application = (AppContext) getApplicationContext();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_movie_post)
				.showImageOnFail(R.drawable.default_movie_post)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		cleancachelayout = (RelativeLayout) findViewById(R.id.cleancachelayout);
		cleancachelayout.setOnClickListener(this);

		updatechecklayout = (RelativeLayout) findViewById(R.id.updatechecklayout);
		updatechecklayout.setOnClickListener(this);
		
		aboutuslayout = (RelativeLayout) findViewById(R.id.aboutuslayout);
		aboutuslayout.setOnClickListener(this);

		coverstorylayout = (RelativeLayout) findViewById(R.id.coverstorylayout);
		coverstorylayout.setOnClickListener(this);

		suggestionslayout = (RelativeLayout) findViewById(R.id.suggestionslayout);
		suggestionslayout.setOnClickListener(this);


		backbtn = (ImageButton) findViewById(R.id.back);
		backbtn.setOnClickListener(this);

		adbtn = (Button) findViewById(R.id.adrowbtn);
		adbtn.setOnClickListener(this);
		
		adabtn = (Button) findViewById(R.id.adarowbtn);
		adabtn.setOnClickListener(this);
		
		
		pushbtn = (Button) findViewById(R.id.adbrowbtn);
		pushbtn.setOnClickListener(this);
		
		ccrowbtn = (Button) findViewById(R.id.ccrowbtn);
		ccrowbtn.setOnClickListener(this);

		ucrowbtn = (Button) findViewById(R.id.ucrowbtn);
		// This button only shows the version label; it gets no click listener, so its clicks never
		// reach onClick.
		ucrowbtn.setText("当前版本: V" + Utils.getVersion(this));

		// Each stored flag defaults to false; only a true value changes the background, otherwise
		// the layout's own background stays.
		aldw = getLocalBoolean("Allow2G3GDL", false);
		if (aldw)
			adbtn.setBackgroundResource(R.drawable.on);
		autodelapk = getLocalBoolean("AutoDelApk", false);
		if (autodelapk)
			adabtn.setBackgroundResource(R.drawable.on);
		pushmsg = getLocalBoolean("PushMsg", false);
		if (pushmsg)
			pushbtn.setBackgroundResource(R.drawable.on);
		// Created on the UI thread, so messages sent from the download thread are handled on the
		// UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case GET_UNDATAINFO_ERROR:
					// 获取服务器数据错
					break;
				case DOWN_ERROR:
					// 下载apk失败
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.adrowbtn:
			aldw = !aldw ? true : false;
			if (aldw)
				adbtn.setBackgroundResource(R.drawable.on);
			else
				adbtn.setBackgroundResource(R.drawable.off);
			// Saved before ControlDownload runs, and the new value is passed to it, so pausing
			// follows the state just shown.
			setLocalBoolean("Allow2G3GDL", aldw);
			ControlDownload(aldw);
			break;
		case R.id.adarowbtn:
			autodelapk = !autodelapk ? true : false;
			if (autodelapk)
				adabtn.setBackgroundResource(R.drawable.on);
			else
				adabtn.setBackgroundResource(R.drawable.off);
			setLocalBoolean("AutoDelApk", autodelapk);
			break;
		case R.id.adbrowbtn:
			pushmsg = !pushmsg ? true : false;
			if (pushmsg){
				pushbtn.setBackgroundResource(R.drawable.on);
				// Start and stop must pass the same service class and action string so that stop
				// finds the polling set up by start; 300 is handed to PollingUtils unchanged.
				PollingUtils.startPollingService(this, 300, PollingService.class,
						"com.jalvonex.kuaiyou.services.PollingService");
			}
			else{
				pushbtn.setBackgroundResource(R.drawable.off);
				PollingUtils.stopPollingService(this, PollingService.class,
						"com.jalvonex.kuaiyou.services.PollingService");
			}
			setLocalBoolean("PushMsg", pushmsg);
			break;
		// The cache row and its button both run the same cleaning.
		case R.id.cleancachelayout:
			oneKeyClean();
			break;
		case R.id.ccrowbtn:
			oneKeyClean();
			break;
		case R.id.updatechecklayout:
			updateCheck();
			break;
		case R.id.aboutuslayout:
			Intent intent1 = new Intent();
			intent1.setClass(this, AboutActivity.class);
			startActivity(intent1);
			break;
		case R.id.suggestionslayout:
			Intent intent2 = new Intent();
			intent2.setClass(this, SuggestionsActivity.class);
			startActivity(intent2);
			break;
		case R.id.coverstorylayout:
			Intent intent3 = new Intent();
			intent3.setClass(this, CoverStoryActivity.class);
			startActivity(intent3);
			break;
		default:
			break;
		}
	}
	/**
	 * Queries the unfinished downloads and returns unchanged when isall is true or
	 * Utils.getNetworkType returns 1. Otherwise it pauses waiting entries first, then downloading
	 * ones. Turning the option back on pauses and resumes nothing, so paused downloads stay
	 * paused.
	 */
	private void ControlDownload(boolean isall) {
		
		list = DatabaseOperator.getInstance(this).queryDownloads(Constants.QUERY_NOT_FINISHED);
		if (isall || Utils.getNetworkType(this)==1){
			return;
		}
		else{
			// 不允许移动网络下载时，暂停正在进行和等待中的下载
			for (Downloads down : list) {
				if (down.getStatus() == Constants.STATUS_WAITING)
					application.operateDownload(down.getAppId(), down.getUrl(), Constants.OPERATION_PAUSE);
			}
			
			// A second pass guarantees every waiting entry is handled before any downloading entry,
			// whatever the list order.
			for (Downloads down : list) {
				if (down.getStatus() == Constants.STATUS_DOWNLOADING)
					application.operateDownload(down.getAppId(), down.getUrl(), Constants.OPERATION_PAUSE);
			}
		}
		
	}
	public void cleanCache(Context cont) {
		// The dialog is shown before its window content is replaced; the two buttons are looked up
		// in that replaced layout, so this order matters.
		final AlertDialog dlg = new AlertDialog.Builder(cont).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.exit_dialog);
		Button ok = (Button) window.findViewById(R.id.btn_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Cleaning runs before the dialog closes; cancel only closes it.
				oneKeyClean();
				dlg.cancel();
			}
		});
		Button setting = (Button) window.findViewById(R.id.btn_cancel);
		setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dlg.cancel();
			}
		});
	}

	private void oneKeyClean() {
		String[] filepath={
				"/mnt/sdcard/Android/data/com.jalvonex.kuaiyou/cache/uil-images",
				""};
		// Both entries of filepath are handed to DataCleanManager along with this context.
		DataCleanManager.cleanApplicationData(this, filepath);
	}

	private void updateCheck() {
		String url = "http://v1.android.appstore.example/store/client/getupdate";
		final MsgpackHttpResponseHandler httpResponseHandler = new MsgpackHttpResponseHandler(
				this, url, true) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				try {
					Toast.makeText(SetUpActivity.this, "请检查网络！", Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e2) {
					LogUtil.e(TAG, e2.getMessage(), e2);
				}
			}

			private void parseData(JSONObject response) throws JSONException {
				// The response carries a status in "c" and a payload in "v"; any status other than
				// 200 shows the check-failed alert.
				int code = response.getInt("c");
				if (code == 200) {
					JSONObject info = response.getJSONObject("v");
					// 打印出更新信息
					Log.i(TAG, "info===" + info.toString());
					versioncode = info.getInt("versioncode");
					updateurl = info.getString("downloadurl");
					int currentVersionCode = Utils
							.getVersionCode(SetUpActivity.this);

					// For example, installed 12 and server 13 opens the update dialog; 13 and 13
					// shows the no-new-version toast.
					if (currentVersionCode < versioncode) {
						Dialog dialog = new AlertDialog.Builder(
								SetUpActivity.this)
								.setTitle("提示")
								.setMessage("有新版本，是否更新")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												downLoadApk();
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												dialog.dismiss();
											}
										}).create();
						dialog.show();
					} else {
						Toast.makeText(SetUpActivity.this, "未发现新版本",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Constants.alert(SetUpActivity.this, "检查失败");
				}

			}

		};
		httpClient.get(this, url, httpResponseHandler);
	}

	/**
	 * 下载apk
	 */
	protected void downLoadApk() {
		final ProgressDialog pd; // 进度条对话框
		// Built and shown on the UI thread; the worker thread then updates its max and progress
		// through getFileFromServer.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {

			@Override
			public void run() {
				try {
					// Returns null when external storage is not mounted or the download throws.
					File file = getFileFromServer(updateurl, pd);
					// Waits three seconds before checking and installing, while the dialog stays
					// up.
					sleep(3000);
					// A missing file or a package that fails verification posts DOWN_ERROR and
					// closes the dialog; a downloaded file that fails is deleted first.
					if (file == null || !matchesInstalledPackage(file)) {
						if (file != null)
							file.delete();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						handler.sendMessage(msg);
						pd.dismiss();
						return;
					}
					installApk(file);
					pd.dismiss(); // 结束掉进度条对话框
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					handler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	// 校验apk的包名和签名与当前应用一致
	private boolean matchesInstalledPackage(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName))
				return false;
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null)
				return false;
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	// 安装apk
	protected void installApk(File file) {

		// An ACTION_VIEW intent with the file URI and the APK MIME type asks the system installer
		// to open the file.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 从服务器获取apk
	 * 
	 * @param path
	 * @param pd
	 *            :进度条对话框
	 * @return 下载的文件，失败或sdcard不可用时为null
	 */
	public File getFileFromServer(String path, ProgressDialog pd) {
		try {
			// 如果相等的话，表示当前的sdcard挂载在手机上并且可以进行操作
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// HttpURLConnection returns -1 when the length is unknown, and that value becomes
				// the progress maximum as it is.
				int Max = conn.getContentLength();
				pd.setMax(Max); // 获取进度条的最大量
				InputStream is = conn.getInputStream();
				File file = new File(Environment.getExternalStorageDirectory(),
						"AppUpdate.apk");
				FileOutputStream fos = new FileOutputStream(file);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buffer = new byte[2048];
				int len;
				int total = 0;
				// Progress is the running byte total: for a 5000-byte file read in full 2048-byte
				// chunks it goes 2048, 4096, 5000, and shorter reads just make smaller steps.
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total); // 设置进度条的进度
				}
				fos.close();
				bis.close();
				is.close();
				conn.disconnect();
				return file;
			} else {
				return null;
			}
		} catch (Exception e) {
			// Returning null here also makes downLoadApk post DOWN_ERROR, so a failed download
			// sends both codes.
			Message msg = new Message();
			msg.what = GET_UNDATAINFO_ERROR;
			handler.sendMessage(msg);
			return null;
		}
	}
}
