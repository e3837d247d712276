/*
 * Shows a pull-to-refresh, page-by-page list of articles for one app, where a tap opens the
 * article's detail screen. The host first calls initParameter before the view is built. It may
 * then hand over a first page with setData and setnoDataOrnoNet, and calls refreshView, which
 * appends that page. Pulling down runs refresh, which empties the shared mModels list and fetches
 * page index 0, while pulling up runs loadMore, which asks for the next index. Both requests
 * append the parsed rows to mModels through the adapter, and the reload view hands retries back to
 * whichever host activity was set.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.bean.ResourceBean;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**** 应用详情页 —— 资讯列表页面 */
@SuppressLint("SimpleDateFormat")
public class InforMoreFragment extends Fragment {
	
	private static final String TAG = "InforMoreFragment";
	private AsyncHttpClient httpClient = new AsyncHttpClient();
	private Activity activity;
	private PullLoadListView mPullRefreshListView;
	/**
	 * listView is the inflated root that onCreateView returns, not the list itself; loading and
	 * reload are overlay views inside it.
	 */
	private View listView,loading,reload;
	private ListItemAdapter mAdapter;
	private String appId;
	private String apptype;
	private String totalcount;
	/**
	 * Host activities whose refresh the reload view calls; either may stay null.
	 */
	private HotGameDetailActivity hotgda;
	private HomeGameDetailActivity homegda;
	private ImageView nodataornonet;
	/**
	 * Page index sent as pindex. It starts at 1, can be set by initParameter, is set to 0 by
	 * refresh and is raised by one before each load-more request.
	 */
	private  int pageNum = 1;
	/**
	 * Sent as psize and also used as the full-page size, so any page with fewer rows, say 7 of 10,
	 * turns load-more off.
	 */
	private int pageSize = 10;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * First page handed over by setData and appended by refreshView; the adapter does not read it
	 * directly.
	 */
	private ArrayList<ResourceBean> resourceLists = new ArrayList<ResourceBean>();
	public static InforMoreFragment newInstance() {
		return new InforMoreFragment();
	}

	/**
	 * Static, so all instances share it. It holds the HH:mm:ss time of the latest onCreateView,
	 * and refreshView shows it as the refresh time.
	 */
	private static String timeview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, and a missing URL or
		// a failed load shows a fixed drawable.
		options = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.list_item_norefresh)
			.showImageOnFail(R.drawable.news_item_fail)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		// Built here, before any view exists, so refreshView and the request callbacks can append
		// to it; it reads mModels directly.
		mAdapter = new ListItemAdapter(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		listView = inflater.inflate(R.layout.fragment_infomore_list, container,
				false);
		//加载中布局
		loading = listView.findViewById(R.id.loading);
		//加载失败界面
		reload = listView.findViewById(R.id.reload);
		// Retry swaps the error view for the spinner and asks each host activity that was set to
		// refresh.
		reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				if(hotgda!=null){
					hotgda.refresh();
				}
				if(homegda!=null){
					homegda.refresh();
				}
			}
		});
		nodataornonet = (ImageView)reload.findViewById(R.id.nodataornonet);
		mPullRefreshListView = (PullLoadListView) listView.findViewById(R.id.listview);
		// Only the exact value 70 changes the layout: the list then gets new wrap-content params
		// with a 70-pixel bottom margin in place of the XML ones. marginBottom is read here, so
		// initParameter must run before the view is created.
		if(marginBottom == 70){
			 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			 params.bottomMargin = marginBottom;
			 mPullRefreshListView.setLayoutParams(params);
		}

		mPullRefreshListView.setPullLoadEnable(true);
		applyScrollListener();
		// Pull-down maps to refresh and pull-up maps to loadMore.
		mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener(){

			@Override
			public void onRefresh() {
				Log.i(TAG, "onRefresh");
				refresh();
			}

			@Override
			public void onLoadMore() {
				Log.i(TAG, "onLoadMore");
				loadMore();
			}
			
		});

		mPullRefreshListView.setAdapter(mAdapter);
		// The click position is one more than the model index, so position-1 is used: a tap at
		// position 3 opens mModels entry 2, whose articleid is passed as an extra.
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //这里的view代表被点击的item 
                if (mModels.get(position-1) != null) {
                	Intent intent = new Intent();  
					intent.putExtra("articleid",mModels.get(position-1).articleid);
					intent.setClass(activity,
							InforDetailActivity.class);
					activity.startActivity(intent);
				}
            }

		});
		// Taken once per view creation and not updated by later refreshes, so the shown refresh
		// time stays at when the view was built.
		Calendar c = Calendar.getInstance();  

	    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");  
	   //获取当前时间  
	   timeview = sdf.format(c.getTime());
		return listView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	class ListItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Appends without removing existing rows, then redraws, so passing the same list twice
		 * shows its rows twice.
		 */
		public void addBookList(ArrayList<ResourceBean> booklist) {
			mModels.addAll(booklist);
			notifyDataSetChanged();
		}

		/**
		 * Clears without notifying, so the list keeps showing the old rows until the next
		 * notifyDataSetChanged.
		 */
		public void clean() {
			mModels.clear();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;
			// A recycled row is reused only if it carries a holder tag. Otherwise a new row is
			// inflated and its three views are looked up once.
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gamenews_list_item, null);
				viewHolder.iv = (RecyclingImageView) convertView
						.findViewById(R.id.sItemIcon);
				viewHolder.sItemTitle=(TextView) convertView
						.findViewById(R.id.sItemTitle);
				viewHolder.desc=(TextView) convertView
						.findViewById(R.id.desc);
				convertView.setTag(viewHolder);
			}

			ResourceBean model = mModels.get(position);
			viewHolder.sItemTitle.setText(model.title);
			viewHolder.desc.setText(model.summary);
			Log.i(TAG, "imageurl==="+model.imgurl);
			// The loader fills the recycled view asynchronously, and options supply the fallback
			// images.
			imageLoader.displayImage(model.imgurl, viewHolder.iv,options);
			return convertView;
		}

		class ViewHolder {
			TextView sItemTitle;
			TextView desc;
			RecyclingImageView iv;
		}

	}

	private void applyScrollListener() {
		// Both flags pause image loading while the list scrolls and while it flings, and loading
		// resumes when it stops.
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true, true));
	}
	
	/**
	 * pagenum only matters until refresh runs, because refresh resets pageNum to 0. The title
	 * argument is not stored.
	 */
	public void initParameter(String appid,String title,String type,int pagenum,int bottomMargin){
		appId = appid;
		apptype = type;
		pageNum = pagenum;
		marginBottom = bottomMargin;
	}
	
	/**
	 * Only the reference is kept; nothing is shown until refreshView runs.
	 */
	public void setData(ArrayList<ResourceBean> reslists){
		this.resourceLists = reslists;
	}
	
	public void setHotGameDetailActivity(HotGameDetailActivity hotc){
		hotgda = hotc;
	}
	
	public void setHomeGameDetailActivity(HomeGameDetailActivity homec){
		homegda = homec;
	}
	
	/**
	 * 0 leaves the reload image unchanged, 1 picks the no-data image and 2 the failure image; only
	 * refreshView reads it.
	 */
	private int noDataOrnoNet = 0;
	
	/* 
	 * 
	 * type == 1   访问网络过程中无数据
	 * type == 2   访问网络过程中出错
	 */
	public void setnoDataOrnoNet(int type){
		noDataOrnoNet = type;
	}
	
	private int marginBottom = 0;
	
	/**
	 * Needs onCreateView first, since it touches the views. With rows, it appends them and hides
	 * both overlays, and a first page of 7 rows disables load-more. With no rows, it picks the
	 * reload image from noDataOrnoNet and shows the reload view.
	 */
	public void refreshView(){
		// Reset first, because a previous no-data state leaves the reload view unclickable.
		reload.setClickable(true);
		if(resourceLists.size()>0){
			reload.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			mAdapter.addBookList(resourceLists);
			mPullRefreshListView.setRefreshTime(timeview);
			if(resourceLists.size()<pageSize){
				mPullRefreshListView.setPullLoadEnable(false);
			}
		}else{
			if(noDataOrnoNet==1){
				nodataornonet.setImageResource(R.drawable.req_net_no_data);
				reload.setClickable(false);
			}else if(noDataOrnoNet==2){
				nodataornonet.setImageResource(R.drawable.requestfail);
			}
			reload.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
	}
	
	private void refresh() {
		// Cleared before the request, and the list told so, so a refreshed first page replaces the
		// rows instead of being appended to them.
		mModels.clear();
		mAdapter.notifyDataSetChanged();
		// Index 0 is requested whatever initParameter set, so the next loadMore asks for index 1.
		pageNum=0;
		final String url = String.format("http://v1.android.gamesite.example/api/getapparticlelist?appid=%s&type=%s&pindex=%d&psize=%d",
				appId,apptype,pageNum,pageSize);
		httpClient.get(activity,url, new MsgpackHttpResponseHandler(activity, url,false) {	
			@Override
			public void onSuccess(JSONObject response) {
				// parseData catches Gson errors and errors inside v itself, so only a failure to
				// read the c field reaches these outer handlers.
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);
					Toast.makeText(activity, R.string.get_data_failed,
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} finally {
					// Runs on every success path, so the pull-down header and the spinner stop
					// even when the body can't be parsed.
					mPullRefreshListView.onRefreshComplete();
					loading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// refresh has already emptied the list, so the reload view with the failure image
				// is left as the only content.
				nodataornonet.setImageResource(R.drawable.requestfail);
				reload.setVisibility(View.VISIBLE);
				mPullRefreshListView.onRefreshComplete();
				loading.setVisibility(View.GONE);
				LogUtil.e(TAG, e.getMessage(), e);
			}

			private void parseData(JSONObject response) throws JSONException {
				// Only code 200 is parsed. Any other code shows the failure toast.
				if (response.getInt("c") == 200) {
					try{
						JSONObject info = response.getJSONObject("v");
						Log.i(TAG, "info=="+info.toString());
						totalcount = info.getString("totalcount");
						String reslist = info.getString("list");
							if(reslist !=null){
								 // The list arrives as a JSON string, and Gson turns it into
								 // beans. The TypeToken keeps the element type that erasure would
								 // otherwise drop.
								 Type listType = new TypeToken<ArrayList<ResourceBean>>() {}.getType();
								 Gson gson = new Gson();
								 ArrayList<ResourceBean> reslists = gson.fromJson(reslist, listType);
								 if(reslists.size()>0){
									// Re-enabled because an earlier short page may have turned it
									// off. A full page of 10 leaves it on, and a page of 4 turns
									// it off again.
									mPullRefreshListView.setPullLoadEnable(true);
									mAdapter.addBookList(reslists);
									loading.setVisibility(View.GONE);
									 if(reslists.size()<pageSize){
										 mPullRefreshListView.setPullLoadEnable(false);
									 }
								 }else{
									 // An empty page with no rows shown means there are no
									 // articles, so the reload view shows the no-data image and
									 // can't be tapped.
									 if(mModels.size()>0){
										Toast.makeText(activity, R.string.get_data_failed,
											Toast.LENGTH_SHORT).show(); 
									 }else{
										 nodataornonet.setImageResource(R.drawable.req_net_no_data);
										 reload.setClickable(false);
										 reload.setVisibility(View.VISIBLE);
										 loading.setVisibility(View.GONE);
									 }
								 }
							}
					}catch(JsonSyntaxException je){
						je.printStackTrace();
					}catch(JSONException jsone){
						jsone.printStackTrace();
					}					
				} else {
					Toast.makeText(activity, R.string.get_data_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void loadMore() {
		// Raised before the request: after refresh sets 0, the first pull-up asks for index 1 and
		// the next one for index 2.
		pageNum++;
		final String url = String.format("http://v1.android.gamesite.example/api/getapparticlelist?appid=%s&type=%s&pindex=%d&psize=%d",
				appId,apptype,pageNum,pageSize);

		httpClient.get(activity,url, new MsgpackHttpResponseHandler(activity, url,false) {	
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
					// Stops the footer spinner on every success path.
					mPullRefreshListView.stopLoadMore();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// The failed page is asked again by the next load-more.
				pageNum--;
				// If rows are already shown, only a toast appears; if there are none, the reload
				// view replaces the spinner.
				try{					
					if(mModels.size()>0){
						Toast.makeText(activity, R.string.no_more_label, Toast.LENGTH_SHORT).show();
					}else{
						reload.setVisibility(View.VISIBLE);
						loading.setVisibility(View.GONE);
					}
				}catch(Exception et){
					LogUtil.e(TAG, et.getMessage(), et);
				}finally{
					mPullRefreshListView.stopLoadMore();
					loading.setVisibility(View.GONE);
				}
			}

			private void parseData(JSONObject response) throws JSONException {
				if (response.getInt("c") == 200) {
					try{
						JSONObject info = response.getJSONObject("v");
						Log.i(TAG, "info=="+info.toString());
						totalcount = info.getString("totalcount");
						String reslist = info.getString("list");
							if(reslist !=null){
								 Type listType = new TypeToken<ArrayList<ResourceBean>>() {}.getType();
								 Gson gson = new Gson();
								 ArrayList<ResourceBean> reslists = gson.fromJson(reslist, listType);
								 // Unlike refresh, this never re-enables load-more, so a short
								 // page turns it off until a refresh returns rows.
								 if(reslists.size()>0){
									mAdapter.addBookList(reslists);
									loading.setVisibility(View.GONE);
									 if(reslists.size()<pageSize){
										 mPullRefreshListView.setPullLoadEnable(false);
									 }
								 }else{
									 // An empty page leaves pageNum advanced, so the next pull-up
									 // asks for the index after it.
									 if(mModels.size()>0){
										Toast.makeText(activity, R.string.no_more_label,
											Toast.LENGTH_SHORT).show(); 
									 }else{
										 reload.setVisibility(View.VISIBLE);
										 loading.setVisibility(View.GONE);
									 }
								 }
							}
					}catch(JsonSyntaxException je){
						je.printStackTrace();
					}catch(JSONException jsone){
						jsone.printStackTrace();
					}					
				} else {
					Toast.makeText(activity, R.string.get_data_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		});		
	}
	
	/**
	 * Rows the adapter shows. addBookList is the only thing that adds to it, and refresh and the
	 * adapter's clean empty it.
	 */
	private ArrayList<ResourceBean> mModels = new ArrayList<ResourceBean>();
}
