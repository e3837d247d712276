/*
 * Loads pages of picture items from a server into a pull-to-refresh staggered list and opens a
 * detail screen when an item is tapped. onRefresh resets the page number to 0 and onLoadMore
 * advances it; both call AddItemToContainer, which fills the url pattern with the optional appid,
 * the page and pageSize and sends a GET. The reply handlers parse the list into duitangs, falling
 * back to a cached body on failure, and refreshView then appends duitangs to mInfos for a
 * load-more or replaces mInfos with it for a refresh. mInfos is shared by the fragment and
 * StaggeredAdapter, which builds each row from it. setUrl must be called before the view is
 * created, because onCreateView starts the first refresh.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.MitoDetailActivity;
import com.jalvonex.kuaiyou.bean.GameMitoListBean;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.dodola.waterfall.PLA_AdapterView;
import com.dodola.waterfall.ScaleImageView;
import com.dodola.waterfall.XListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaterfallFragment extends Fragment implements
		XListView.IXListViewListener {

	private String appid;
	private static final String TAG = "WaterfallFragment";
	private Activity activity;
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	private int pageSize = 10; // 每页数
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private XListView mAdapterView = null;
	private StaggeredAdapter mAdapter = null;
	private int currentPage = 0; // 请求的页码
	/**
	 * The page most recently parsed. refreshView copies it into mInfos, so it must hold the
	 * current reply's items when refreshView runs.
	 */
	private List<GameMitoListBean> duitangs = new ArrayList<GameMitoListBean>();
	/**
	 * List behind the adapter, created in StaggeredAdapter's constructor, so it is null until
	 * onCreate builds the adapter.
	 */
	private LinkedList<GameMitoListBean> mInfos;
	private View loading, reload;
	private ImageView nodataornonet;
	/**
	 * Format pattern for the request URL: with no appid it is filled with page and page size,
	 * otherwise with appid, page and page size, in that order.
	 */
	private String url;
	/**
	 * 1 for a refresh and 2 for a load-more; refreshView uses it to choose between replacing and
	 * appending.
	 */
	private int mType = 1;

	/**
	 * Options shared by every row: one background drawable for empty URI, loading and failure,
	 * caching in memory and on disk, no scaling and RGB_565 bitmaps.
	 */
	private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.picture_background)
			.showImageOnLoading(R.drawable.picture_background)
			.showImageOnFail(R.drawable.picture_background)
			.imageScaleType(ImageScaleType.NONE)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	public static WaterfallFragment newInstance() {
		return new WaterfallFragment();
	}

	public void setUrl(String picurl) {
		url = picurl;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// mAdapterView is still null here because onCreateView has not run yet; the adapter's
		// constructor uses neither argument and only creates mInfos.
		this.mAdapter = new StaggeredAdapter(activity, mAdapterView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.act_pull_to_refresh_sample,
				container, false);
		mAdapterView = (XListView) view.findViewById(R.id.list);
		mAdapterView.setPullLoadEnable(true);
		mAdapterView.setXListViewListener(this);
		loading = view.findViewById(R.id.loading);
		reload = view.findViewById(R.id.reload);
		// The retry panel's image is switched between a request-failed picture and a no-data
		// picture depending on why the panel is shown.
		nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the panel hides it, shows the spinner and starts over from page 0.
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				onRefresh();
			}
		});
		// The first page is requested as soon as the view exists, while the adapter is attached
		// later, in onResume.
		onRefresh();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * 设置Pararm
	 * 
	 * @param appid
	 */
	public void setAppid(final String appid) {
		this.appid = appid;
	}

	/**
	 * Requests one page of pictures; type 1 refreshes, type 2 loads more.
	 * 
	 * @param pageindex
	 */
	private void AddItemToContainer(final int pageindex, final int type) {
		// The response callbacks read mType when they run, not when the request starts, so a
		// reply that a later request has overtaken (its page is no longer currentPage) is dropped.
		mType = type;
		// Only the page this request's reply parses is applied, never an earlier one.
		duitangs = new ArrayList<GameMitoListBean>();
		// Pull-to-load is enabled again for each request, and parseData turns it off when a page
		// comes back empty or short.
		mAdapterView.setPullLoadEnable(true);
		final String picurl;
		// A null or empty appid selects the form of url that takes only page and page size.
		if (this.appid == null || "".equals(this.appid)
				|| this.appid == "") {
			picurl = String.format(url, pageindex, pageSize);
		} else {
			picurl = String.format(url, this.appid, pageindex, pageSize);
		}

		httpClient.get(activity, picurl,
				new MsgpackHttpResponseHandler(activity, picurl, true) {
					@Override
					public void onSuccess(JSONObject re) {
						// A reply for a page other than currentPage is ignored. For example, after
						// a refresh resets currentPage to 0, a late reply for page 2 does nothing.
						if (pageindex != currentPage) {
							return;
						}
						try {
							parseData(re);
						} catch (JsonSyntaxException ex) {
							LogUtil.e(TAG, ex.getMessage(), ex);
							Toast.makeText(activity, R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} finally {
							// Whether or not parsing succeeded, the spinner is hidden and
							// refreshView applies duitangs, which stays empty when parsing failed
							// before it was assigned.
							loading.setVisibility(View.GONE);
							refreshView();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						if (pageindex != currentPage) {
							return;
						}
						try {
							// On failure a cached body is used when one exists, and it is parsed
							// just like a live reply.
							String value = getCache();
							if ((null != value) && ("60" != value)
									&& (!"60".equals(value))) {
								JSONObject jsondata = new JSONObject(value);
								parseData(jsondata);
							} else {
								// Only a refresh shows the retry panel. A failed load-more
								// stops its footer through refreshView and asks the same page
								// next time.
								if (mType == 1) {
									nodataornonet
											.setImageResource(R.drawable.requestfail);
									reload.setVisibility(View.VISIBLE);
									loading.setVisibility(View.GONE);
								} else {
									currentPage--;
								}
							}
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} finally {
							// refreshView runs on every path, so the header or footer stops
							// spinning even after an error.
							refreshView();
						}

					}

					private void parseData(JSONObject jsonRes)
							throws JSONException {
						// Only code 200 fills duitangs. For any other code it stays empty, so
						// refreshView adds nothing.
						if (jsonRes.getInt("c") == 200) {
							try {
								String list = jsonRes.getJSONObject("v")
										.getString("list");
								Log.i(TAG, "list==" + list);
								if (list != null) {
									Type listType = new TypeToken<ArrayList<GameMitoListBean>>() {
									}.getType();
									Gson gson = new Gson();
									// Gson turns the list string into beans. A malformed string
									// throws JsonSyntaxException, which is caught below, and
									// duitangs stays empty.
									duitangs = gson.fromJson(list, listType);
									// An empty page on a load-more means there is nothing further,
									// so pulling is disabled. On a refresh it means there is no
									// data at all, so the panel is shown and made unclickable.
									if (duitangs.size() == 0) {
										if (mType == 2) {

											Toast.makeText(activity,
													R.string.no_more_label,
													Toast.LENGTH_SHORT).show();
											mAdapterView.setPullLoadEnable(false);

										} else {
											nodataornonet
													.setImageResource(R.drawable.req_net_no_data);
											reload.setClickable(false);
											reload.setVisibility(View.VISIBLE);
											loading.setVisibility(View.GONE);
										}
									} else {
										// A page shorter than pageSize is taken as the last one.
										// With pageSize 10, a reply of 7 items disables further
										// loading.
										if (duitangs.size() < pageSize) {
											mAdapterView.setPullLoadEnable(false);
										}
									}
								}
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						} else {
							// Any code other than 200 only shows a toast.
							Toast.makeText(activity, R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Applies the latest duitangs to the list. A load-more (mType 2) stops the footer and appends.
	 * A refresh clears mInfos first, so the list holds only page 0, then stops the header and
	 * stamps the refresh time.
	 */
	public void refreshView() {

		if (mType == 2) {
			mAdapterView.stopLoadMore();
			mAdapter.addItemLast(duitangs);
			mAdapter.notifyDataSetChanged();
		} else {
			mInfos.clear();
			mAdapter.addItemLast(duitangs);
			mAdapter.notifyDataSetChanged();
			mAdapterView.stopRefresh();
			mAdapterView.setRefreshTime(Utils.date2String2());
		}

	}

	/**
	 * Adapter over the fragment's mInfos. Every read and write goes through that shared list, so
	 * clearing it in refreshView also empties the adapter.
	 */
	public class StaggeredAdapter extends BaseAdapter {

		public StaggeredAdapter(Context context, XListView xListView) {
			mInfos = new LinkedList<GameMitoListBean>();

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GameMitoListBean item = mInfos.get(position);
			ViewHolder holder = null;
			// A recycled view with no ViewHolder tag is inflated again; otherwise its holder is
			// reused, so the lookups by id run once per view.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.xlistview_item, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView
						.findViewById(R.id.news_pic);

				holder.contentView = (TextView) convertView
						.findViewById(R.id.news_title);

				holder.reply_countTextView = (TextView) convertView
						.findViewById(R.id.comments_counts);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.contentView.setText(item.getTitle());
			holder.reply_countTextView.setText(item.getReply_count());
			// Each row's image loads asynchronously with defaultOptions.
			imageLoader.displayImage(item.getImageurl(), holder.imageView,
					defaultOptions);

			return convertView;
		}

		public void clear() {
			mInfos.clear();
		}

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void addItemLast(List<GameMitoListBean> datas) {
			mInfos.addAll(datas);
		}

		/**
		 * Each item is pushed to the front in turn, so the batch ends up reversed: [a, b] gives b,
		 * a ahead of the old items.
		 */
		public void addItemTop(List<GameMitoListBean> datas) {
			for (GameMitoListBean data : datas) {
				mInfos.addFirst(data);
			}
		}

		class ViewHolder {
			ScaleImageView imageView;
			TextView reply_countTextView;
			TextView contentView;
			TextView timeView;
		}

	}

	@Override
	public void onResume() {

		super.onResume();
		// The adapter and click listener are attached on each resume, after onCreateView has built
		// mAdapterView.
		mAdapterView.setAdapter(mAdapter);
		mAdapterView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(PLA_AdapterView<?> parent, View view,
					int position, long id) {
				FlurryAgent.logEvent(Constants.KUAIGAME_PHOTOS_ITEM_CLICK);
				// The click position is one ahead of the mInfos index, so position 1 maps to index
				// 0.
				GameMitoListBean dti = mInfos.get(position - 1);
				Intent intentm=new Intent();
				// The detail screen receives only the item's group id, under the extra "groupid".
				intentm.putExtra("groupid", dti.getGroupid());
				intentm.setClass(activity,
						MitoDetailActivity.class);
				activity.startActivity(intentm);
				

			}
		});
	}

	@Override
	public void onRefresh() {
		// Resetting currentPage before the request also makes any pending load-more reply stale,
		// because its page no longer matches.
		currentPage = 0;
		AddItemToContainer(currentPage, 1);

	}

	@Override
	public void onLoadMore() {
		// The page number advances before the request; a failure with no cache lowers it again.
		AddItemToContainer(++currentPage, 2);

	}

}
