/*
 * Lists the current user's redeemed gift packs, each with icon, name, description, event date and
 * redeem code, in a single request made whenever the view is built, on pull-to-refresh, and on a
 * reload tap. The request reads uid and aid from Constants.firstUser and asks for page 0 with size
 * 1000, so load-more stays off and its callback does nothing. On status 200, parseData decodes
 * "v"."list" with Gson and hands the list to the adapter through setdata, which replaces the shown
 * rows. Each row's copy button puts its code on the clipboard, and rows with an exchange id open
 * HomeGameDetailActivity for the linked app when tapped.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.bean.MyGiftBagList;
import com.jalvonex.kuaiyou.constant.Constants;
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

public class MyGiftbagFragment extends Fragment {

    private static final String TAG = "MyGiftbagFragment";
    private PullLoadListView mPullRefreshListView;
    private String appid;

    private AsyncHttpClient httpClient = new AsyncHttpClient();
    private MyGiftBagAppsListAdapter mAdapter;
    private View loading;
    private View reload;
    /**
     * Holds the most recently decoded list; each refresh replaces it and does not append.
     */
    private List<MyGiftBagList> mgbl = new ArrayList<MyGiftBagList>();

    private Activity activity;

    public static MyGiftbagFragment newInstance() {
        return new MyGiftbagFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once and used as the context for the adapter and the HTTP response handler.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_mygiftbag, container, false);

        loading = view.findViewById(R.id.loading);
        reload = view.findViewById(R.id.reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        mPullRefreshListView = (PullLoadListView) view.findViewById(R.id.listview);
        // Load-more stays off because one request already asks for up to 1000 entries.
        mPullRefreshListView.setPullLoadEnable(false);
        applyScrollListener();

        mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
            }
        });
        mAdapter = new MyGiftBagAppsListAdapter(activity);
        mPullRefreshListView.setAdapter(mAdapter);

        // Loading on every view creation means the list is fetched again each time the fragment's
        // view is rebuilt.
        refresh();
        return view;
    }

    public void setAppid(final String appid) {
        this.appid = appid;

    }

    private void applyScrollListener() {
        mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }


    /**
     * Constants.firstUser must be set before this runs; with the values shown the query carries
     * pindex=0 and psize=1000 plus that user's uid and aid.
     */
    private void refresh() {
        String url = String.format("http://v1.android.gamecenter.example/gamecenter/userexchangelist?pindex=%s&psize=%s&uid=%s&aid=%s",
                0, 1000, Constants.firstUser
                .uid, Constants.firstUser.aid);
        httpClient.get(getActivity(), url, new MsgpackHttpResponseHandler(activity, url, false
        ) {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    parseData(response);
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                }
                mPullRefreshListView.onRefreshComplete();
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Throwable error) {
                // On failure the reload view appears so the user can retry by tapping it.
                super.onFailure(error);
                reload.setVisibility(View.VISIBLE);
                mPullRefreshListView.onRefreshComplete();
                loading.setVisibility(View.GONE);
            }

            private void parseData(JSONObject response) throws org.json.JSONException {
                if (response.getInt("c") == 200) {
                    JSONObject info = response.getJSONObject("v");
                    String giftbagList = info.getString("list");
                    Type listType = new TypeToken<ArrayList<MyGiftBagList>>() {
                    }.getType();
                    Gson gson = new Gson();
                    // The adapter gets this same list object, not a copy, through setdata.
                    mgbl = gson.fromJson(giftbagList, listType);
                    mAdapter.setdata(mgbl);
                }
            }
        });

    }

    class MyGiftBagAppsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        /**
         * One drawable serves as the loading, empty and failure image; icons are cached in memory
         * and on disk and drawn with a 20 px corner radius.
         */
        private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.kuaiyou).showImageOnLoading(R.drawable.kuaiyou)
                .showImageOnFail(R.drawable.kuaiyou).considerExifParams(true).cacheInMemory(true).cacheOnDisc
                        (true)
                .displayer(new RoundedBitmapDisplayer(20)).build();
        // item views are kept per position instead of reusing convertView
        private Map<Integer, View> viewMap = new HashMap<>();
        private List<MyGiftBagList> mgblists = new ArrayList<MyGiftBagList>();

        public MyGiftBagAppsListAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        /**
         * Keeps the given list by reference in place of the old one and redraws.
         */
        public void setdata(List<MyGiftBagList> mgbl) {
            this.mgblists = mgbl;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mgblists.size();
        }

        @Override
        public Object getItem(int position) {
            return mgblists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up a view cached by position and ignores convertView; viewMap is never cleared, so
         * after a refresh position 3 gets its old view object back with the new entry's data bound
         * to it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View cView = viewMap.get(position);
            if (cView == null || cView.getTag() == null) {
                viewHolder = new ViewHolder();
                cView = mInflater.inflate(R.layout.mygiftbag_list_item, null);
                viewHolder.itembg = (RelativeLayout) cView.findViewById(R.id.itembg);
                viewHolder.iv = (RecyclingImageView) cView.findViewById(R.id.sItemIcon);
                viewHolder.sItemTitle = (TextView) cView.findViewById(R.id.sItemTitle);
                viewHolder.eventtime_tv = (TextView) cView.findViewById(R.id.dh_time);
                viewHolder.describe_tv = (TextView) cView.findViewById(R.id.giftbag_describe);
                viewHolder.dhcode_tv = (TextView) cView.findViewById(R.id.dh_code);
                viewHolder.copybtn = (Button) cView.findViewById(R.id.copy_code_btn);
                cView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) cView.getTag();
            }
            final MyGiftBagList mgbl = mgblists.get(position);
            // Stores the view so later calls for the same position return it.
            viewMap.put(position, cView);

            imageLoader.displayImage(mgbl.getIconurl(), viewHolder.iv, defaultOptions);

            viewHolder.sItemTitle.setText(mgbl.getGiftname());
            viewHolder.describe_tv.setText(mgbl.getGiftinfo());
            // Both lines format resource strings through the fragment, which needs the fragment to
            // be attached when a row is drawn.
            viewHolder.eventtime_tv.setText(getString(R.string.eventdate, mgbl.getEventdate()));
            viewHolder.dhcode_tv.setText(getString(R.string.dh_code, mgbl.getCode()));
            // The tap listener is set only when exchangeid is non-null and is never removed, so a
            // cached view keeps a listener from an earlier binding.
            if (mgbl.getExchangeid() != null) {
                viewHolder.itembg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no linked app id, the tap shows a long toast and does not navigate.
                        if (mgbl.getAppid() != null) {
                            FlurryAgent.logEvent(Constants.KUAIGAME_GIFTBAGLIST_ITEM_ONCLICK);
                            Intent intent = new Intent();
                            intent.putExtra("appid", mgbl.getAppid());
                            intent.setClass(mContext, HomeGameDetailActivity.class);
                            mContext.startActivity(intent);
                        } else {
                            Toast.makeText(mContext, "该礼包没有关联应用", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            // Copies this row's code with the older android.text ClipboardManager and confirms
            // with a long toast.
            viewHolder.copybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String GiftBag_Code = mgbl.getCode();
                    //noinspection deprecation
                    ClipboardManager clip = (ClipboardManager) mContext
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(GiftBag_Code);
                    Toast.makeText(mContext, "已将兑换码复制到剪切板", Toast.LENGTH_LONG).show();
                }
            });

            return cView;
        }


        class ViewHolder {
            RecyclingImageView iv;
            TextView sItemTitle;
            TextView eventtime_tv;
            TextView dhcode_tv;
            TextView describe_tv;
            Button copybtn;
            RecyclingImageView tag;
            RelativeLayout itembg;
        }

    }

}
