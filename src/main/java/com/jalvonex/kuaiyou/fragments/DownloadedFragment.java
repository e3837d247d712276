/*
 * Shows the finished downloads stored in the database, marks those whose package is already
 * installed, and lets the user install or open each app, delete one entry or all of them,
 * re-download one, or open its detail screen. onCreate caches the activity, database helper,
 * package manager and screen metrics, which later steps rely on. onResume reloads the list from
 * the database and builds a fresh adapter around that same list object, so the fragment and the
 * adapter share one list that the receiver and the delete actions change in place before calling
 * notifyDataSetChanged. Every deletion removes the file and the database row, then broadcasts
 * DEL_APK_ACTION with the appId, limited to this app's own package.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.animation.ViewExpandAnimation;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.DownloadFileService;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedFragment extends Fragment{
	private static final String TAG = "DownloadedFragment";
	private TextView totalDownloaded;
	private Button totalDel;
	private ListView listView;
	/**
	 * Shared with the adapter's mModels; it is replaced on every onResume and changed in place by
	 * the receiver and by the delete actions.
	 */
	private List<Downloads> list;
	private PackageManager packageManager;
	private AppContext application;
	private DatabaseOperator dutil;
	private Activity activity;
	private FinishReceiver myReceiver;
	private ListItemAdapter adapter;
	/**
	 * Screen width in pixels and density, used together to measure the hidden operation panel of
	 * each row.
	 */
	private int mWidth;
	private float mDensity;
	public static DownloadedFragment newInstance() {
		return new DownloadedFragment();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		// AppContext supplies setByStatus, installApp and openApp, which drive each row's operate
		// button.
		application = (AppContext)activity.getApplicationContext();
		dutil = DatabaseOperator.getInstance(activity);
		packageManager = activity.getPackageManager();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mDensity = dm.density;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_downloaded, container, false);
		listView = (ListView) view.findViewById(R.id.downloaded_list);
		totalDownloaded = (TextView) view.findViewById(R.id.total_downloaded);
		totalDel = (Button) view.findViewById(R.id.total_del);
		totalDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is set in onResume; when it is empty, tapping the button does nothing
				// and no dialog is shown.
				if(list.size() != 0){
					final AlertDialog dlg = new AlertDialog.Builder(activity).create();
					dlg.show();
					final Window window = dlg.getWindow();
					window.setContentView(R.layout.warm_prompt);
					Button ok = (Button) window.findViewById(R.id.btn_ok);
					ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Each file is deleted without checking the result, and one
							// DEL_APK_ACTION broadcast is sent per entry.
							for(Downloads down : list){
								File file = new File(down.getFilePath());
								file.delete();
								sendBroadcastDelAPK(down.getAppId());
							}
							list.clear();
							adapter.notifyDataSetChanged();
							// The database rows are removed in one call by finish status, not row
							// by row by appId.
							DatabaseOperator.getInstance(activity).deleteDownByStatus(Constants.STATUS_FINISH);
							setTotalDownNum();
							dlg.dismiss();
						}
					});
					Button cancel = (Button) window.findViewById(R.id.btn_cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dlg.cancel();
						}
					});
				}
			}
		});
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Creating the receiver registers it, because its constructor calls registerReceiver. It
		// stays registered across pause until onDestroy.
		myReceiver = new FinishReceiver();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up downloads that finished or were deleted while the
		// fragment was hidden; the old adapter is dropped.
		list = DatabaseOperator.getInstance(activity).queryDownloads(Constants.QUERY_FINISHED);
		for(Downloads down : list){
			try {
				// getPackageInfo throws NameNotFoundException when the package is not on the
				// device. The empty catch keeps the status from the database, and success sets
				// STATUS_INSTALLED only in memory, which changes how the operate button behaves.
				packageManager.getPackageInfo(down.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
				down.setStatus(Constants.STATUS_INSTALLED);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		setTotalDownNum();
		adapter = new ListItemAdapter(activity, list);
		listView.setAdapter(adapter);
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	private void setTotalDownNum(){
		SpannableString ss = new SpannableString(getString(R.string.total_downloaded, list.size()));
		// Colours characters from index 1 up to 3 (exclusive), or up to 4 once the count has two
		// or more digits. For example, 7 items gives the span [1,3) and 25 items gives [1,4); a
		// three-digit count still ends at 4.
		ss.setSpan(new ForegroundColorSpan(Color.RED), 1, list.size() >= 10?4:3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		totalDownloaded.setText(ss);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration done in the FinishReceiver constructor in onActivityCreated.
		activity.unregisterReceiver(myReceiver);
	}
	/**
	 * setPackage restricts delivery to receivers inside this app; the appId extra identifies the
	 * task that was added.
	 */
	private void sendBroadcastAddTask(String appId){
		Intent intent = new Intent();
		intent.setAction(Constants.ADD_TASK_ACTION);
		intent.setPackage(activity.getPackageName());
		intent.putExtra("appId", appId);
		activity.sendBroadcast(intent);
	}
	private void sendBroadcastDelAPK(String appId){
		Intent intent = new Intent();
		intent.setAction(Constants.DEL_APK_ACTION);
		intent.setPackage(activity.getPackageName());
		intent.putExtra("appId", appId);
		activity.sendBroadcast(intent);
	}
	class FinishReceiver extends BroadcastReceiver{
		public FinishReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Constants.SET_STATUS_ACTION);
			activity.registerReceiver(this, intentFilter);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constants.SET_STATUS_ACTION.equals(intent.getAction())) {
				// A missing status extra falls back to STATUS_DOWNLOADING, so such broadcasts are
				// ignored.
				int status = intent.getIntExtra("status", Constants.STATUS_DOWNLOADING);
				if(Constants.STATUS_FINISH == status){
					// The record is fetched by appId. When it is null the database has no row, so
					// nothing is added and the count is left unchanged.
					Downloads down = dutil.isDownExsit(intent.getStringExtra("appId"));
					if(down == null){
						return;
					}
					list.add(down);
					adapter.notifyDataSetChanged();
					setTotalDownNum();
				}
			}
		}
	}
	class ListItemAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		/**
		 * The same placeholder drawable appears while loading, for an empty URI and on failure;
		 * icons are drawn with a corner radius of 20.
		 */
		private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.kuaiyou)
		.showImageOnLoading(R.drawable.kuaiyou)
		.showImageOnFail(R.drawable.kuaiyou)
		.displayer(new RoundedBitmapDisplayer(20)).build();
		class ViewHolder {
			RelativeLayout detail;
			RelativeLayout operation;
			RecyclingImageView icon;
			TextView itemTitle;
			TextView type;
			TextView size;
			TextView downloadCount;
			TextView resTag;
			Button operate;
			Button del;
			Button reload;
			Button gameDetail;
		}
		/**
		 * The empty list is only a default, because the constructor replaces it with the list
		 * passed in.
		 */
		private List<Downloads> mModels = new ArrayList<Downloads>();
		ImageLoader imageLoader = ImageLoader.getInstance();

		public ListItemAdapter(Context context, List<Downloads> downloads) {
			mInflater = LayoutInflater.from(context);
			this.mModels = downloads;
		}

		@Override
		public int getCount() {
			return mModels.size();
		}

		@Override
		public Object getItem(int position) {
			return mModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A fresh holder is built only when there is no recycled view or the view carries no
			// holder tag; otherwise the cached child views are reused.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.downloaded_list_item,
						null);
				viewHolder.detail = (RelativeLayout) convertView.findViewById(R.id.detail);
				viewHolder.operation = (RelativeLayout) convertView.findViewById(R.id.operation);
				viewHolder.icon = (RecyclingImageView) convertView.findViewById(R.id.itemIcon);
				viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.itemTitle);
				viewHolder.type = (TextView) convertView.findViewById(R.id.type);
				viewHolder.size = (TextView) convertView.findViewById(R.id.size);
				viewHolder.downloadCount = (TextView) convertView.findViewById(R.id.download_count);
				viewHolder.resTag = (TextView) convertView.findViewById(R.id.resTag);
				viewHolder.operate = (Button) convertView.findViewById(R.id.operate);
				viewHolder.del = (Button) convertView.findViewById(R.id.del);
				viewHolder.reload = (Button) convertView.findViewById(R.id.reload);
				// The reload button is made visible once, in each newly inflated row.
				viewHolder.reload.setVisibility(View.VISIBLE);
				viewHolder.gameDetail = (Button) convertView.findViewById(R.id.content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Reads from the fragment's list, which is the same object as mModels.
			final Downloads app = list.get(position);
			Log.i(TAG, "app===>"+app.getVersionCode()+"/"+app.getPackageName()+"/"+app.getAppName());
			viewHolder.itemTitle.setText(app.getAppName());
			viewHolder.type.setText(app.getType());
			viewHolder.size.setText(Utils.getSizeInUnit(app.getFileSize()));
			viewHolder.downloadCount.setText(activity.getString(R.string.download_count, app.getDownloadCount()));
			final RelativeLayout operation = viewHolder.operation;
			//获取自适应大小宽度
			operation.measure(View.MeasureSpec.makeMeasureSpec((int)(mWidth - 10 * mDensity), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) operation.getLayoutParams();  
            // A negative bottom margin equal to the measured height, together with GONE, makes
            // each bound row start with the panel collapsed.
            params.bottomMargin = -operation.getMeasuredHeight();  
            operation.setVisibility(View.GONE);//需在获取完宽度后，再隐藏
			viewHolder.detail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The panel is passed to ViewExpandAnimation, which works with the margin and
					// visibility set above.
					operation.startAnimation(new ViewExpandAnimation(operation));
					
				}
			});
			viewHolder.del.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final AlertDialog dlg = new AlertDialog.Builder(activity).create();
					dlg.show();
					final Window window = dlg.getWindow();
					window.setContentView(R.layout.warm_prompt);
					TextView qureydel = (TextView) window.findViewById(R.id.qureydel);
					qureydel.setText("你确定要删除吗？亲！");
					Button ok = (Button) window.findViewById(R.id.btn_ok);
					ok.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The position is the one captured when this row was bound; del
							// removes the list entry at that index.
							del(position, app);
							dlg.dismiss();
						}
					});
					Button cancel = (Button) window.findViewById(R.id.btn_cancel);
					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							dlg.cancel();
						}
					});
				}
			});
			viewHolder.gameDetail.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("appid", app.getAppId());
					intent.setClass(activity, HomeGameDetailActivity.class);
					activity.startActivity(intent);
				}
			});
			viewHolder.reload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The existing record and file are removed first, then the service is started
					// with the app's metadata and OPERATION_START so the download begins again,
					// and an ADD_TASK broadcast follows.
					del(position, app);
					Intent intent = new Intent(activity, DownloadFileService.class);  
		            intent.putExtra("appName", app.getAppName());
					intent.putExtra("appId", app.getAppId());
					intent.putExtra("fileUrl", app.getUrl());
					intent.putExtra("packageName", app.getPackageName());
					intent.putExtra("type", app.getType());
					intent.putExtra("downloadCount", app.getDownloadCount());
					intent.putExtra("versionCode", app.getVersionCode());
					intent.putExtra("imageUrl", app.getImageUrl());
					intent.putExtra("flag", Constants.OPERATION_START);
					
					LogUtil.i(TAG, app.getAppName()+"/"+app.getAppId()+"/"+app.getUrl()+"/"+app.getPackageName()+"/"+app.getType()+"/"+app.getVersionCode()+"/"+app.getImageUrl()+"/"+Constants.OPERATION_START);
		            activity.startService(intent);  
		            sendBroadcastAddTask(app.getAppId());
				}
			});
			// The operate button's look is set from the current status, which may be the in-memory
			// STATUS_INSTALLED set in onResume.
			application.setByStatus(app.getStatus(), viewHolder.operate);
			viewHolder.operate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only STATUS_FINISH installs from the stored file path; any other status,
					// including STATUS_INSTALLED, opens the app by package name.
					switch (app.getStatus()) {
					case Constants.STATUS_FINISH:
						application.installApp(app.getFilePath(), app.getAppId());
						break;
					default:
						application.openApp(app.getPackageName());
						break;
					}
				}
			});
			// The icon is loaded asynchronously and the placeholder is shown until the image
			// arrives.
			imageLoader.displayImage(app.getImageUrl(), viewHolder.icon, defaultOptions);
			return convertView;
		}
		/**
		 * The steps run in order: file, database row, list entry at the given index, broadcast,
		 * then refresh and count. The index must still point at app, because removal goes by index
		 * and not by object.
		 */
		private void del(int position, final Downloads app){
			File file = new File(app.getFilePath());
			file.delete();
			dutil.deleteDown(app.getAppId());
			list.remove(position);
			sendBroadcastDelAPK(app.getAppId());
			adapter.notifyDataSetChanged();
			setTotalDownNum();
		}
	}
}
