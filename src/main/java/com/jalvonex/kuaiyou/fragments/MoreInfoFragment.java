/*
 * Shows a paged list of article entries for one app id and type, fetched over HTTP and decoded
 * with Gson into ResourceBean rows kept in mModels. initParameter sets the app id, type, start
 * page and bottom margin, which onCreateView, refresh and loadMore read. refresh empties the list,
 * resets the page index and fills it from the first page, and loadMore asks for the next page and
 * appends it. Each response handler reads a "c" status and a "v" object holding "totalcount" and
 * "list", then switches the pull-to-load footer and the loading, reload and no-data views. Tapping
 * a row opens InforDetailActivity with that row's articleid.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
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

public class MoreInfoFragment extends Fragment {

    private static final String TAG = "MoreInfoFragment";

    private AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Page index sent as pindex; refresh sets it to 0 and loadMore pre-increments it, so the first
     * loadMore after a refresh asks for page 1.
     */
    private int pageNum = 1;

    /**
     * Rows asked for per request; a page that returns fewer rows than this turns the load-more
     * footer off.
     */
    private int pageSize = 10;

    /**
     * Backing list shared by the adapter, the row click listener and both parseData methods; it is
     * built in the constructor, so it exists before onCreate runs.
     */
    private ArrayList<ResourceBean> mModels;
    private PullLoadListView mPullRefreshListView;
    /**
     * Holds the "totalcount" string from the most recent successful parse.
     */
    private String totalcount;

    private ListItemAdapter mAdapter;

    /**
     * Root of the inflated layout, which holds the list, the loading view and the reload view.
     */
    private View listView;

    private View loading;

    private static String timeview;

    private String apptype;

    private String appId;


    private View reload;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    private ImageView nodataornonet;

    private Activity activity;


    /**
     * Set through initParameter; onCreateView applies it only when it equals 70.
     */
    private int marginBottom = 0;

    public static MoreInfoFragment newInstance() {
        return new MoreInfoFragment();
    }

    public MoreInfoFragment() {
        super();
        mModels = new ArrayList<>();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Captured once and used as the context for the adapter, the HTTP requests, toasts and the
        // detail intent.
        this.activity = getActivity();

        // Rows with an empty image URI show list_item_norefresh, and failed loads show
        // news_item_fail; RGB_565 decodes at 2 bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.list_item_norefresh)
                .showImageOnFail(R.drawable.news_item_fail)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The adapter is built here, before any view exists, so the adapter and mModels are ready
        // whenever refresh is first called.
        mAdapter = new ListItemAdapter(activity);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView");
        listView = inflater.inflate(R.layout.fragment_infomore_list, container, false);

        loading = listView.findViewById(R.id.loading);
        reload = listView.findViewById(R.id.reload);
        // Tapping the reload view swaps it for the loading view and fetches the first page again.
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);

        mPullRefreshListView = (PullLoadListView) listView.findViewById(R.id.listview);

        // Only the value 70 triggers new WRAP_CONTENT params with that bottom margin in pixels;
        // any other margin keeps the params from the layout file.
        if(marginBottom == 70){
            RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin=marginBottom;
            mPullRefreshListView.setLayoutParams(params);
        }
        // The footer starts enabled; a short or empty page turns it off in parseData.
        mPullRefreshListView.setPullLoadEnable(true);
        applyScrollListener();

        mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {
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
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the list has a header row, so item positions are shifted by one
                if (mModels.get(position - 1) != null) {
                    Intent intent = new Intent();
                    intent.putExtra("articleid", mModels.get(position - 1).articleid);
                    intent.setClass(activity, InforDetailActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
        // The refresh label shows the local time when the view was built, for example "14:05:09";
        // timeview is static, so every instance shares the last value.
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        timeview = sdf.format(c.getTime());
        mPullRefreshListView.setRefreshTime(timeview);
        return listView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Holds no list of its own: it reads and changes the enclosing fragment's mModels.
     */
    class ListItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListItemAdapter(final Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Appends one page to mModels and redraws; both parse paths add rows through here.
         */
        public void addBookList(ArrayList<ResourceBean> booklist) {
            mModels.addAll(booklist);
            notifyDataSetChanged();
        }

        /**
         * Clears mModels without notifying, so a caller must call notifyDataSetChanged afterwards.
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
            if (convertView == null || convertView.getTag() == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gamenews_list_item, null);
                viewHolder.iv = (RecyclingImageView) convertView.findViewById(R.id.sItemIcon);
                viewHolder.sItemTitle = (TextView) convertView.findViewById(R.id.sItemTitle);
                viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ResourceBean model = mModels.get(position);
            viewHolder.sItemTitle.setText(model.title);
            viewHolder.desc.setText(model.summary);
            // The image loader fills the icon in the background, using the placeholders in
            // options.
            imageLoader.displayImage(model.imgurl, viewHolder.iv, options);
            return convertView;
        }

        class ViewHolder {
            RecyclingImageView iv;
            TextView sItemTitle;
            TextView desc;
        }
    }

    private void applyScrollListener() {
        mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }

    public void initParameter(String appId, String title, String apptype, int pageNum, int marginBottom) {
        this.appId = appId;
        this.apptype = apptype;
        this.pageNum = pageNum;
        this.marginBottom = marginBottom;
    }


    /**
     * Public so the host can trigger it; it is the only path that resets the page index and
     * re-enables the footer for a non-empty first page.
     */
    public void refresh() {
        Log.i(TAG, "refresh()");
        // Clearing before the request leaves the list empty while the first page loads.
        mModels.clear();
        // HomeInforMoreActivity asks before the fragment is created: no list to tell yet
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // With pageSize 10 the request carries pindex=0 and psize=10.
        pageNum = 0;
        String url = String.format("http://v1.android.gamecenter.example/gamecenter/getapparticlelist?appid=%s&type=%s&pindex=%d&psize=%d",
                appId, apptype, pageNum, pageSize);
        httpClient.get(activity, url,
                new MsgpackHttpResponseHandler(activity, url, false) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            parseData(response);
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                            Toast.makeText(activity, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                        } finally {
                            mPullRefreshListView.onRefreshComplete();
                            loading.setVisibility(View.GONE);
                        }
                    }


                    @Override
                    public void onFailure(Throwable error) {
                        nodataornonet.setImageResource(R.drawable.requestfail);
                        reload.setVisibility(View.VISIBLE);
                        mPullRefreshListView.onRefreshComplete();
                        loading.setVisibility(View.GONE);
                        LogUtil.e(TAG, error.getMessage(), error);
                    }

                    private void parseData(JSONObject response) throws org.json.JSONException {
                        // Only status 200 is parsed; any other status shows the reload view with
                        // whatever image it last had.
                        if (response.getInt("c") == 200) {

                            try {
                                JSONObject info = response.getJSONObject("v");
                                Log.i(TAG, "info==" + info.toString());
                                totalcount = info.getString("totalcount");
                                String reslist = info.getString("list");
                                if (reslist != null) {
                                    Type listType = new TypeToken<ArrayList<ResourceBean>>() {
                                    }.getType();
                                    Gson gson = new Gson();
                                    ArrayList<ResourceBean> reslists = gson.fromJson(reslist, listType);
                                    // For a non-empty page the footer is re-enabled and the rows
                                    // appended; a page of 7 with pageSize 10 then turns the footer
                                    // off, while exactly 10 leaves it on.
                                    if (reslists.size() > 0) {
                                        mPullRefreshListView.setPullLoadEnable(true);
                                        mAdapter.addBookList(reslists);
                                        loading.setVisibility(View.GONE);
                                        if (reslists.size() < pageSize) {
                                            mPullRefreshListView.setPullLoadEnable(false);
                                        }
                                    } else if (mModels.size() > 0) {
                                        Toast.makeText(activity, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
                                    } else {
                                        nodataornonet.setImageResource(R.drawable.req_net_no_data);
                                        reload.setVisibility(View.VISIBLE);
                                        loading.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            reload.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
    }


    /**
     * Reads and pre-increments pageNum, so pageNum 0 gives a request for pindex=1.
     */
    private void loadMore() {
        Log.i(TAG, "loadMore()");
        String url = String.format("http://v1.android.gamecenter.example/gamecenter/getapparticlelist?appid=%s&type=%s&pindex=%d&psize=%d",
                appId, apptype, ++pageNum, pageSize);
        httpClient.get(activity, url,
                new MsgpackHttpResponseHandler(activity, url, false) {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Whatever happens, the footer's loading state is stopped in the finally
                        // block, even when parsing fails.
                        try {
                            parseData(response);
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                            Toast.makeText(activity, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                        } finally {
                            mPullRefreshListView.stopLoadMore();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // the failed page is asked again by the next load-more
                        pageNum--;
                        try {
                            // With rows already listed the failure only shows a toast; with none
                            // it falls back to the reload view.
                            if (mModels.size() > 0) {
                                Toast.makeText(activity, R.string.no_more_label, Toast.LENGTH_SHORT).show();
                            } else {
                                reload.setVisibility(View.VISIBLE);
                                loading.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                        } finally {
                            mPullRefreshListView.stopLoadMore();
                            loading.setVisibility(View.GONE);
                        }

                    }

                    private void parseData(JSONObject response) throws org.json.JSONException {
                        // A non-200 status here only shows a toast and keeps the listed rows,
                        // while refresh shows the reload view instead.
                        if (response.getInt("c") == 200) {
                            try {
                                JSONObject info = response.getJSONObject("v");
                                Log.i(TAG, "info==" + info.toString());
                                totalcount = info.getString("totalcount");
                                String reslist = info.getString("list");
                                if (reslist != null) {
                                    Type listType = new TypeToken<ArrayList<ResourceBean>>() {
                                    }.getType();
                                    Gson gson = new Gson();
                                    ArrayList<ResourceBean> reslists = gson.fromJson(reslist, listType);
                                    // Appends the page; a short page turns the footer off, and
                                    // nothing here turns it on again, so only a refresh can
                                    // restore it.
                                    if (reslists.size() > 0) {
                                        mAdapter.addBookList(reslists);
                                        loading.setVisibility(View.GONE);
                                        if (reslists.size() < pageSize) {
                                            mPullRefreshListView.setPullLoadEnable(false);
                                        }
                                    } else if (mModels.size() > 0) {
                                        Toast.makeText(activity, R.string.no_more_label, Toast.LENGTH_SHORT).show();
                                    } else {
                                        reload.setVisibility(View.VISIBLE);
                                        loading.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (org.json.JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(activity, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

}
