/*
 * Application subclass holding app-wide download and install logic. onCreate installs the crash
 * handler, configures the global ImageLoader, opens the shared preferences, and restarts recorded
 * downloads when the network settings allow. Download actions are forwarded as Intents to
 * DownloadFileService. installApp launches the system installer and registers a receiver that
 * requests coins, and can delete the APK once the matching package is installed. setStatus works
 * out each listed app's button state from installed packages, ignored updates and download
 * records, and setByStatus and getByStatus turn that state into a label.
 */
package com.jalvonex.kuaiyou.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.IgnoreUpdate;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.DownloadFileService;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AppContext extends Application {
	public static final String TAG = "AppContext";
	/**
	 * Used by getCoins to request the coin reward.
	 */
	private AsyncHttpClient httpClient = new AsyncHttpClient();

	/**
	 * Assigned in onCreate; ifCanDown reads it, so ifCanDown only works after onCreate has run.
	 */
	private SharedPreferences sharedata;
	/** 每个应用只留一个等待安装完成的广播接收者 */
	private Map<String, BroadcastReceiver> installReceivers = new HashMap<String, BroadcastReceiver>();

	@Override
	public void onCreate() {
		super.onCreate();

		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);

		initImageLoader(getApplicationContext());
		sharedata = this.getSharedPreferences("com.jalvonex.kuaiyou",
				Context.MODE_PRIVATE);

		// Downloads recorded as in progress are sent OPERATION_GONO only when ifCanDown allows it;
		// otherwise they stay as recorded.
		List<Downloads> downs = DatabaseOperator.getInstance(this)
				.queryDownloads(Constants.QUERY_DOWNLOADING);
		if (downs != null && downs.size() > 0) {
			if (ifCanDown()) {
				for (Downloads download : downs) {
					this.operateDownload(download.getAppId(),
							download.getUrl(), Constants.OPERATION_GONO);
				}
			}

		}
	}

	/**
	 * Network type 0 blocks downloading, types 2 and 3 need the Allow2G3GDL preference (false when
	 * unset), and any other type allows it. Example: type 3 with no preference saved returns
	 * false.
	 */
	private boolean ifCanDown() {
		boolean whetherDown = true;
		int type = Utils.getNetworkType(this);
		if (type == 0) {
			whetherDown = false;
		} else if (type == 2 || type == 3) {
			if (!sharedata.getBoolean("Allow2G3GDL", false)) {
				whetherDown = false;
			}
		}
		return whetherDown;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Default display options skip the memory cache but cache on disc. The config uses 2 loader
	 * threads, a 100 MB disc cache with MD5 file names, and a weak-reference memory cache capped
	 * at 1 MB. onCreate calls this before any screen loads images through
	 * ImageLoader.getInstance().
	 */
	public void initImageLoader(Context context) {

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisc(true)
				.showImageForEmptyUri(R.drawable.kuaiyou)
				.showImageOnLoading(R.drawable.kuaiyou)
				.showImageOnFail(R.drawable.kuaiyou)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.discCacheSize(100 * 1024 * 1024)
				.memoryCache(new WeakMemoryCache())
				.memoryCacheSize(1 * 1024 * 1024)
				.defaultDisplayImageOptions(options).build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Sets the label and the top compound drawable for a status. STATUS_FAIL shows the same pause
	 * label and icon as STATUS_PAUSE, and STATUS_WAITING reuses the downloading icon. An unmatched
	 * status leaves the button unchanged.
	 */
	public void setByStatus(int status, Button button) {
		switch (status) {
		case Constants.STATUS_NONE:
			button.setText(getString(R.string.download));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_download, 0, 0);
			break;
		case Constants.STATUS_DOWNLOADING:
			button.setText(getString(R.string.downloading));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_downloading, 0, 0);
			break;
		case Constants.STATUS_PAUSE:
			button.setText(getString(R.string.pause));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_pause, 0, 0);
			break;
		case Constants.STATUS_FINISH:
			button.setText(getString(R.string.install));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_install, 0, 0);
			break;
		case Constants.STATUS_INSTALLED:
			button.setText(getString(R.string.open));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_open, 0, 0);
			break;
		case Constants.STATUS_UPDATE:
			button.setText(getString(R.string.update));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_update, 0, 0);
			break;
		case Constants.STATUS_IGNORE:
			button.setText(getString(R.string.ignore));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_ignore, 0, 0);
			break;
		case Constants.STATUS_WAITING:
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_downloading, 0, 0);
			button.setText(getString(R.string.waiting));
			break;
		case Constants.STATUS_FAIL:
			button.setText(getString(R.string.pause));
			button.setCompoundDrawablesWithIntrinsicBounds(0,
					R.drawable.status_pause, 0, 0);
			break;

		}
	}

	/**
	 * Uses the same labels as setByStatus; an unmatched status returns an empty string.
	 */
	public String getByStatus(int status) {
		String str = "";
		switch (status) {
		case Constants.STATUS_NONE:
			str = getString(R.string.download);
			break;
		case Constants.STATUS_DOWNLOADING:
			str = getString(R.string.downloading);
			break;
		case Constants.STATUS_PAUSE:
			str = getString(R.string.pause);
			break;
		case Constants.STATUS_FINISH:
			str = getString(R.string.install);
			break;
		case Constants.STATUS_INSTALLED:
			str = getString(R.string.open);
			break;
		case Constants.STATUS_UPDATE:
			str = getString(R.string.update);
			break;
		case Constants.STATUS_IGNORE:
			str = getString(R.string.ignore);
			break;
		case Constants.STATUS_WAITING:
			str = getString(R.string.waiting);
			break;
		case Constants.STATUS_FAIL:
			str = getString(R.string.pause);
			break;
		}

		return str;
	}

	/**
	 * Passes only the app id, URL and operation flag; DownloadFileService chooses what to do from
	 * the flag.
	 */
	public void operateDownload(String appid, String url, int flag) {
		Intent intent = new Intent(this, DownloadFileService.class);
		intent.putExtra("appId", appid);
		intent.putExtra("fileUrl", url);
		intent.putExtra("flag", flag);
		startService(intent);
	}

	/**
	 * The tracking POST to the app link runs on its own thread, and the service is started right
	 * away without waiting for it. A null link is replaced by "" before the POST.
	 */
	public void addDownload(final AppEntry app) {
		new Thread() {
			@Override
			public void run() {
				if (app.getApplink() == null) {
					app.setApplink("");
				}
				HttpPostSendTrac(app.getApplink());
			}
		}.start();

		Intent intent = new Intent(this, DownloadFileService.class);
		intent.putExtra("appName", app.getAppName());
		intent.putExtra("appId", app.getAppId());
		intent.putExtra("fileUrl", app.getUpdateUrl());
		intent.putExtra("packageName", app.getPackageName());
		intent.putExtra("type", app.getCategory());
		intent.putExtra("versionCode", app.getVersionCode());
		intent.putExtra("imageUrl", app.getIconUrl());
		intent.putExtra("downloadCount", app.getDownloadCount());
		intent.putExtra("hotResCategory", app.getHotResCategory());
		intent.putExtra("flag", Constants.OPERATION_START);

		startService(intent);
	}

	/**
	 * Blocking request, so it is only called off the main thread, from addDownload. Only the
	 * status code and the entity are logged; the body is never read. A 404 skips even that, and
	 * all exceptions are printed and swallowed.
	 */
	private void HttpPostSendTrac(String httpUrl) {
		HttpPost httpRequest = new HttpPost(httpUrl);
		try {
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
				HttpEntity httpEntity = httpResponse.getEntity();
				Log.i(AppContext.TAG, httpEntity + "");
				if (httpEntity != null) {
					InputStream inputStream = httpEntity.getContent();
					Log.i("PublicHttpActivity/" + "HttpPost/inputStream",
							"inputStream= " + inputStream);

				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void installApp(String path, final String appid) {
		try {
			final File file = new File(path);
			if (!file.exists()) {
				Toast.makeText(this, R.string.can_not_install,
						Toast.LENGTH_SHORT).show();
				return;
			}

			SharedPreferences sharedPreferences = this.getSharedPreferences(
					"com.jalvonex.kuaiyou", Context.MODE_PRIVATE);
			// Read once here and captured by the receiver, so a later change to AutoDelApk does
			// not affect an install already waiting.
			final boolean delapk = sharedPreferences.getBoolean(
					"AutoDelApk", false);

			// The package name comes from the download record; if no record exists, the resulting
			// exception is caught below and the can_not_install toast is shown.
			Downloads downloads = DatabaseOperator.getInstance(this)
					.isDownExsit(appid);
			final String mypackageName = downloads.getPackageName();
			System.out.println("需要安装的apk包名:" + mypackageName);
			final BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					if (intent.getAction().equals(
							"android.intent.action.PACKAGE_ADDED")
							|| intent.getAction().equals(
									"android.intent.action.ACTION_PACKAGE_CHANGED")
							|| intent.getAction().equals(
									"android.intent.action.ACTION_BOOT_COMPLETED")) {
						// data string is "package:" followed by the package name
						String packageName = intent.getDataString();

						System.out.println("接收到安装完成apk的广播:"
								+ packageName.substring(8, packageName
										.length()));

						// The offset 8 is the length of "package:"; for "package:com.example.game"
						// the compared name is "com.example.game".
						if (mypackageName.equals(packageName.substring(8,
								packageName.length()))) {
							// The receiver unregisters itself and leaves the map as soon as the
							// matching package arrives, so coins are requested at most once for
							// this install.
							unregisterReceiver(this);
							installReceivers.remove(appid);
							// 增加积分
							getCoins(appid);
							// 如果用户开启自动删除安装包
							if (delapk) {
								// With AutoDelApk on, both the APK file and its download record
								// are removed.
								file.delete();
								DatabaseOperator.getInstance(context)
										.deleteDown(appid);

							}
						}

					}

				}
			};

			// The installer is started before the receiver is registered; both steps sit in the
			// same try, so a failure in either shows the toast.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// 设置intent的data和Type属性。
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(path)),
					"application/vnd.android.package-archive");
			startActivity(intent);

			// 添加广播Action
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			filter.addAction("android.intent.action.PACKAGE_CHANGED");
			filter.addAction("android.intent.action.BOOT_COMPLETED");
			filter.addDataScheme("package");
			// If a receiver was already waiting for this app id, it is unregistered before the new
			// one is registered.
			BroadcastReceiver old = installReceivers.put(appid, receiver);
			if (old != null) {
				unregisterReceiver(old);
			}
			registerReceiver(receiver, filter);
		} catch (Exception e) {
			Toast.makeText(this, R.string.can_not_install, Toast.LENGTH_SHORT)
					.show();
		}

	}

	public void getCoins(String appid) {
		// Reads uid and aid from Constants.firstUser, so that user must be set before this is
		// called; cointype is always "1".
		final String url = String
				.format("http://v1.android.gameportal.example/gameportal/user/downloadshare?uid=%s&aid=%s&appid=%s&cointype=%s",
						Constants.firstUser.uid, Constants.firstUser.aid,
						appid, "1");
		httpClient
				.get(url, new MsgpackHttpResponseHandler(this, url, false) {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							parseData(result);
						} catch (Exception e) {
							LogUtil.e(TAG, e.getMessage(), e);
						}
					}

					@Override
					public void onFailure(Throwable error) {

						LogUtil.e(TAG, error.getMessage(), error);

					}

					// The reply is only logged; nothing in the app state changes.
					private void parseData(JSONObject data) {
						LogUtil.i(TAG, "" + data);
					}
				});

	}

	public void openApp(String packageName) {
		// Any exception, such as a package with no launch intent, ends in the can_not_open toast.
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage(
					packageName);
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, R.string.can_not_open, Toast.LENGTH_SHORT)
					.show();
		}

	}

	/**
	 * Does nothing for a null or empty list. Otherwise each app starts as STATUS_NONE, becomes
	 * INSTALLED if its package is installed, and UPDATE if its version code is higher, unless that
	 * package is in the ignore list. A finished download record then turns only NONE or UPDATE
	 * into FINISH. Any other recorded download status replaces the computed one. Example:
	 * installed code 5 and listed code 7 gives UPDATE, and a FINISH record turns it into FINISH.
	 */
	public void setStatus(List<AppEntry> apps) {
		if (apps != null && apps.size() >= 1) {
			PackageManager pManager = getPackageManager();
			List<PackageInfo> packs = pManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
			// Keyed by package name. System apps that were never updated are left out, so listed
			// apps of that kind are treated as not installed.
			Map<String, AppEntry> map = new HashMap<String, AppEntry>();
			for (int i = 0; i < packs.size(); i++) {
				PackageInfo p = packs.get(i);
				// 去除系统应用

				if (isSysApp(p.applicationInfo)) {
					continue;
				}
				AppEntry newInfo = new AppEntry();
				newInfo.setAppname(p.applicationInfo.loadLabel(pManager)
						.toString());
				newInfo.setPackagename(p.packageName);
				newInfo.setVersionName(p.versionName);
				newInfo.setVersionCode(p.versionCode);
				map.put(p.packageName, newInfo);
			}

			// Ignored updates are loaded once, while the download record is looked up once per app
			// inside the loop.
			List<IgnoreUpdate> ignores = DatabaseOperator.getInstance(this)
					.queryIgnoreUpdates();
			for (AppEntry app : apps) {
				app.setStatus(Constants.STATUS_NONE);
				if (map.containsKey(app.getPackageName())) {
					app.setStatus(Constants.STATUS_INSTALLED);
					if (app.getVersionCode() > map.get(app.getPackageName())
							.getVersionCode()) {
						app.setStatus(Constants.STATUS_UPDATE);
					}
					if (isInIgnores(ignores, app.getPackageName())) {
						app.setStatus(Constants.STATUS_INSTALLED);
					}
				}

				Downloads download = DatabaseOperator.getInstance(this)
						.isDownExsit(app.getAppId());
				if (download != null) {
					if (download.getStatus() == Constants.STATUS_FINISH) {

						if (app.getStatus() == Constants.STATUS_UPDATE
								|| app.getStatus() == Constants.STATUS_NONE) {
							app.setStatus(Constants.STATUS_FINISH);
						}
					} else {
						app.setStatus(download.getStatus());
					}
				}
			}
		}
	}

	/**
	 * Only apps flagged as system and not flagged as updated system apps count as system apps;
	 * updated system apps are treated like user apps.
	 */
	private boolean isSysApp(ApplicationInfo info) {
		if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
				&& (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return true;
		}
		return false;
	}

	private boolean isInIgnores(List<IgnoreUpdate> ignores, String packageName) {
		// Linear scan comparing package names exactly.
		for (IgnoreUpdate ignore : ignores) {
			if (packageName.equals(ignore.getPackageName())) {
				return true;
			}
		}

		return false;

	}

}
