/*
 * Shows the paged app results of a search. The keyword, type and total count arrive as intent
 * extras, and each page is fetched with a GET carrying keyword, type, page index and page size.
 * Pull-down and pull-up build the same request; they differ only in which list indicators they
 * stop and in how they decide that paging has ended. Parsed entries pile up in sapks, the list
 * handed to the adapter, the status receiver and the application context. pNum is the page index
 * that both paths share.
 */
package com.jalvonex.kuaiyou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.SearchApkListAdapter;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4AppList;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearchApk extends Activity {

    private Intent intent;
    private String keyword;
    private String type;

    private ImageButton backbtn;
    private TextView title;

    /**
     * Total result count from the intent, or -1 when the extra is absent. It fills the title, and
     * on the pull-down path it decides whether paging ends after the first page.
     */
    private int appcount = 0;

    private PullLoadListView mPullRefreshListView;
    SearchApkListAdapter apkadapter;

    /**
     * Static, so every instance of this activity shares it, and each onCreate sets it again. The
     * response callbacks use it to push the collected entries.
     */
    public static AppContext application;
    private static final String TAG = "ActivitySearchApk";

    /**
     * Zero-based page index, sent as pindex. Both request paths read it and advance it after a
     * handled success, so the next request asks for the following page.
     */
    private int pNum = 0;
    /**
     * Page size, sent as psize. The end-of-results checks compare against a literal 8, so changing
     * this value means changing those checks too.
     */
    private int psize = 8;

    private AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Holds every parsed entry across pages. The adapter and the receiver are both built on this
     * same list instance.
     */
    List<AppEntry> sapks = new ArrayList<AppEntry>();
    private UpdateStatusReceiver4AppList mReceiver;

    /**
     * 分页专区--》搜索结果
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.searchapk);

        // 接收intent中传过来的 关键字 和 类型值
        intent = getIntent();
        // Keyword and type are sent unchanged as query parameters on every request this screen
        // makes.
        keyword = intent.getStringExtra("keyword");
        type = intent.getStringExtra("type");
        // Defaults to -1, which the appcount <= 8 check treats as all results already shown.
        appcount = intent.getIntExtra("appcount", -1);
        application = (AppContext) getApplicationContext();

        initView();

        // 设置上拉刷新
        mPullRefreshListView.setPullLoadEnable(true);

        applyScrollListener();
        // 设置监听事件
        mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {

            @Override
            public void onRefresh() {
                Log.i(TAG, "执行refresh方法" + pNum);
                refresh();
            }

            @Override
            public void onLoadMore() {
                Log.i(TAG, "执行loadMore方法" + pNum);
                loadMore();
            }

        });

        // The adapter and the receiver are created before the first refresh(), because the
        // response handler appends through apkadapter and sapks.
        apkadapter = new SearchApkListAdapter(this, sapks);
        mReceiver = new UpdateStatusReceiver4AppList(sapks,
                mPullRefreshListView, this);
        mPullRefreshListView.setAdapter(apkadapter);
        Log.i(TAG, "执行refresh方法..." + pNum);
        // The initial load fetches page pNum, which is 0 on entry.
        refresh();

    }

    /**
     * Pauses image loading both while the list is dragged and while it is flung, so image work
     * does not compete with scrolling.
     */
    private void applyScrollListener() {
        mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(
                ImageLoader.getInstance(), true, true));
    }

    private void initView() {
        backbtn = (ImageButton) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        mPullRefreshListView = (PullLoadListView) findViewById(R.id.listview_searchapk);
        // The title string is formatted with the total count, so a missing extra shows -1.
        title.setText(getString(R.string.search_app_title, appcount));
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 网络请求，下拉刷新
     */
    private void refresh() {
        // 设置请求参数
        RequestParams params = new RequestParams();
        // Same request as loadMore, with pindex taken from pNum at call time. pNum is never reset,
        // so a pull-down after earlier pages asks for the next page rather than page 0.
        params.put("keyword", keyword);
        params.put("type", type);
        params.put("pindex", pNum + "");
        params.put("psize", psize + "");
        // 请求网络
        String url = "http://search.gamehub.example/api/searchinfomore";
        httpClient.get(ActivitySearchApk.this, url, params,
                new MsgpackHttpResponseHandler(this, url, false) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // pNum advances only when parseData returns normally. A missing or
                            // non-integer c field throws JSONException and leaves the index
                            // unchanged. A non-200 code only shows a toast, so the index still
                            // advances.
                            parseData(response);
                            pNum++;
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                            Toast.makeText(ActivitySearchApk.this,
                                    R.string.get_data_failed, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                        } finally {
                            // Placed in finally so the pull-down indicator stops whether parsing
                            // succeeded or threw.
                            mPullRefreshListView.onRefreshComplete();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtil.e(TAG, e.getMessage(), e);
                        Toast.makeText(ActivitySearchApk.this,
                                R.string.get_data_failed, Toast.LENGTH_SHORT)
                                .show();
                        // A network failure also ends the pull-down indicator, after logging and a
                        // toast.
                        mPullRefreshListView.onRefreshComplete();
                    }

                    // Reads v.applist only when c is 200. JSON errors inside that branch are
                    // printed and swallowed. A failure while reading c itself propagates to
                    // onSuccess, which then skips the pNum increment.
                    private void parseData(JSONObject response)
                            throws JSONException {
                        if (response.getInt("c") == 200) {
                            try {
                                // 封装数据
                                JSONObject jsonObject = response
                                        .getJSONObject("v");
                                JSONArray appList = jsonObject
                                        .getJSONArray("applist");

                                // 数据转换
                                List<AppEntry> entrys = AppEntry
                                        .parseJsonForSearchRel(appList);
                                sapks.addAll(entrys);
                                // The application context receives the full accumulated list on
                                // every page, not only the new entries.
                                application.setStatus(sapks);
                                // addApps is given the whole accumulated sapks list rather than
                                // just this page's entries.
                                apkadapter.addApps(sapks);

                                // 判断当前数据是否显示完毕
                                if (appcount <= 8) {
                                    // The end test uses the total from the intent, not the size of
                                    // this page. With appcount 5, the first page of 8 holds every
                                    // result, so pull-up is switched off. With appcount 20 it
                                    // stays on.
                                    mPullRefreshListView.stopLoadMore();
                                    mPullRefreshListView
                                            .setPullLoadEnable(false);
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(ActivitySearchApk.this,
                                    R.string.get_data_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
    }

    /**
     * 网络请求，上拉刷新
     */
    protected void loadMore() {
        // 设置请求参数
        RequestParams params = new RequestParams();
        // Same request as refresh(). Only the indicator handling and the end-of-results test
        // differ.
        params.put("keyword", keyword);
        params.put("type", type);
        params.put("pindex", pNum + "");
        params.put("psize", psize + "");
        // 请求网络
        String url = "http://search.gamehub.example/api/searchinfomore";
        httpClient.get(ActivitySearchApk.this, url, params,
                new MsgpackHttpResponseHandler(this, url, false) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            parseData(response);
                            pNum++;
                        } catch (JsonSyntaxException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                            Toast.makeText(ActivitySearchApk.this,
                                    R.string.get_data_failed, Toast.LENGTH_SHORT)
                                    .show();
                        } catch (JSONException e) {
                            LogUtil.e(TAG, e.getMessage(), e);
                        } finally {
                            // 数据请求完毕，停止刷新
                            mPullRefreshListView.onRefreshComplete();
                            // Stops the pull-up footer as well as the pull-down header, whatever
                            // the outcome of parsing.
                            mPullRefreshListView.stopLoadMore();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        LogUtil.e(TAG, e.getMessage(), e);
                        Toast.makeText(ActivitySearchApk.this,
                                R.string.get_data_failed, Toast.LENGTH_SHORT)
                                .show();
                        mPullRefreshListView.onRefreshComplete();
                        // A failure stops both indicators, just as a success does.
                        mPullRefreshListView.stopLoadMore();
                    }

                    private void parseData(JSONObject response)
                            throws JSONException {
                        if (response.getInt("c") == 200) {
                            try {
                                // 封装数据
                                JSONObject jsonObject = response
                                        .getJSONObject("v");
                                JSONArray appList = jsonObject
                                        .getJSONArray("applist");

                                // 数据转换
                                List<AppEntry> entrys = AppEntry
                                        .parseJsonForSearchRel(appList);
                                sapks.addAll(entrys);
                                application.setStatus(sapks);
                                apkadapter.addApps(sapks);

                                // 判断当前数据是否显示完毕
                                if (appList.length() < 8) {
                                    // A short page ends paging. For example, 3 entries against a
                                    // page size of 8 shows this toast and disables pull-up.
                                    // Exactly 8 keeps it on, so one more request may come back
                                    // empty, and that empty page then ends paging.
                                    Toast.makeText(ActivitySearchApk.this,
                                            "没有更多的结果", Toast.LENGTH_SHORT).show();
                                    mPullRefreshListView.stopLoadMore();
                                    mPullRefreshListView.setPullLoadEnable(false);
                                }
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(ActivitySearchApk.this,
                                    R.string.get_data_failed, Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the receiver built in onCreate, which holds references to sapks and the list
        // view.
        unregisterReceiver(mReceiver);
    }
}
