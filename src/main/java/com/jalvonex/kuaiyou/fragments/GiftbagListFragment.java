/*
 * Shows a list of exchangeable gift packs and the user's coin balance, and lets the user spend
 * coins on a pack. onCreateView builds the list and calls refresh, which fetches one page of up to
 * 100 packs and hands it to the inner adapter. onResume calls getcoin, which fetches the user's
 * record and writes its coin value into the balance text. Each row's exchange button asks for
 * confirmation, sends an exchange request, and on success reopens ActivityGiftBag. Every request
 * reads uid and aid from Constants.firstUser, so that object must be set before this fragment is
 * shown.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivityGiftBag;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.app.AppManager;
import com.jalvonex.kuaiyou.bean.FirstUser;
import com.jalvonex.kuaiyou.bean.GiftBagList;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both requests' callbacks write to views set in onCreateView, so the views must be inflated
 * before any response arrives.
 */
public class GiftbagListFragment extends Fragment{
    private final String TAG="GiftbagListFragment";
    private Activity activity;

    private View loading;
    private View reload;
    private PullLoadListView mPullRefreshListView;
    private GiftBagAppsListAdapter mAdapter;
    private DatabaseOperator dutil;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Holds the last parsed list; refresh replaces the reference and passes the same list to the
     * adapter.
     */
    private List<GiftBagList> gbl = new ArrayList<GiftBagList>();
    private AppContext application;
    /**
     * Filters the server list by app; when null at refresh time it becomes "0".
     */
    private String appid;
    /**
     * Shows the coin balance; it is filled by getcoin, not by refresh.
     */
    private TextView ypcounttv;

    /**
     * Takes no arguments; call setAppid on the result to filter the list.
     */
    public static GiftbagListFragment newInstance() {
        return new GiftbagListFragment();
    }

    /**
     * activity and application are cached here so later callbacks can use them without calling
     * getActivity again.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
        this.application = (AppContext) activity.getApplicationContext();
        dutil = DatabaseOperator.getInstance(activity);
	}

	/**
	 * Builds the views and starts the first load, so the list fills without a pull gesture.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.fragment_giftbaglist, container, false);
        
    	loading = mainView.findViewById(R.id.loading);
		reload = mainView.findViewById(R.id.reload);
		// Reload only appears after a failed or unparseable load; tapping it hides itself, shows
		// the spinner and retries.
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				refresh();
			}
		});
		mPullRefreshListView = (PullLoadListView) mainView.findViewById(R.id.listview);
		// Only pull-to-refresh is used, because refresh already asks for the single page it needs.
		mPullRefreshListView.setPullLoadEnable(false);
		applyScrollListener();
		// Pulling down repeats the full request; onLoadMore does nothing because loading more is
		// turned off above.
		mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
            @Override
            public void onLoadMore() {
            }
        });
        // The adapter must exist before refresh runs, because refresh's success path calls
        // mAdapter.setdata.
        mAdapter = new GiftBagAppsListAdapter(activity);
		mPullRefreshListView.setAdapter(mAdapter);
        ypcounttv = (TextView)mainView.findViewById(R.id.yp_counts);
		// This first call leaves the loading view visible until the response handler hides it in
		// its finally block or in onFailure.
		refresh();
		return mainView;
	}
	//滑动加载图片
    private void applyScrollListener() {
    	// The two true flags make the image loader pause while the list scrolls and while it
    	// flings, so icons load once scrolling stops.
    	mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),true, true));
    }
    /**
     * Takes effect on the next refresh; calling it after the first load does not reload the list
     * by itself.
     */
    public void setAppid(String appid){
        this.appid = appid;
    }
    /**
     * Runs on every return to the fragment, so the balance updates after an exchange made
     * elsewhere.
     */
    @Override
	public void onResume() {
		super.onResume();
        getcoin();
	}
    /**
     * Failures and parse errors are only logged, so the balance text keeps its last value.
     */
    private void getcoin() {
        String url = String.format("http://v1.android.kuaigame.com/kuaigame/getuserinfo?uid=%s&aid=%s", Constants.firstUser.uid, Constants.firstUser.aid);
        httpClient.get(getActivity(), url, new MsgpackHttpResponseHandler(activity, url, true) {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    parseData(response);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }

            // Only a response with "c" equal to 200 changes the view; Gson maps the "v" object
            // onto FirstUser and its coin field becomes the balance text.
            private void parseData(JSONObject response) throws JSONException {
                if (response.getInt("c") == 200) {
                    JSONObject info =  response.getJSONObject("v");
                    if(info.toString() != null){
                        Gson gson = new Gson();
                        FirstUser firstUser = gson.fromJson(info.toString(), FirstUser.class);
                        ypcounttv.setText(firstUser.coin);
                    }

                }
            }
        });
    }

    /**
     * Sends one request for page 0 with 100 items and enabled set to 1, then swaps the whole
     * adapter list; packs beyond the first 100 are never asked for.
     */
    private void refresh() {
        // A null appid is stored back as "0", so later calls send "0" too until setAppid changes
        // it.
        if(appid == null) appid = "0";
        String url = String.format("http://v1.android.kuaigame.com/kuaigame/exchangelist?pindex=%s&psize=%s&enabled=%s&uid=%s&aid=%s" +
                "&appid=%s", 0, 100, 1, Constants.firstUser.uid, Constants.firstUser.aid, appid);
        httpClient.get(url, new MsgpackHttpResponseHandler(activity, url, false) {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    parseData(response);
                } catch (JSONException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                    reload.setVisibility(View.VISIBLE);
                } finally {
                    // Runs for both a parsed and an unparsed response, so the pull header and
                    // spinner always close on success.
                    mPullRefreshListView.onRefreshComplete();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                reload.setVisibility(View.VISIBLE);
                mPullRefreshListView.onRefreshComplete();
                loading.setVisibility(View.GONE);
                LogUtil.e(TAG, e.getMessage(), e);
            }

            // A "c" other than 200 leaves the old list on screen and shows no reload view. A
            // missing "v" or "list" key throws JSONException, which onSuccess turns into the
            // reload view.
            private void parseData(JSONObject response) throws JSONException {
                if (response.getInt("c") == 200) {
                    JSONObject value =  response.getJSONObject("v");
                    LogUtil.e(TAG,value.toString());
                    String giftbagappList = value.getString("list");
                    // The anonymous TypeToken subclass keeps the generic type
                    // ArrayList<GiftBagList>, so Gson builds GiftBagList objects instead of
                    // generic maps.
                    Type listType = new TypeToken<ArrayList<GiftBagList>>(){}.getType();
                    Gson gson = new Gson();
                    gbl = gson.fromJson(giftbagappList,listType);
                    mAdapter.setdata(gbl);
                }
            }
        });
    }

    /**
     * Binds each GiftBagList to a row and runs the exchange flow from that row's button.
     */
    class GiftBagAppsListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;

        /*for imageloader*/
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * The same placeholder drawable is shown while loading, for empty URLs and on failure;
         * icons are cached in memory and on disk and drawn with rounded corners of radius 20.
         */
        private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.kuaiyou)
                .showImageOnLoading(R.drawable.kuaiyou)
                .showImageOnFail(R.drawable.kuaiyou)
                .considerExifParams(true)
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(20)).build();
        /**
         * Keeps one inflated row per position. getView looks up this map instead of convertView,
         * so each position reuses only the row it built before.
         */
        private Map<Integer, View> viewMap = new HashMap<Integer, View>();
        /**
         * Starts empty so getCount returns 0 before the first response.
         */
        private List<GiftBagList> gblists = new ArrayList<GiftBagList>();
        private AsyncHttpClient httpClient = new AsyncHttpClient();
        public GiftBagAppsListAdapter(Context context){
            mInflater = LayoutInflater.from(context);
            mContext = context;
            // Sets the outer fragment's application field from the adapter's context, replacing
            // the value set in onCreate.
            GiftbagListFragment.this.application = (AppContext) mContext.getApplicationContext();
        }
        /**
         * Stores the given list by reference and redraws; later changes to that list show up on
         * the next redraw.
         */
        public void setdata(List<GiftBagList> gbl){
            gblists = gbl;
            notifyDataSetChanged();
        }
		@Override
		public int getCount() {
			return gblists.size();
		}
        /**
         * Empties the list but does not call notifyDataSetChanged, so the caller must redraw.
         */
        public void clean(){
        	gblists.clear();
        }
		@Override
		public Object getItem(int position) {
			return gblists.get(position);
		}
        class ViewHolder{
			RelativeLayout itembg;
			RecyclingImageView iv,tag;
			TextView sItemTitle;
			TextView total_number;
			TextView dh_count;
			Button dhbtn;
			TextView bag_stamp;
        }
		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they change whenever the list is replaced.
			return position;
		}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            //按位置复用已缓存的视图
            View itemView = viewMap.get(position);
            // A cached row without a ViewHolder tag is treated as missing and inflated again.
            if (itemView == null||itemView.getTag() == null) {
            	viewHolder = new ViewHolder();
                itemView = mInflater.inflate(R.layout.giftbag_list_item, null);
                viewHolder.itembg = (RelativeLayout) itemView.findViewById(R.id.itembg);
                viewHolder.iv = (RecyclingImageView)itemView.findViewById(R.id.sItemIcon);
                
                viewHolder.sItemTitle = (TextView)itemView.findViewById(R.id.sItemTitle);
                viewHolder.total_number = (TextView)itemView.findViewById(R.id.total_number);
                viewHolder.dh_count = (TextView)itemView.findViewById(R.id.dh_count);
                viewHolder.dhbtn = (Button)itemView.findViewById(R.id.dhbtn);
                viewHolder.bag_stamp = (TextView)itemView.findViewById(R.id.bag_stamp);

                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)itemView.getTag();
            }
            //数据适配
            final GiftBagList gbl =  gblists.get(position);
            viewMap.put(position, itemView);

            // The loader cancels earlier work on the same ImageView, so a reused row does not show
            // the previous item's icon.
            imageLoader.displayImage(gbl.getIconurl(), viewHolder.iv,defaultOptions);

            viewHolder.sItemTitle.setText(gbl.getGiftname());
            viewHolder.total_number.setText(gbl.getGiftinfo());
            // The format gets the claimed count and then the remaining count; with amount 100 and
            // retaincount 30 it receives 70 and 30.
            viewHolder.dh_count.setText(getString(R.string.giftbagcount, (gbl.getAmount()-gbl.getRetaincount()), gbl.getRetaincount()));
            
            // A row click opens the game detail screen with this pack's appid and logs an
            // analytics event; rows whose item has no appid get no click listener here.
            if (gbl.getAppid()!=null) {
            	viewHolder.itembg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (gbl.getAppid()!=null) {
                            FlurryAgent.logEvent(Constants.KUAIGAME_GIFTBAGLIST_ITEM_ONCLICK);
                            Intent intent = new Intent();
	                        intent.putExtra("appid", gbl.getAppid());
	                        intent.setClass(mContext, HomeGameDetailActivity.class);
	                        mContext.startActivity(intent);
						}else {
							Toast.makeText(mContext, "该礼包没有关联应用", Toast.LENGTH_LONG).show();
						}
					}
				});
            }
            // Zero or negative stock shows the sold-out style and text and hides the price stamp.
            if(gbl.getRetaincount()<=0){
                viewHolder.dhbtn.setBackgroundResource(R.drawable.bag_exchange_button_02);
                viewHolder.dhbtn.setText("已抢光");
                // The listener is cleared because a row cached for this position may still hold
                // the exchange listener from an earlier bind.
                viewHolder.dhbtn.setOnClickListener(null);
                viewHolder.bag_stamp.setVisibility(View.GONE);
            }else{
                viewHolder.dhbtn.setBackgroundResource(R.drawable.bag_exchange_button_01);
                viewHolder.dhbtn.setText("兑换");
                // An item with stock gets a confirmation dialog instead of sending the exchange at
                // once.
                viewHolder.dhbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
                        // The dialog is shown before its content view is set, because AlertDialog
                        // builds its own layout when first shown and would replace a view set
                        // earlier.
                        dlg.show();
                        Window window = dlg.getWindow();
                        window.setContentView(R.layout.exit_dialog);
                        TextView ted =  (TextView)window.findViewById(R.id.message_content);
                        ted.setText("(*^__^*)\n亲~你确定要兑换吗");
                        Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
                        btn_ok.setText("兑换");
                        btn_ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.dismiss();
                                // Sends the uid and aid from Constants.firstUser with this item's
                                // exchangeid; the item is captured as final, so the request uses
                                // the pack from the bind that created this listener.
                                String url = String.format("http://v1.android.kuaigame.com/kuaigame/userexchange?uid=%s&aid=%s&exchangeid=%s",
                                        Constants.firstUser.uid,Constants.firstUser.aid,gbl.getExchangeid());
                                // Network failures go to the handler's own onFailure, and JSON
                                // errors only print a stack trace, so the user sees no message in
                                // those cases.
                                httpClient.get(mContext, url, new MsgpackHttpResponseHandler(mContext, url, false) {
                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        try {
                                            parseData(response);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        super.onFailure(error);
                                    }
                                    // Only a response with "c" equal to 200 is read; "resultid"
                                    // picks the toast, with 1, 0 and 3 each having their own
                                    // message and any other value a generic failure. The duration
                                    // 1 equals Toast.LENGTH_LONG.
                                    private void parseData(JSONObject response) throws JSONException {
                                        if (response.getInt("c") == 200) {
                                            JSONObject info =  response.getJSONObject("v");
                                            if (info.toString() != null) {
                                                int resultid =info.getInt("resultid");
                                                // On success, any open ActivityGiftBag is finished
                                                // and a new one is started with type 1 and the
                                                // fragment's current appid, so the pack screen
                                                // reopens fresh.
                                                if(resultid == 1){
                                                    Toast.makeText(mContext, "兑换成功", 1).show();
                                                    info.getString("code");
                                                    AppManager.getAppManager().finishActivity(ActivityGiftBag.class);
                                                    Intent intent = new Intent(mContext,ActivityGiftBag.class);
                                                    intent.putExtra("type",1);
                                                    intent.putExtra("appid", appid);
                                                    mContext.startActivity(intent);
                                                }else if(resultid ==0){
                                                    Toast.makeText(mContext, "亲，你来晚了", 1).show();
                                                }else if(resultid ==3){
                                                    Toast.makeText(mContext, "亲，你游票不够哦", 1).show();
                                                }else{
                                                    Toast.makeText(mContext, "兑换失败", 1).show();
                                                }
                                            }
                                        }

                                    }
                                });
                            }
                        });
                        // Cancel only closes the dialog; no request is sent.
                        Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
                        btn_cancel.setText("取消");
                        btn_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dlg.cancel();
                            }
                        });
                    }
                });
            }
            // The stamp shows the pack's coin price; it is set even for sold-out rows, where the
            // stamp is hidden.
            viewHolder.bag_stamp.setText(gbl.getCoin()+"");
            return itemView;
        }
    }
}
