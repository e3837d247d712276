/*
 * Shows a paged list of user comments for one app, headed by a row of five rating stars. The host
 * activity passes in a first page with setCommentList and a state with setnoDataOrnoNet, then
 * calls refreshView with the app id. After that, pulling down calls refresh for page 0 and pulling
 * up calls loadMore for the next page. Both requests parse the "v"."list" JSON with Gson and
 * append the rows to the shared comments list, which the inner adapter reads directly. Tapping a
 * star redraws the stars and sends that score to the server, and each row's reply button opens a
 * reply dialog for that comment.
 */
package com.jalvonex.kuaiyou.fragments;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.ShareDialogActivity;
import com.jalvonex.kuaiyou.bean.CommentInfo;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class CommentFragment extends Fragment {

	/**
	 * Captured in onCreate and used as the context for requests, toasts, the adapter and the reply
	 * intent.
	 */
	private Activity activity;

	private static final String TAG = "CommentFragment";
	private PullLoadListView mPullRefreshListView;
	private ListItemAdapter mAdapter;
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * Index of the last page requested. refresh resets it to 0 and loadMore pre-increments it, so
	 * successive pull-ups ask for pages 1, 2, 3 and so on.
	 */
	private int pageNum = 0;
	/**
	 * A page shorter than this is taken as the last one, so pull-up loading is turned off. For
	 * example, 3 rows is less than 5, which means no more pages.
	 */
	private int pageSize = 5;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private String appId;
	/**
	 * The adapter's only backing list. refresh and clean empty it, and addBookList appends to it.
	 */
	private ArrayList<CommentInfo> comments = new ArrayList<CommentInfo>();
	/**
	 * Whichever host activity was set here is asked to refresh when the no-data footer is tapped.
	 * Either one may be null.
	 */
	private HotGameDetailActivity hotgda;
	private HomeGameDetailActivity homegda;

	DisplayImageOptions options;
	/**
	 * Static, so one value is shared by every instance of this fragment. It holds the last load
	 * time that setRefreshTime displays.
	 */
	private static String timeview;
	/**
	 * Footer shown when there are no rows or a request failed. It is removed before reloads so it
	 * is not added on top of itself.
	 */
	private View noData;
	private ImageView nodataornonet;

	private View commentHeadView;
	private View commentView;

	private ImageView starScore1;
	private ImageView starScore2;
	private ImageView starScore3;
	private ImageView starScore4;
	private ImageView starScore5;

	/**
	 * A value of 1 selects the no-data image and 2 selects the request-failed image. Any other
	 * value leaves the footer image unchanged.
	 */
	private int noDataOrnoNet = 0;
	/**
	 * First page supplied by the host. refreshView treats null the same way as an empty list.
	 */
	private ArrayList<CommentInfo> commentLists = null;

	public static CommentFragment newInstance() {
		return new CommentFragment();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		// Avatars with an empty URL, or whose load fails, show the default head icon. RGB_565
		// stores 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.head_icon_comment)
				.showImageOnFail(R.drawable.head_icon_comment)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Created once in onCreate, so onCreateView attaches the same adapter and the same shared
		// rows each time it runs.
		mAdapter = new CommentFragment.ListItemAdapter(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout must contain a PullLoadListView with the id listview.
		commentView = inflater.inflate(R.layout.commentfootview, container,
				false);
		mPullRefreshListView = (PullLoadListView) commentView
				.findViewById(R.id.listview);
		// Pull-up loading starts enabled. Later it is turned off by short pages and by empty or
		// failed states.
		mPullRefreshListView.setPullLoadEnable(true);
		applyScrollListener();
		mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				loadMore();
			}
		});

		commentHeadView = inflater.inflate(R.layout.comment_head, null);
		noData = inflater.inflate(R.layout.nodata, null);
		nodataornonet = (ImageView) noData.findViewById(R.id.nodataornonet);
		// Tapping the footer removes it and asks whichever host activity is set to reload.
		noData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPullRefreshListView.removeFooterView(noData);
				if (hotgda != null) {
					hotgda.refresh();

				}
				if (homegda != null) {
					homegda.refresh();

				}
			}
		});

		starScore1 = (ImageView) commentHeadView.findViewById(R.id.star1);
		starScore2 = (ImageView) commentHeadView.findViewById(R.id.star2);
		starScore3 = (ImageView) commentHeadView.findViewById(R.id.star3);
		starScore4 = (ImageView) commentHeadView.findViewById(R.id.star4);
		starScore5 = (ImageView) commentHeadView.findViewById(R.id.star5);

		initHead();
		// The star row becomes the first list item, so it scrolls with the comments.
		mPullRefreshListView.addHeaderView(commentHeadView);

		mPullRefreshListView.setAdapter(mAdapter);

		// The initial time uses HH:mm, while refresh and loadMore use HH:mm:ss. For example, the
		// same moment shows as 14:05 here and as 14:05:33 there.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		timeview = sdf.format(c.getTime());

		return commentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Both true flags pause image loading while the list scrolls or flings, and loading resumes
	 * when scrolling stops.
	 */
	private void applyScrollListener() {
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
	}

	/**
	 * Stores appId, which refresh, loadMore and submitScore put in their URLs, so this must run
	 * before any of them. The host's page list and noDataOrnoNet must be set beforehand. For
	 * example, 3 rows are shown and pull-up is disabled, while null or 0 rows show the footer with
	 * the image chosen by noDataOrnoNet.
	 */
	public void refreshView(String appid) {
		appId = appid;
		mPullRefreshListView.removeFooterView(noData);

		if (commentLists != null) {
			if (commentLists.size() > 0) {

				mPullRefreshListView.removeFooterView(noData);

				// Clearing first makes repeated calls replace the rows instead of appending
				// duplicates. addBookList then notifies the list.
				mAdapter.clean();

				mAdapter.addBookList(commentLists);
				if (commentLists.size() < pageSize) {
					mPullRefreshListView.setPullLoadEnable(false);

				}
			} else {
				if (noDataOrnoNet == 1) {
					nodataornonet.setImageResource(R.drawable.req_net_no_data);
				} else if (noDataOrnoNet == 2) {
					nodataornonet.setImageResource(R.drawable.requestfail);
				}
				mPullRefreshListView.setPullLoadEnable(false);
				mPullRefreshListView.addFooterView(noData);
			}

		} else {
			if (noDataOrnoNet == 1) {
				nodataornonet.setImageResource(R.drawable.req_net_no_data);
			} else if (noDataOrnoNet == 2) {
				nodataornonet.setImageResource(R.drawable.requestfail);
			}
			mPullRefreshListView.setPullLoadEnable(false);
			mPullRefreshListView.addFooterView(noData);
		}
		mPullRefreshListView.setRefreshTime(timeview);

	}

	

	

	/**
	 * Reloads page 0 from scratch. The shared list is cleared, and the list told so, before the
	 * request, so the first page replaces the old rows instead of following them.
	 */
	public void refresh() {
		pageNum = 0;
		comments.clear();
		mAdapter.notifyDataSetChanged();
		mPullRefreshListView.removeFooterView(noData);
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		timeview = sdf.format(c.getTime());

		Log.i(TAG, "refresh");
		// Always requests pindex 0 with psize 5 for the app id stored by refreshView.
		String url = String
				.format("http://v1.android.appserver.example/appserver/getappcommentlist?appid=%s&pindex=%d&psize=%d",
						appId, pageNum, pageSize);

		httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity,
				url, false) {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);
					Toast.makeText(activity, R.string.get_data_failed,
							Toast.LENGTH_SHORT).show();

				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} finally {
					// In finally, so the pull-down spinner stops even when parsing throws.
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// A failed reload disables pull-up and shows the request-failed footer, leaving
				// the list empty because it was cleared before the request.
				mPullRefreshListView.setPullLoadEnable(false);
				nodataornonet.setImageResource(R.drawable.requestfail);
				mPullRefreshListView.addFooterView(noData);
				mPullRefreshListView.onRefreshComplete();
				LogUtil.e(TAG, e.getMessage(), e);

			}

			private void parseData(JSONObject response) throws JSONException {
				// Only a "c" of 200 counts as success. Any other code shows the no-data footer.
				if (response.getInt("c") == 200) {
					try {

						String comments = response.getJSONObject("v")
								.getString("list");
						Log.i(TAG, "list====" + comments);
						// An empty "list" string leaves the list empty and adds no footer.
						if (comments.length() > 0) {
							java.lang.reflect.Type listType = new TypeToken<ArrayList<CommentInfo>>() {
							}.getType();
							Gson gson = new Gson();
							// 将Json数组解析成相应的映射对象列表
							ArrayList<CommentInfo> commentList = gson.fromJson(
									comments, listType);
							if (commentList.size() > 0) {

								// Re-enabled here because an earlier empty or failed state may
								// have turned pull-up off.
								mPullRefreshListView.setPullLoadEnable(true);
								mAdapter.addBookList(commentList);
								if (commentList.size() < pageSize) {
									mPullRefreshListView.setPullLoadEnable(false);

								}
							} else {
								mPullRefreshListView.setPullLoadEnable(false);
								nodataornonet
										.setImageResource(R.drawable.req_net_no_data);
								mPullRefreshListView.addFooterView(noData);
							}
						}

					} catch (JsonSyntaxException e) {

						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					mPullRefreshListView.setPullLoadEnable(false);

					nodataornonet.setImageResource(R.drawable.req_net_no_data);
					mPullRefreshListView.addFooterView(noData);
				}
			}
		});

	}

	/**
	 * pageNum is pre-incremented inside the format call, so after refresh (page 0) the first
	 * pull-up requests page 1.
	 */
	private void loadMore() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		timeview = sdf.format(c.getTime());
		String url = String
				.format("http://v1.android.appserver.example/appserver/getappcommentlist?appid=%s&pindex=%d&psize=%d",
						appId, ++pageNum, pageSize);
		httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity,
				url, false) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);
					Toast.makeText(activity, R.string.no_more_label,
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} finally {
					// Stops the pull-up spinner in finally, so it ends whether parsing succeeds or
					// throws.
					mPullRefreshListView.stopLoadMore();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				try {

					// A failed request only toasts, and the rows already loaded stay in place.
					Toast.makeText(activity, R.string.no_more_label,
							Toast.LENGTH_SHORT).show();

				} catch (Exception e1) {
					LogUtil.e(TAG, e1.getMessage(), e1);

				} finally {
					mPullRefreshListView.stopLoadMore();
				}

			}

			private void parseData(JSONObject response) throws JSONException {
				if (response.getInt("c") == 200) {

					try {
						JSONObject info = response.getJSONObject("v");
						Log.i(TAG, "info===" + info);
						String comments = info.getString("list");
						if (comments != null) {
							java.lang.reflect.Type listType = new TypeToken<ArrayList<CommentInfo>>() {
							}.getType();
							Gson gson = new Gson();
							// 将Json数组解析成相应的映射对象列表
							ArrayList<CommentInfo> commentList = gson.fromJson(
									comments, listType);
							// Gson gives null for an empty string, which is a page with no comments.
							if (commentList == null) {
								commentList = new ArrayList<CommentInfo>();
							}
							if (commentList.size() > 0) {
								mAdapter.addBookList(commentList);

							}
							// A short page, including an empty one, ends paging with a "no more"
							// toast. A full page of 5 keeps pull-up on for the next page.
							if (commentList.size() < pageSize) {
								mPullRefreshListView.setPullLoadEnable(false);

								Toast.makeText(activity, R.string.no_more_label,
										Toast.LENGTH_SHORT).show();
							}

						}

					} catch (JsonSyntaxException e) {

						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// A non-200 code only toasts and leaves pull-up enabled, so the user can try
					// again.
					Toast.makeText(activity, R.string.no_more_label,
							Toast.LENGTH_SHORT).show();

				}
			}
		});
	}


	/**
	 * Star n's handler calls initStar(n) first, which blanks all five stars, and then fills stars
	 * 1 to n. Reversing the order would blank the fill. For example, tapping star 3 leaves stars 1
	 * to 3 scored and stars 4 and 5 empty.
	 */
	private void initHead() {

		starScore1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initStar(1);
				starScore1.setImageResource(R.drawable.scored);

			}
		});
		starScore2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initStar(2);

				starScore1.setImageResource(R.drawable.scored);
				starScore2.setImageResource(R.drawable.scored);

			}
		});
		starScore3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initStar(3);

				starScore1.setImageResource(R.drawable.scored);
				starScore2.setImageResource(R.drawable.scored);
				starScore3.setImageResource(R.drawable.scored);

			}
		});
		starScore4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initStar(4);

				starScore1.setImageResource(R.drawable.scored);
				starScore2.setImageResource(R.drawable.scored);
				starScore3.setImageResource(R.drawable.scored);
				starScore4.setImageResource(R.drawable.scored);

			}
		});
		starScore5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initStar(5);

				starScore1.setImageResource(R.drawable.scored);
				starScore2.setImageResource(R.drawable.scored);
				starScore3.setImageResource(R.drawable.scored);
				starScore4.setImageResource(R.drawable.scored);
				starScore5.setImageResource(R.drawable.scored);

			}
		});

	}

	/**
	 * Blanks every star and then starts the async score request. The caller repaints the chosen
	 * stars right after this returns.
	 */
	private void initStar(int score) {

		starScore1.setImageResource(R.drawable.score);
		starScore2.setImageResource(R.drawable.score);
		starScore3.setImageResource(R.drawable.score);
		starScore4.setImageResource(R.drawable.score);
		starScore5.setImageResource(R.drawable.score);

		submitScore(score);

	}

	public void setHotGameDetailActivity(HotGameDetailActivity hotc) {
		hotgda = hotc;

	}

	public void setHomeGameDetailActivity(HomeGameDetailActivity homec) {
		homegda = homec;

	}

	/**
	 * Read only by refreshView, so it must be set before that call to pick the footer image.
	 */
	public void setnoDataOrnoNet(int type) {
		noDataOrnoNet = type;
	}

	/**
	 * Stores the reference as given. refreshView reads it later.
	 */
	public void setCommentList(ArrayList<CommentInfo> commentlist) {
		commentLists = commentlist;
	}

	/**
	 * Holds no list of its own. Every count and row comes from the fragment's comments field.
	 */
	class ListItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListItemAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * Notifies the list only when the combined list is non-empty. Adding an empty page to an
		 * empty list triggers no redraw.
		 */
		public void addBookList(ArrayList<CommentInfo> commentlist) {

			comments.addAll(commentlist);
			if (comments.size() > 0) {
				notifyDataSetChanged();
			}

		}

		/**
		 * Does not notify the list. refreshView follows it at once with addBookList, which does.
		 */
		public void clean() {
			comments.clear();

		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id, so ids change whenever rows shift.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// A recycled view without a holder tag is treated like a missing one and inflated
			// afresh.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.comment_list_item,
						null);
				viewHolder.replycontentlayout = (RelativeLayout) convertView
						.findViewById(R.id.replycontentlayout);
				viewHolder.commentpic = (ImageView) convertView
						.findViewById(R.id.commentpic);
				viewHolder.commentname = (TextView) convertView
						.findViewById(R.id.commentname);
				viewHolder.commentdate = (TextView) convertView
						.findViewById(R.id.commentdate);
				viewHolder.commentcontent = (TextView) convertView
						.findViewById(R.id.comcontent);

				viewHolder.replyname = (TextView) convertView
						.findViewById(R.id.replyrname);
				viewHolder.replycontent = (TextView) convertView
						.findViewById(R.id.replycontent);
				viewHolder.replybtn = (Button) convertView
						.findViewById(R.id.replybtn);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final CommentInfo model = comments.get(position);

			imageLoader.displayImage(model.uimage, viewHolder.commentpic,
					options);
			final String unickname = model.uname;
			final String replyid = model.cid;
			viewHolder.commentname.setText(unickname);
			viewHolder.commentdate.setText(model.date);
			viewHolder.commentcontent.setText(model.content);

			// The listener is set again on every bind, so a recycled row replies to the comment it
			// now shows. The name and id are captured as finals for the click.
			viewHolder.replybtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag is set before the dialog opens. Because the result is requested
					// through the host activity with request code 1, it goes to that activity's
					// onActivityResult.
					Constants.replyflag = true;
					Intent intent = new Intent(activity,
							ShareDialogActivity.class);
					intent.putExtra("replyname", unickname);
					intent.putExtra("replyid", replyid);
					intent.putExtra("appid", appId);
					getActivity().startActivityForResult(intent, 1);
				}
			});

			// The reply block is hidden explicitly when there is no reply, because a recycled row
			// may still be visible from an earlier comment.
			if (model.reply != null) {
				viewHolder.replycontentlayout.setVisibility(View.VISIBLE);
				viewHolder.replyname.setText(model.reply.uname);
				viewHolder.replycontent.setText(model.reply.content);
			} else {

				viewHolder.replycontentlayout.setVisibility(View.GONE);

			}

			return convertView;
		}

		class ViewHolder {
			RelativeLayout replycontentlayout;
			TextView replyname;
			TextView replycontent;
			ImageView commentpic;
			TextView commentname;
			TextView commentdate;
			TextView commentcontent;
			Button replybtn;

		}
	}
	
	
	/**
	 * Sends the app id, Constants.firstUser's uid and aid, and the 1 to 5 score.
	 * Constants.firstUser must be set before any star is tapped.
	 */
	private  void submitScore(int score){
		String url = String.format("http://v1.android.appserver.example/appserver/sendscore?appid=%s&uid=%s&aid=%s&score=%d",appId,Constants.firstUser.uid,Constants.firstUser.aid,score);
				httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity,
				url, true) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);

					Toast.makeText(activity, R.string.submitfail,
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} finally {
					mPullRefreshListView.stopLoadMore();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				try {
					Log.i(TAG, e.getMessage());
					// On failure, a cached response other than null or "60" is parsed as if it had
					// arrived. Otherwise a submit-failed toast is shown.
					String s = getCache();
					if (s!=null&&!"60".equals(s)&&s!="60") {

						JSONObject response = new JSONObject(s);

						parseData(response);

					} else {
						Toast.makeText(activity, R.string.submitfail,
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e1) {
					LogUtil.e(TAG, e1.getMessage(), e1);

				} finally {
					mPullRefreshListView.stopLoadMore();
				}

			}

			private void parseData(JSONObject response) throws JSONException {
				// A "c" of 200 shows the success toast, and any other code shows the failure
				// toast. The star images stay as drawn in both cases.
				if (response.getInt("c") == 200) {

					Toast.makeText(activity, R.string.submitsucces,
							Toast.LENGTH_SHORT).show();


				} else {
					Toast.makeText(activity, R.string.submitfail,
							Toast.LENGTH_SHORT).show();

				}
			}
		});
	 
	}
    
}
