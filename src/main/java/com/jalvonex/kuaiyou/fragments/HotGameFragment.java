/*
 * Shows a pull-to-refresh list of hot games fetched from a server. Each row has a download/status
 * button, a subscribe toggle, tag chips and two images. onCreate builds the adapter and
 * onCreateView wires the reload and pull-refresh hooks, then calls refresh(). refresh() issues a
 * GET; on success parseData filters the apps by isAll and hands them to the adapter, and on
 * failure it shows the reload view. The adapter's app list is shared by reference with
 * UpdateStatusReceiver4AppList, and subscribe clicks send bookmark or unbookmark requests that
 * flip each entry's flag in place.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4AppList;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.DisplayUtil;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotGameFragment extends Fragment {

	private static final String TAG = "HotGameFragment";

	private Activity activity;

    private AppContext application;

	private PullLoadListView mPullRefreshListView;

	private ListItemAdapter mAdapter;

    private UpdateStatusReceiver4AppList updateStatusReceiver;

	private View loading;
	private View reload;
	private View reload_null;

	private AsyncHttpClient httpClient = new AsyncHttpClient();

	/**
	 * Filter mode: true keeps every app from the response, false keeps only apps whose flag is 1
	 * (subscribed). Read by parseData and by the unsubscribe callback in the adapter.
	 */
	private boolean isAll = true;
	/**
	 * Banner image options: the same placeholder covers an empty URI, loading and failure, with
	 * EXACTLY scaling, RGB_565 bitmaps and corners rounded to radius 20.
	 */
	DisplayImageOptions topOptions = new DisplayImageOptions.Builder().considerExifParams(true).cacheInMemory(true)
			.cacheOnDisc(true).showImageForEmptyUri(R.drawable.hot_top_default)
			.showImageOnLoading(R.drawable.hot_top_default).showImageOnFail(R.drawable.hot_top_default)
			.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(20)).build();
	/**
	 * Icon options: the app placeholder covers an empty URI, loading and failure, with the same
	 * radius-20 rounded corners as the banner.
	 */
	private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
			.considerExifParams(true)
			.showImageForEmptyUri(R.drawable.kuaiyou).showImageOnLoading(R.drawable.kuaiyou)
			.showImageOnFail(R.drawable.kuaiyou).displayer(new RoundedBitmapDisplayer(20)).build();

	/**
	 * Sets no arguments; the fragment needs none, because refresh reads the user from
	 * Constants.firstUser.
	 */
	public static HotGameFragment newInstance() {
        return new HotGameFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is created here rather than in onCreateView, so it and its cached rows
		// outlive a re-created view; activity is cached for the many callbacks that use it later.
		super.onCreate(savedInstanceState);
		activity = getActivity();
        application = (AppContext) activity.getApplicationContext();
		mAdapter = new ListItemAdapter(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		loading = view.findViewById(R.id.loading);
		reload = view.findViewById(R.id.reload);
		reload_null = view.findViewById(R.id.reload_null);
		// Hides the reload view and shows the spinner before refetching; both refresh callbacks
		// hide the spinner again.
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				refresh();
			}
		});

		mPullRefreshListView = (PullLoadListView) view.findViewById(R.id.listview);
		mPullRefreshListView.setPullLoadEnable(false);// 设置不可上拉加载
		applyScrollListener();
		// Only pull-down does work; onLoadMore stays empty because pull-up loading is switched off
		// just above.
		mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {

			}
		});

		// The adapter is attached before the first refresh, so the addAppList call in parseData
		// updates the list that is already on screen.
		mPullRefreshListView.setAdapter(mAdapter);
		refresh();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // Receives the adapter's own apps list, not a copy. Because addAppList clears and refills
        // that same list, the receiver keeps seeing the current entries after every refresh.
        updateStatusReceiver = new UpdateStatusReceiver4AppList(mAdapter.getApps(), mPullRefreshListView, activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters, from the activity, the receiver built in onActivityCreated.
		activity.unregisterReceiver(updateStatusReceiver);
	}

	private void applyScrollListener() {
		// The two true flags make the image loader pause while the list is being touch-scrolled
		// and while it is flinging.
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
	}

	/**
	 * Builds the URL from Constants.firstUser uid and aid. Both callbacks end the pull-refresh
	 * animation and hide the spinner, so the list never stays stuck in a refreshing state.
	 */
	private void refresh() {
		String url = String.format("http://v1.android.gamehub.example/gamehub/gethotappinfo?uid=%s&aid=%s",
                Constants.firstUser.uid, Constants.firstUser.aid);
		httpClient.get(getActivity(), url, new MsgpackHttpResponseHandler(activity, url, false) {

			@Override
			public void onSuccess(JSONObject response) {
				// Any exception from parsing, not only JSONException, shows the reload view; the
				// finally block still clears the refresh state.
				try {
					parseData(response);
				} catch (Exception e) {
					LogUtil.e(TAG, e.getMessage(), e);
					reload.setVisibility(View.VISIBLE);
				} finally {
					mPullRefreshListView.onRefreshComplete();
					loading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				LogUtil.e(TAG, e.getMessage(), e);
				reload.setVisibility(View.VISIBLE);
				mPullRefreshListView.onRefreshComplete();
				loading.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Changes the filter and refetches the whole list from the server, rather than filtering the
	 * rows already shown.
	 */
	public void switchType(boolean isAll) {
		this.isAll = isAll;
		loading.setVisibility(View.VISIBLE);
		refresh();
	}

	private void parseData(JSONObject response) throws JSONException {
		// Only status code c == 200 is accepted; any other code shows the reload view and leaves
		// the adapter's previous data in place.
		if (response.getInt("c") == 200) {
			JSONArray appList = response.getJSONObject("v").getJSONArray("applist");
			// Example: the response holds 5 apps, 2 of them with flag 1. With isAll false, list
			// holds those 2; with isAll true, list holds all 5.
			List<AppEntry> mApps = AppEntry.parseJsonForHotGame(appList);
			List<AppEntry> list = new ArrayList<AppEntry>();
			if (!isAll) {
				for (AppEntry app : mApps) {
					if (app.getFlag() == 1) {
						list.add(app);
					}
				}
			} else {
				// Aliases the parsed list rather than copying it; this is harmless because the
				// adapter copies the entries into its own list.
				list = mApps;
			}

            // setStatus receives the filtered list before the adapter is given it.
            application.setStatus(list);
            mAdapter.addAppList(list);
			// An empty result, after filtering, shows the empty-state view; a non-empty one hides
			// it.
			if (list.size() == 0) {
				reload_null.setVisibility(View.VISIBLE);
			} else {
				reload_null.setVisibility(View.GONE);
			}

		} else {
			reload.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inner class, so it uses the fragment's activity, application, httpClient, image options and
	 * isAll directly.
	 */
	class ListItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Holds one inflated row per position for the adapter's whole life. addAppList does not
		 * clear it, so after a refresh each position reuses its old row and getView rebinds it.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();
        private List<AppEntry> apps = new ArrayList<AppEntry>();

		ImageLoader imageLoader = ImageLoader.getInstance();

		public ListItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

        public List<AppEntry> getApps() {
            return apps;
        }

		/**
		 * Clears and refills in place instead of replacing the field, which keeps the reference
		 * held by the update receiver valid.
		 */
		public void addAppList(List<AppEntry> list) {
            apps.clear();
            apps.addAll(list);
			notifyDataSetChanged();
		}

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across refreshes.
            return position;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Each position keeps its own view; the recycled one passed in is ignored
			convertView = viewMap.get(position);
			// A cached row without a tag is inflated afresh, so every row that is used carries a
			// ViewHolder.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.hot_list_item, null);
				viewHolder.hot_list_item = (LinearLayout) convertView.findViewById(R.id.hot_list_item);
				viewHolder.desImage = (RecyclingImageView) convertView.findViewById(R.id.des_image);
				viewHolder.icon = (RecyclingImageView) convertView.findViewById(R.id.sItemIcon);
				viewHolder.tag = (RecyclingImageView) convertView.findViewById(R.id.tag);
				viewHolder.sItemTitle = (TextView) convertView.findViewById(R.id.sItemTitle);
				viewHolder.type = (TextView) convertView.findViewById(R.id.type);
				viewHolder.reward = (TextView) convertView.findViewById(R.id.reward);
				viewHolder.size = (TextView) convertView.findViewById(R.id.size);
				viewHolder.download = (TextView) convertView.findViewById(R.id.download);
				viewHolder.abstracts = (TextView) convertView.findViewById(R.id.abstracts);
				viewHolder.biaoqian = (LinearLayout) convertView.findViewById(R.id.biaoqian);
				viewHolder.operate = (Button) convertView.findViewById(R.id.operate);
				viewHolder.operateing = convertView.findViewById(R.id.operateing);
				viewHolder.order = (Button) convertView.findViewById(R.id.order);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final AppEntry model = apps.get(position);
			viewMap.put(position, convertView);
			Log.i("HotGameFragment", "app===>" + model.getVersionCode() + "/" + model.getPackageName() + "/"
					+ model.getAppName());
			// appid is captured at bind time, so the click opens the detail screen for the app
			// this row showed when it was last bound.
			final String appid = model.getAppId();
			viewHolder.hot_list_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent(Constants.KUAIGAME_HOT_ITEM_CLICK);
					Intent intent = new Intent();
					intent.putExtra("appid", appid);
					intent.setClass(activity, HotGameDetailActivity.class);
					HotGameFragment.this.activity.startActivity(intent);
				}
			});

			// status 1: downloading, status 2: waiting
			if (model.getStatus() == Constants.STATUS_DOWNLOADING) {
				viewHolder.operate.setVisibility(View.INVISIBLE);
				viewHolder.operateing.setVisibility(View.VISIBLE);
				((Button) viewHolder.operateing.findViewById(R.id.statusbutton)).setText("下载中");
			} else if (model.getStatus() == Constants.STATUS_WAITING) {
				viewHolder.operate.setVisibility(View.INVISIBLE);
				viewHolder.operateing.setVisibility(View.VISIBLE);
				((Button) viewHolder.operateing.findViewById(R.id.statusbutton)).setText("等待中");
			} else {
				// Any other status shows the operate button, and application.setByStatus sets its
				// look from the status value.
				viewHolder.operate.setVisibility(View.VISIBLE);
				viewHolder.operateing.setVisibility(View.INVISIBLE);
				application.setByStatus(model.getStatus(), viewHolder.operate);
			}
			// Both the operate button and the in-progress view start the same download handling,
			// with the same model and analytics event; a new listener is made on each bind.
			viewHolder.operate.setOnClickListener(new DownloadOnClickListener(activity, model,
					Constants.KUAIGAME_HOT_DOWNLOAD_CLICK));
			viewHolder.operateing.setOnClickListener(new DownloadOnClickListener(activity, model,
					Constants.KUAIGAME_HOT_DOWNLOAD_CLICK));
			viewHolder.sItemTitle.setText(model.getAppName());
			// Only the exact string "0" hides the reward; any other value, including null, shows
			// it. Example: a point of "50" formats the reward string with 50.
			if (!"0".equals(model.getPoint())) {
				viewHolder.reward.setVisibility(View.VISIBLE);
				viewHolder.reward.setText(activity.getString(R.string.reward,model.getPoint()));
			} else {
				viewHolder.reward.setVisibility(View.GONE);
			}
			viewHolder.type.setText(model.getCategory());
			viewHolder.size.setText(model.getSize());
			viewHolder.abstracts.setText(model.getAbstracts());
			viewHolder.download.setText(activity.getString(R.string.download_count,model.getDownloadCount()));
			// The tag container is cleared before chips are added, so rebinding a cached row does
			// not pile up duplicate tags.
			viewHolder.biaoqian.removeAllViews();
			// Flag 1 means subscribed: the button then offers to cancel and uses the ordered
			// colour.
			if (model.getFlag() == 1) {
				viewHolder.order.setText("取消订阅");
				viewHolder.order.setBackgroundColor(getResources().getColor(R.color.have_ordered_bg));
			} else {
				viewHolder.order.setText("订阅");
				viewHolder.order.setBackgroundColor(getResources().getColor(R.color.orange_red));
			}
			viewHolder.order.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Reads the model's flag at click time, not bind time, so repeated taps
					// alternate between the bookmark and unbookmark requests.
					LogUtil.i(TAG, String.valueOf(model.getFlag()));
					if (model.getFlag() == 0) {
						String url = String.format(
								"http://v1.android.gamehub.example/gamehub/bookmarkhotgame?uid=%s&aid=%s&appid=%s",
								Constants.firstUser.uid, Constants.firstUser.aid, model.getAppId());
						httpClient.get(url,
								new MsgpackHttpResponseHandler(activity, url, false) {
									@Override
									public void onSuccess(JSONObject response) {
										try {
											// Only code 200 changes the button and the model flag;
											// other codes leave them unchanged, with no message. A
											// JSON error or a network failure shows the failure
											// toast.
											if (response.getInt("c") == 200) {
												FlurryAgent.logEvent(Constants.KUAIGAME_HOT_ITEM_ORDER);
												((Button) v).setText("取消订阅");
												model.setFlag(1);
												((Button) v).setBackgroundColor(activity.getResources().getColor(
														R.color.have_ordered_bg));
											}
										} catch (JSONException e) {
											Toast.makeText(activity, R.string.sub_fail, Toast.LENGTH_SHORT).show();
											LogUtil.e(TAG, e.getMessage(), e);
										}
									}

									@Override
									public void onFailure(Throwable e) {
										Toast.makeText(activity, R.string.sub_fail, Toast.LENGTH_SHORT).show();
										LogUtil.e(TAG, e.getMessage(), e);
									}
								});
					} else {
						String url = String.format(
								"http://v1.android.gamehub.example/gamehub/unbookmarkhotgame?uid=%s&aid=%s&appid=%s",
								Constants.firstUser.uid, Constants.firstUser.aid, model.getAppId());
						httpClient.get(url,
								new MsgpackHttpResponseHandler(activity, url, false) {
									@Override
									public void onSuccess(JSONObject response) {
										try {
											if (response.getInt("c") == 200) {
												FlurryAgent.logEvent(Constants.KUAIGAME_HOT_ITEM_ORDER);
												((Button) v).setText("订阅");
												model.setFlag(0);
												((Button) v).setBackgroundColor(activity.getResources().getColor(
														R.color.orange_red));
												// In subscribed-only mode, an app that has just been
												// unsubscribed no longer belongs in the list, so the
												// whole list is refetched. isAll is false here and
												// is passed back unchanged.
												if (!isAll) {
													switchType(isAll);
												}
											}
										} catch (JSONException e) {
											Toast.makeText(activity, R.string.sub_fail, Toast.LENGTH_SHORT).show();
											LogUtil.e(TAG, e.getMessage(), e);
										}
									}

									@Override
									public void onFailure(Throwable e) {
										Toast.makeText(activity, R.string.sub_fail, Toast.LENGTH_SHORT).show();
										LogUtil.e(TAG, e.getMessage(), e);
									}
								});
					}
				}
			});
			
			// Each tag becomes a chip inflated from the biaoqian layout, with a 3 dp right margin
			// converted to pixels for spacing.
			if (model.getTagList() != null) {
				List<String> listTag = model.getTagList();
				int len = listTag.size();
				for (int i = 0; i < len; i++) {
					TextView text = (TextView) mInflater.inflate(R.layout.biaoqian, null);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.setMargins(0, 0, DisplayUtil.dip2px(activity, 3.0F), 0);
					text.setLayoutParams(layoutParams);
					text.setText(listTag.get(i));
					viewHolder.biaoqian.addView(text);
				}
			} else {
				viewHolder.biaoqian.removeAllViews();
			}

			// The banner uses the rectangular-scaled topOptions; the icon uses defaultOptions with
			// the app placeholder.
			imageLoader.displayImage(model.getImgUrl(), viewHolder.desImage, topOptions);
			imageLoader.displayImage(model.getIconUrl(), viewHolder.icon, defaultOptions);

			return convertView;
		}

		/**
		 * Caches the row's child views so that rebinding a cached row skips the findViewById
		 * lookups.
		 */
		class ViewHolder {
			LinearLayout hot_list_item;
			RecyclingImageView desImage;
			RecyclingImageView icon;
			TextView sItemTitle;
			TextView reward;
			RecyclingImageView tag;
			TextView type;
			TextView size;
			TextView download;
			TextView abstracts;
			LinearLayout biaoqian;
			Button operate;
			View operateing;
			Button order;
		}
	}

}
