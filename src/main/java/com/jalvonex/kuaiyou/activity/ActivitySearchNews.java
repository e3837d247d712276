/*
 * Shows paged news-article results for a search, reusing the layout, list id and request URL
 * pattern of the app results screen. Keyword, type and the total article count come from the
 * intent, and each request sends them with the page index pNum and page size psize. Each
 * response's articlelist string is decoded with Gson into SearchNewsEntry objects, which are
 * appended to the adapter. pNum advances only for a page whose code is 200. Pull-down and pull-up
 * share the request and differ in which indicators they stop and in how they detect the last page.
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
import com.jalvonex.kuaiyou.adapters.SearchNewsListAdapter;
import com.jalvonex.kuaiyou.bean.SearchNewsEntry;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.dodola.waterfall.PullLoadListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearchNews extends Activity {
	private Intent intent;
	private String keyword;
	private String type;

	private TextView title;
	private ImageButton backbtn;
	/**
	 * Total article count from the intent, or -1 if absent. Only the pull-down path uses it to end
	 * paging.
	 */
	private int articlecount = 0;
	private PullLoadListView mPullRefreshListView;
	SearchNewsListAdapter snewsadapter;
	private static final String TAG = "ActivitySearchApk";

	private int pNum = 0;
	/**
	 * Page size, sent as psize. The last-page checks compare against a literal 8 that matches this
	 * value.
	 */
	private int psize = 8;

	private AsyncHttpClient httpClient = new AsyncHttpClient();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Reuses the app search layout, so the list is looked up by the id listview_searchapk.
		setContentView(R.layout.searchapk);

		// 接收intent中传过来的 关键字 和 类型值
		intent = getIntent();
		keyword = intent.getStringExtra("keyword");
		type = intent.getStringExtra("type");
		articlecount = intent.getIntExtra("articlecount", -1);
		// initview runs before the first request because the request callbacks use
		// mPullRefreshListView.
		initview();

		// 进来时加载一次数据
		refresh();

		mPullRefreshListView.setPullLoadEnable(true);

		applyScrollListener();
		// 设置监听事件
		mPullRefreshListView.setXListViewListener(new PullLoadListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				Log.i(TAG, "执行loadMore方法");
				loadMore();
			}

		});

		snewsadapter = new SearchNewsListAdapter(this);
		mPullRefreshListView.setAdapter(snewsadapter);
	}

	// 初始化视图控件
	private void initview() {
		backbtn = (ImageButton) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		mPullRefreshListView = (PullLoadListView) findViewById(R.id.listview_searchapk);
		title.setText(getString(R.string.search_news_title, articlecount));
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void applyScrollListener() {
		mPullRefreshListView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
	}

	/**
	 * 网络请求，下拉刷新
	 */
	private void refresh() {
		// 设置请求参数
		RequestParams params = new RequestParams();
		// Request for page pNum. Pull-down does not reset pNum, so it asks for the page after the
		// last one received.
		params.put("keyword", keyword);
		params.put("type", type);
		params.put("pindex", pNum + "");
		params.put("psize", psize + "");
		String url = "http://search.gamehub.example/api/searchinfomore";
		// 请求网络
		httpClient.get(ActivitySearchNews.this, url, params,
				new MsgpackHttpResponseHandler(this, url, false) {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							parseData(response);
						} catch (JsonSyntaxException e) {
							LogUtil.e(TAG, e.getMessage(), e);
							Toast.makeText(ActivitySearchNews.this,
									R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							// A JSONException, such as a missing c field, is only logged. It shows
							// no toast and leaves pNum unchanged.
							LogUtil.e(TAG, e.getMessage(), e);
						} finally {
							// 刷新后停止刷新
							mPullRefreshListView.onRefreshComplete();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						LogUtil.e(TAG, e.getMessage(), e);
						// Unlike a malformed article list, a network failure shows no toast; it
						// only ends the pull-down indicator.
						mPullRefreshListView.onRefreshComplete();
					}

					private void parseData(JSONObject response)
							throws JSONException {
						// Everything below runs only for code 200. Any other code shows a toast
						// and leaves pNum where it was.
						if (response.getInt("c") == 200) {
							// 封装数据
							JSONObject jsonObject = response.getJSONObject("v");
							String articlelist = jsonObject
									.getString("articlelist");

							// 数据处理
							Type listType = new TypeToken<ArrayList<SearchNewsEntry>>() {
							}.getType();
							// The TypeToken keeps ArrayList<SearchNewsEntry> available at runtime,
							// so Gson builds SearchNewsEntry objects. A malformed articlelist
							// string throws JsonSyntaxException, which onSuccess turns into a
							// toast.
							Gson gson = new Gson();
							ArrayList<SearchNewsEntry> sNews = gson.fromJson(
									articlelist, listType);
							snewsadapter.addBookList(sNews);

							// 判断是否显示完毕
							if (articlecount <= 8) {
								// The pull-down test uses the total from the intent. For example,
								// 6 articles fit in one page of 8, so pull-up is disabled. A
								// missing extra gives -1 and disables it as well.
								mPullRefreshListView.stopLoadMore();
								mPullRefreshListView.setPullLoadEnable(false);
							}
							// Only a page that came moves the index on.
							pNum++;
						} else {
							Toast.makeText(ActivitySearchNews.this,
									R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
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
		params.put("keyword", keyword);
		params.put("type", type);
		// The same pNum drives both paths, so a pull-up fetches the page right after the last one
		// that was parsed.
		params.put("pindex", pNum + "");
		params.put("psize", psize + "");
		String url = "http://search.gamehub.example/api/searchinfomore";
		// 请求网络
		httpClient.get(ActivitySearchNews.this, url, params,
				new MsgpackHttpResponseHandler(this, url, false) {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							parseData(response);
						} catch (JsonSyntaxException e) {
							LogUtil.e(TAG, e.getMessage(), e);
							Toast.makeText(ActivitySearchNews.this,
									R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} finally {
							// 数据请求完毕，停止刷新
							mPullRefreshListView.onRefreshComplete();
							// Runs on every outcome, so the footer stops even when paging stays
							// enabled.
							mPullRefreshListView.stopLoadMore();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						LogUtil.e(TAG, e.getMessage(), e);
						mPullRefreshListView.onRefreshComplete();
						mPullRefreshListView.stopLoadMore();
					}

					private void parseData(JSONObject response)
							throws JSONException {
						if (response.getInt("c") == 200) {
							// 封装数据
							JSONObject jsonObject = response.getJSONObject("v");
							String articlelist = jsonObject
									.getString("articlelist");

							// 数据处理
							Type listType = new TypeToken<ArrayList<SearchNewsEntry>>() {
							}.getType();
							Gson gson = new Gson();
							ArrayList<SearchNewsEntry> sNews = gson.fromJson(
									articlelist, listType);
							snewsadapter.addBookList(sNews);

							// 判断是否显示完毕
							if (sNews.size() < 8) {
								// Paging ends when a page comes back short. For example, 5
								// articles against 8 shows this toast and disables pull-up, while
								// exactly 8 leaves it on for another request.
								Toast.makeText(ActivitySearchNews.this,
										"没有更多的结果", Toast.LENGTH_SHORT).show();
								mPullRefreshListView.setPullLoadEnable(false);
							}
							pNum++;
						} else {
							Toast.makeText(ActivitySearchNews.this,
									R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}
}
