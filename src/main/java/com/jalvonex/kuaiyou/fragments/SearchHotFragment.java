/*
 * Shows two search suggestion panels and a shake gesture. getHotSearch fetches keyword lists and
 * adds one button per keyword to a flowing view group, where a tap hands the keyword to the
 * hosting ActivitySearch. getYourLove fetches a page of apps into the grid adapter, where a tap
 * opens the game detail screen. Each request shows its own loading view, and on failure or a
 * non-200 code swaps it for a reload view that retries. ShakeListener watches the accelerometer
 * and can refetch the app list; a broadcast receiver and the pause/resume callbacks turn that
 * listening off and on.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivitySearch;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.bean.Yaoyao;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.MyViewGroup;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchHotFragment extends Fragment {

	private static final String TAG = "SearchHotFragment";
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	private MyViewGroup viewGroup;
	private View reload, loading, loading4HotSearch, reload4HotSearch;
	/**
	 * Page index sent with each app-list request. Each successful response overwrites it with its
	 * "pindex" value, so the next shake or tap asks for whatever page the server named.
	 */
	private int pindex = 0;
	private Activity activity;
	private GridItemAdapter adapter;
	private TextView yaoyao;
	private Vibrator mVibrator;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private ShakeListener mShakeListener;

	private SearchIndexBroadcastReceiver msiBroadcastReceiver;
	private String action;
	/**
	 * Holds the last "issearch" extra received; 1 stopped shake detection, and any other value
	 * restarted it.
	 */
	private int issearch = 0;

	public static SearchHotFragment newInstance() {
		return new SearchHotFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		mVibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		msiBroadcastReceiver = new SearchIndexBroadcastReceiver(activity);

		mShakeListener = new ShakeListener(activity);
		mShakeListener.setOnShakeListener(new OnShakeListener() {
			public void onShake() {
				// Shakes are ignored unless the shared Constants.shake flag is set, even while the
				// sensor is registered.
				if (Constants.shake) {
					// The sensor is unregistered while the feedback runs and registered again
					// afterwards, so readings taken during this handler are not processed.
					mShakeListener.stop();
					startVibrato();
					getYourLove();
					mShakeListener.start();
				}

			}
		});

	}

	private void startVibrato() {
		// In the pattern, the first value is the delay before starting, then vibrate and pause
		// lengths alternate: wait 500 ms, buzz 200 ms, wait 500 ms, buzz 200 ms.
		mVibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1); // 第一个｛｝里面是节奏数组,
																	// 第二个参数-1为不重复，非-1时从pattern的指定下标开始重复
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_search_hot, container, false);

		loading = view.findViewById(R.id.loading);
		reload = view.findViewById(R.id.reload);
		loading4HotSearch = view.findViewById(R.id.loading1);
		reload4HotSearch = view.findViewById(R.id.reload1);

		GridView gv = (GridView) view.findViewById(R.id.grid);
		adapter = new GridItemAdapter(activity);
		gv.setAdapter(adapter);

		// The adapter is set on the grid before this request starts, so the app-list callback has
		// somewhere to put its results.
		getYourLove();
		yaoyao = (TextView) view.findViewById(R.id.yaoyao);

		yaoyao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getYourLove();
			}
		});

		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getYourLove();
			}
		});

		reload4HotSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getHotSearch();
			}
		});

		// The view group must be found before getHotSearch runs, because its success callback adds
		// the keyword buttons to it.
		viewGroup = (MyViewGroup) view.findViewById(R.id.myviewgroup);

		getHotSearch();

		return view;

	}

	/**
	 * @description 获取热搜词汇
	 */
	private void getHotSearch() {
		loading4HotSearch.setVisibility(View.VISIBLE);
		reload4HotSearch.setVisibility(View.GONE);

		String url = "http://v1.android.gamesite.example/api/searchhotkey?pindex=0&psize=20";
		httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity, url, false) {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
					hotSearchNoData();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtil.e(TAG, e.getMessage(), e);
				hotSearchNoData();
			}

			private void parseData(JSONObject response) throws JSONException {
				// "c" is the status code and "v" the payload; any code other than 200 shows the
				// reload view instead of buttons.
				int code = response.getInt("c");

				String[] arrays = { "applist", "articlelist", "imgrouplist" };

				if (code == 200) {

					JSONObject value = response.getJSONObject("v");
					for (String k : arrays) {

						// Each of the three keys holds a JSON array of strings as text, which Gson
						// turns into a list. A missing key throws JSONException, and the whole
						// parse falls back to the reload view.
						String keyList = value.getString(k);

						Type listType = new TypeToken<ArrayList<String>>() {
						}.getType();
						Gson gson = new Gson();
						List<String> keywords = gson.fromJson(keyList, listType);

						// A section whose list comes back null is skipped, while the other
						// sections are still shown.
						if (keywords == null) {
							continue;
						}
						int len = keywords.size();
						for (int i = 0; i < len; i++) {
							Button button = new Button(activity);
							button.setBackgroundColor(activity.getResources().getColor(R.color.bg));
							Log.i("SearchHotFragment", i + "Gridview中text长度：" + keywords.get(i).length());
							// Labels over ten characters are cut. A 12-character keyword shows its
							// first 10 characters plus "...", and a 10-character one shows whole;
							// the click still uses the full keyword.
							if (keywords.get(i).length() > 10) {
								button.setText(keywords.get(i).substring(0, 10) + "...");
							} else {
								button.setText(keywords.get(i));
							}

							final String keyword = keywords.get(i);
							button.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// 点击事件
									ActivitySearch as = (ActivitySearch) activity;
									// Casts the hosting activity to ActivitySearch and passes
									// false as the second argument.
									as.startSearch(keyword, false);
								}

							});
							viewGroup.addView(button);
						}
					}

					// The loading view is hidden only after all three sections were added.
					loading4HotSearch.setVisibility(View.GONE);

				} else {
					hotSearchNoData();
				}
			}

			private void hotSearchNoData() {
				loading4HotSearch.setVisibility(View.GONE);
				reload4HotSearch.setVisibility(View.VISIBLE);
			}
		});
	}

	private void getYourLove() {

		loading.setVisibility(View.VISIBLE);
		reload.setVisibility(View.GONE);

		String url = String.format("http://v1.android.gamesite.example/api/searchlikeapp?pindex=%d", pindex);

		httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity, url, false) {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JSONException e) {

					LogUtil.e(TAG, e.getMessage(), e);

					yaoyaoNoData();

				}
			}

			private void yaoyaoNoData() {
				loading.setVisibility(View.GONE);
				reload.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtil.e(TAG, e.getMessage(), e);

				yaoyaoNoData();
			}

			private void parseData(JSONObject response) throws JSONException {
				int code = response.getInt("c");

				if (code == 200) {
					JSONObject value = response.getJSONObject("v");

					// Stored before the list is parsed so the next request uses the page number
					// this response reports.
					pindex = value.getInt("pindex");

					String likeList = value.getString("list");
					Type listType = new TypeToken<ArrayList<Yaoyao>>() {
					}.getType();
					Gson gson = new Gson();
					List<Yaoyao> appList = gson.fromJson(likeList, listType);
					// The adapter replaces its contents with this page; an empty or null list
					// leaves the previous page on screen.
					adapter.addBookList(appList);

					loading.setVisibility(View.GONE);

				} else {
					yaoyaoNoData();
				}

			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// The listener already registered itself when constructed. These calls keep it listening
		// only while the fragment is in the foreground.
		mShakeListener.start();
		super.onResume();
	}

	@Override
	public void onPause() {
		mShakeListener.stop();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The receiver registered itself in its constructor during onCreate, so it is unregistered
		// here at the matching end of the lifecycle.
		activity.unregisterReceiver(msiBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Backs the app grid from a list the adapter owns; addBookList swaps its contents and notifies
	 * the grid.
	 */
	class GridItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Yaoyao> appList = new ArrayList<Yaoyao>();

		public GridItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public GridItemAdapter(Context context, List<Yaoyao> mModels) {
			mInflater = LayoutInflater.from(context);
			this.appList = mModels;
		}

		public void addBookList(List<Yaoyao> appList) {
			if (appList == null || appList.size() == 0) {
				return;
			}
			this.appList.clear();
			this.appList.addAll(appList);
			notifyDataSetChanged();
		}

		public void clean() {
			appList.clear();
		}

		@Override
		public int getCount() {

			return appList.size();
		}

		@Override
		public Object getItem(int position) {

			return appList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row without a ViewHolder tag is inflated anew rather than cast.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.search_hot_grid_item, null);

				viewHolder.iv = (ImageView) convertView.findViewById(R.id.sItemIcon);
				viewHolder.sItemTitle = (TextView) convertView.findViewById(R.id.sItemTitle);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Yaoyao app = appList.get(position);

			viewHolder.sItemTitle.setText(app.getTitle());

			imageLoader.displayImage(app.getIconurl(), viewHolder.iv);

			// The listener is set on every bind, so a recycled row always opens the app at its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					intent.putExtra("appid", app.getAppid());
					intent.setClass(activity, HomeGameDetailActivity.class);
					activity.startActivity(intent);
				}
			});

			return convertView;
		}
	}

	static class ViewHolder {
		public TextView sItemTitle;
		public ImageView iv;
	}

	/**
	 * Lets another screen switch shake detection through an intent with action "notnull" and an
	 * int extra "issearch".
	 */
	class SearchIndexBroadcastReceiver extends BroadcastReceiver {
		private Context mContext;

		public SearchIndexBroadcastReceiver(Activity activity) {
			mContext = activity;

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("notnull");

			// The receiver registers itself on construction, so it listens from onCreate to onDestroy.
			mContext.registerReceiver(this, intentFilter);

		}

		@Override
		public void onReceive(Context context, Intent intent) {

			action = intent.getAction();
			if (action.equals("notnull")) {
				issearch = intent.getIntExtra("issearch", 0);
				if (issearch == 1) {
					mShakeListener.stop();
				} else {
					mShakeListener.start();
				}
			}
		}
	}

	/**
	 * Turns accelerometer readings into shake events. Readings closer than 70 ms to the last
	 * processed one are dropped, and the change in x, y and z since that reading is scaled into a
	 * speed compared with 3000.
	 */
	class ShakeListener implements SensorEventListener {
		private static final int SPEED_SHRESHOLD = 3000; // 速度阈值，当摇晃速度达到这值后产生作用
		private static final int UPTATE_INTERVAL_TIME = 70; // 两次检测的时间间隔
		private SensorManager sensorManager; // 传感器管理对象
		private Sensor sensor; // 传感器对象
		private OnShakeListener onShakeListener; // 摇晃监听接口
		private Context mContext; // 上下文
		// 手机上一个位置时重力感应坐标
		private float lastX;
		private float lastY;
		private float lastZ;
		/**
		 * Starts at zero, so the first reading's interval is the whole epoch-millisecond time.
		 * That makes its speed tiny and keeps it from triggering.
		 */
		private long lastUpdateTime;

		// 构造器

		public ShakeListener(Context c) {
			mContext = c;
			start();
		}

		// 开始

		public void start() {

			// 获得传感器管理器

			sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

			// With no sensor manager or no accelerometer, nothing is registered and no shake is
			// ever reported.
			if (sensorManager != null) {

				// 获得加速度传感器

				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			}

			// 注册
			if (sensor != null) {

				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

			}

		}

		// 停止检测

		public void stop() {

			sensorManager.unregisterListener(this);

		}

		// 设置重力感应监听器

		public void setOnShakeListener(OnShakeListener listener) {

			onShakeListener = listener;

		}

		// 重力感应器感应获得变化数据

		public void onSensorChanged(SensorEvent event) {

			// 现在检测时间

			long currentUpdateTime = System.currentTimeMillis();

			// 两次检测的时间间隔

			long timeInterval = currentUpdateTime - lastUpdateTime;

			// 判断是否达到了检测时间间隔

			if (timeInterval < UPTATE_INTERVAL_TIME)
				return;

			// 现在的时间变成last时间

			lastUpdateTime = currentUpdateTime;

			// 获得x,y,z坐标

			float x = event.values[0];

			float y = event.values[1];

			float z = event.values[2];

			// 获得x,y,z的变化值

			float deltaX = x - lastX;

			float deltaY = y - lastY;

			float deltaZ = z - lastZ;

			// 将现在的坐标变成last坐标

			lastX = x;

			lastY = y;

			lastZ = z;

			// Speed is the length of the change vector per millisecond times 10000. A change of 30
			// over 70 ms gives about 4286 and fires, while 20 over 70 ms gives about 2857 and does
			// not.
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;

			// 达到速度阀值，发出提示

			if (speed >= SPEED_SHRESHOLD) {

				// Called for each processed reading whose speed reaches the threshold; the
				// fragment's handler checks Constants.shake itself.
				onShakeListener.onShake();

			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	}

	/**
	 * ShakeListener invokes this callback for each processed reading whose speed reaches the
	 * threshold.
	 */
	interface OnShakeListener {
		public void onShake();
	}
}
