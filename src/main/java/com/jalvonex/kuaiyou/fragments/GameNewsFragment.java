/*
 * Shows a paged list of news articles of one type and opens an article's detail screen when its
 * row is tapped. refresh starts again at page 0 and loadMore asks for the next page. Each sends a
 * GET with type, pindex and psize in the query. A reply is JSON with an integer code "c" and a
 * list under "v", which Gson turns into ResourceBean objects that the adapter appends to mModels,
 * the list shared by the fragment and its inner adapter. When a request fails, the text from
 * getCache is parsed the same way, and with no usable cache the fragment shows a reload view or a
 * toast. initParams should be called before onCreateView, because onCreateView starts the first
 * refresh and a null apptype is formatted into the URL as the text "null".
 */
package com.jalvonex.kuaiyou.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.bean.ResourceBean;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment owns the paging state, the loading and reload views and the image options that the
 * adapter uses for every row.
 */
@SuppressLint("SimpleDateFormat")
public class GameNewsFragment extends Fragment {
    private static final String TAG = "GameNewsFragment";
    private Activity activity;
    /**
     * Holds the inflated root layout, not the list itself; the pull list is mPullRefreshListView.
     */
    private View listView;
    private ListItemAdapter mAdapter;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    private PullLoadListView mPullRefreshListView;

    /**
     * Index of the last page requested. refresh sets it to 0 and loadMore raises it before each
     * request.
     */
    private int pageNum = 0;
    /**
     * Sent as psize and also used as the end-of-data test: a page with fewer items than this turns
     * pull-to-load off.
     */
    private int pageSize = 10;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built once in onCreate and passed to every displayImage call in getView.
     */
    DisplayImageOptions options;
    /**
     * Backing data for every row. It is read by the adapter, the item click handler and both
     * parseData methods, so any change to it must be followed by notifyDataSetChanged.
     */
    private ArrayList<ResourceBean> mModels = new ArrayList<ResourceBean>();

    private int noDataOrnoNet = 0;
    private View loading;
    private View reload;
    private ImageView nodataornonet;
    /**
     * Passed as the type query parameter of every request; it is set only through initParams.
     */
    private String apptype;

    public GameNewsFragment() {

    }

    /**
     * Returns a fragment with no type, so callers follow it with initParams.
     */
    public static GameNewsFragment newInstance() {
        return new GameNewsFragment();
    }

    public void initParams(String type) {
        apptype = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // Rows show the loading drawable both while loading and when imgurl is empty, and the fail
        // drawable on error. RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving
        // the memory held by cached thumbnails.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .showImageForEmptyUri(R.drawable.news_item_loading)
                .showImageOnLoading(R.drawable.news_item_loading)
                .showImageOnFail(R.drawable.news_item_fail)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // The adapter is made here rather than in onCreateView, so it and mModels outlive a
        // recreated view; refresh then clears them anyway.
        mAdapter = new ListItemAdapter(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment returns the view and the fragment manager
        // adds it to the container.
        listView = inflater.inflate(R.layout.fragment_infomore_list, container,
                false);
        loading = listView.findViewById(R.id.loading);
        reload = listView.findViewById(R.id.reload);
        // The one image inside reload tells the user which failure happened, either a failed
        // request or an empty result.
        nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);
        // Tapping the reload view swaps it for the spinner and starts over from page 0.
        reload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
                refresh();
            }
        });
        mPullRefreshListView = (PullLoadListView) listView.findViewById(R.id.listview);
        // Pull-to-load starts enabled. A short page turns it off, and only refresh's parseData
        // turns it on again.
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


        mPullRefreshListView.setAdapter(mAdapter);
        mPullRefreshListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // List positions are one ahead of mModels indexes: tapping position 3
                        // opens the article of mModels.get(2).
                        if (mModels.get(position - 1) != null) {
                          FlurryAgent.logEvent(Constants.KUAIGAME_NEWS_ARTICLE_CLICK);
                            Intent intent = new Intent();
                            intent.putExtra("articleid",
                                    (mModels.get(position - 1)).articleid);
                            intent.setClass(activity,
                                    InforDetailActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                });
        // Each creation of the view fetches page 0 again, so the list never shows stale pages from
        // an earlier view.
        refresh();
        return listView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The two true arguments make Universal Image Loader pause loading while the list scrolls and
     * while it flings, and resume once it stops.
     */
    private void applyScrollListener() {

        mPullRefreshListView
                .setOnScrollListener(new PauseOnScrollListener(ImageLoader
                        .getInstance(), true, true));
    }

    /**
     * Starts again from page 0. mModels is emptied before the request and the list told so; the
     * new data shows once addBookList notifies it.
     */
    public void refresh() {

        pageNum = 0;
        mModels.clear();
        mAdapter.notifyDataSetChanged();
        String url = String.format("http://v1.android.news.example/newsapi/getarticlelist?type=%s&pindex=%d&psize=%d", apptype, pageNum, pageSize);
        // The reply arrives already parsed into a JSONObject, and the callbacks run on the
        // fragment's own views.
        httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity, url, true) {

            @Override
            public void onSuccess(JSONObject response) {
                // The finally block stops the pull-down animation and hides the spinner whatever
                // parseData does, including when it throws.
                try {
                    parseData(response);
                } catch (JsonSyntaxException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                    Toast.makeText(activity, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
                } catch (JSONException je) {
                    LogUtil.e(TAG, je.getMessage(), je);
                } finally {
                    mPullRefreshListView.onRefreshComplete();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // 加载缓存
                try {
                    String s = getCache();
                    // A null cache, or one equal to "60", counts as no cache: the request-failed
                    // image is shown with the reload view. The finally block still runs after this
                    // return.
                    if (s == null || s == "60" || "60".equals(s)) {
                        nodataornonet.setImageResource(R.drawable.requestfail);
                        reload.setVisibility(View.VISIBLE);
                        mPullRefreshListView.onRefreshComplete();
                        loading.setVisibility(View.GONE);
                        LogUtil.e(TAG, e.getMessage(), e);
                        return;
                    }
                    // Cached text goes through the same parseData as a live reply, so a cached
                    // page is shown as if it had just been fetched.
                    JSONObject response = new JSONObject(s);
                    parseData(response);
                } catch (JSONException je) {
                    LogUtil.e(TAG, je.getMessage(), je);
                } finally {
                    mPullRefreshListView.onRefreshComplete();
                    loading.setVisibility(View.GONE);
                }
            }

            private void parseData(JSONObject response) throws JSONException {
                // Any code other than 200 shows the reload view without setting its image, so it
                // keeps whichever image it last had.
                if (response.getInt("c") == 200) {

                    try {
                        // The list is read back as JSON text and parsed again by Gson. An empty
                        // string skips everything, while "[]" has length 2 and reaches the size
                        // check.
                        String reslist = response.getJSONObject("v").getString("list");
                        if (reslist.length() > 0) {
                            Type listType = new TypeToken<ArrayList<ResourceBean>>() {
                            }.getType();
                            Gson gson = new Gson();
                            ArrayList<ResourceBean> reslists = gson.fromJson(reslist, listType);
                            if (reslists.size() > 0) {
                                // Enabled again here in case a short page from an earlier load
                                // turned it off.
                                mPullRefreshListView.setPullLoadEnable(true);
                                mAdapter.addBookList(reslists);
                                // A short page marks the end. With pageSize 10, a reply of 7 items
                                // turns pull-to-load off; a later refresh turns it back on.
                                if (reslists.size() < pageSize) {
                                    mPullRefreshListView
                                            .setPullLoadEnable(false);
                                }

                            } else {
                                // With rows already present an empty page only gives a toast. With
                                // none, the no-data image and reload view replace the spinner.
                                if (mModels.size() > 0) {
                                    Toast.makeText(activity,
                                            R.string.get_data_failed, Toast.LENGTH_SHORT).show();

                                } else {
                                    nodataornonet.setImageResource(R.drawable.req_net_no_data);
                                    reload.setVisibility(View.VISIBLE);
                                    loading.setVisibility(View.GONE);
                                }
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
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
     * Appends the next page under the current rows. Unlike refresh it never clears mModels, and it
     * ends the footer animation with stopLoadMore instead of onRefreshComplete.
     */
    private void loadMore() {
        // pageNum is raised before the request, so pages go 1, 2, and so on after the page 0 that
        // refresh fetched. A failure with no cache lowers it again, so the page is asked again.
        String url = String.format("http://v1.android.news.example/newsapi/getarticlelist?type=%s&pindex=%d&psize=%d", apptype, ++pageNum, pageSize);
        httpClient.get(activity, url, new MsgpackHttpResponseHandler(activity, url, true) {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    parseData(response);
                } catch (JsonSyntaxException e) {
                    LogUtil.e(TAG, e.getMessage(), e);
                    Toast.makeText(activity, R.string.get_data_failed, Toast.LENGTH_SHORT).show();
                } catch (JSONException je) {
                    LogUtil.e(TAG, je.getMessage(), je);
                } finally {
                    mPullRefreshListView.stopLoadMore();
                    loading.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // 加载缓存
                try {
                    String s = getCache();
                    // Same no-cache test as in refresh. Here the user only sees a no-more toast,
                    // and the list keeps its rows.
                    if (s == null || s == "60" || "60".equals(s)) {
                        pageNum--;
                        Toast.makeText(activity, R.string.no_more_label, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject response = new JSONObject(s);
                    parseData(response);
                } catch (JSONException je) {
                    LogUtil.e(TAG, je.getMessage(), je);
                } finally {
                    mPullRefreshListView.stopLoadMore();
                    loading.setVisibility(View.GONE);
                }
            }

            // Differs from refresh's parseData in three ways: it never turns pull-to-load back on,
            // an empty page with rows present gives a no-more toast, and a code other than 200 is
            // also reported as no more data.
            private void parseData(JSONObject response) throws JSONException {
                if (response.getInt("c") == 200) {

                    try {
                        String reslist = response.getJSONObject("v").getString("list");
                        if (reslist.length() > 0) {
                            Type listType = new TypeToken<ArrayList<ResourceBean>>() {
                            }.getType();
                            Gson gson = new Gson();
                            ArrayList<ResourceBean> reslists = gson.fromJson(reslist, listType);
                            if (reslists.size() > 0) {
                                mAdapter.addBookList(reslists);
                                // Same end rule as in refresh. With pageSize 10, a fourth page of
                                // 3 items is appended and then loading stops.
                                if (reslists.size() < pageSize) {
                                    mPullRefreshListView
                                            .setPullLoadEnable(false);
                                }
                            } else {
                                if (mModels.size() > 0) {
                                    Toast.makeText(activity,
                                            R.string.no_more_label, Toast.LENGTH_SHORT).show();
                                } else {
                                    reload.setVisibility(View.VISIBLE);
                                    loading.setVisibility(View.GONE);
                                }
                            }
                        }


                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(activity,
                            R.string.no_more_label, Toast.LENGTH_SHORT).show();
                    loading.setVisibility(View.GONE);
                }
            }
        });


    }

    /**
     * Has no list of its own. Every method reads or changes the fragment's mModels, so the
     * fragment and adapter always see the same rows.
     */
    class ListItemAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ListItemAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Appends at the end and redraws the list, so pages stay in the order they were fetched.
         */
        public void addBookList(ArrayList<ResourceBean> booklist) {
            mModels.addAll(booklist);
            notifyDataSetChanged();
        }

        /**
         * Empties mModels without notifying the list, so a caller must call notifyDataSetChanged
         * itself before the list is next drawn.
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
            // The row position serves as the id, so ids are not stable across a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled view is reused only when it carries a ViewHolder tag; any other view is
            // replaced by a freshly inflated row.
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
            // Universal Image Loader loads the thumbnail with the fragment's options. An empty
            // imgurl shows the loading drawable.
            imageLoader.displayImage(model.imgurl, viewHolder.iv, options);

            return convertView;
        }

        /**
         * Keeps the three child views of an inflated row, so findViewById runs once per row
         * instead of on every getView.
         */
        class ViewHolder {
            RecyclingImageView iv;

            TextView sItemTitle;

            TextView desc;
        }
    }


}
