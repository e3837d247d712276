/*
 * Shows paged image-group results for a search in an XListView. One request method serves the
 * initial load and both list gestures. It records which gesture started it in mType, so that
 * refreshView, which runs on every outcome, stops the matching indicator. Entries decoded from
 * imgrouplist are appended to the adapter, and pNum advances only after a page with code 200.
 */
package com.jalvonex.kuaiyou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.adapters.SearchPicXListAdapter;
import com.jalvonex.kuaiyou.bean.SearchPicEntry;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.http.RequestParams;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.jalvonex.kuaiyou.utils.Utils;
import com.dodola.waterfall.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySearchPic extends Activity {
	private Intent intent;
	private String keyword;
	private String type;

	private TextView title;
	private ImageButton backbtn;
	/**
	 * Total from the intent, or -1 if absent. It decides paging only for the first page.
	 */
	private int imgroupcount = 0;
	private XListView mpigListView;
	SearchPicXListAdapter sgadapter;

	private String imgrouplist;

	private static final String TAG = "ActivitySearchPic";

	private int pNum = 0;
	private int psize = 8;

	private AsyncHttpClient httpClient = new AsyncHttpClient();

	/**
	 * Holds 1 for pull-down or the initial load, and 2 for pull-up. Each request overwrites it, so
	 * refreshView acts on whichever request started last.
	 */
	private int mType = 1;

	// 数据容器
	List<SearchPicEntry> piclist = new ArrayList<SearchPicEntry>();

	/**
	 * 分页专区-->相关美图
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchimglist);

		// 接收intent中传过来的 关键字 和 类型值
		intent = getIntent();
		keyword = intent.getStringExtra("keyword");
		type = intent.getStringExtra("type");
		imgroupcount = intent.getIntExtra("imgroupcount", -1);
		initview();

		// 进来时加载一次数据
		AddItemToContainer(1);
		// The initial load passes type 1, so its completion is handled like a pull-down.
		mpigListView.setPullLoadEnable(true);
		mpigListView.setXListViewListener(new PicListXViewListener());

		sgadapter = new SearchPicXListAdapter(this);
		mpigListView.setAdapter(sgadapter);
	}

	private void initview() {
		backbtn = (ImageButton) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		mpigListView = (XListView) findViewById(R.id.search_prpic_listview);
		title.setText(getString(R.string.search_img_title, imgroupcount));
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 网络请求
	 */
	private void AddItemToContainer(int loadType) {
		// pindex is pNum whatever loadType is given, so both gestures request the next unseen
		// page.
		mType = loadType;
		// 设置请求参数
		RequestParams params = new RequestParams();
		params.put("keyword", keyword);
		params.put("type", type);
		params.put("pindex", pNum + "");
		params.put("psize", psize + "");
		// 请求网络
		String url = "http://search.gamehub.example/api/searchinfomore";
		httpClient.get(ActivitySearchPic.this, url, params,
				new MsgpackHttpResponseHandler(this, url, false) {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							parseData(response);
						} catch (JsonSyntaxException e) {
							LogUtil.e(TAG, e.getMessage(), e);
							Toast.makeText(ActivitySearchPic.this,
									R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} finally {
							// Called in finally and again on failure, so the indicator this
							// request started always stops.
							refreshView();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// A network failure shows no toast; it only resets the indicators.
						LogUtil.e(TAG, e.getMessage(), e);
						refreshView();
					}

					private void parseData(JSONObject response)
							throws JSONException {
						// A missing or non-integer c throws JSONException, which onSuccess only
						// logs. Any other code shows a toast and leaves pNum unchanged.
						if (response.getInt("c") == 200) {
							// 封装数据
							JSONObject jsonObject = response.getJSONObject("v");
							String imgrouplist = jsonObject.getString("imgrouplist");

							// 数据处理
							Type listType = new TypeToken<ArrayList<SearchPicEntry>>() {
							}.getType();
							Gson gson = new Gson();
							ArrayList<SearchPicEntry> mPic = gson.fromJson(
									imgrouplist, listType);
							// After appending, the end test depends on which page this was. On the
							// first page (pNum 0), the intent total decides, so 7 groups ends
							// paging at once. On later pages a short page decides: 4 groups
							// returned ends paging, while exactly 8 does not.
							sgadapter.addlist(mPic);

							// 判断是否显示完毕
							if (pNum == 0) {
								if (imgroupcount <= 8) {
									mpigListView.stopLoadMore();
									mpigListView.setPullLoadEnable(false);
								}
							} else {
								if (mPic.size() < 8) {
									mpigListView.stopLoadMore();
									mpigListView.setPullLoadEnable(false);
								}
							}
							// Only a page that came moves the index on.
							pNum++;

						} else {
							Toast.makeText(ActivitySearchPic.this,
									R.string.get_data_failed,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Maps the list gestures to load types: 1 for pull-down and 2 for pull-up.
	 */
	class PicListXViewListener implements XListView.IXListViewListener {
		@Override
		public void onRefresh() {
			AddItemToContainer(1);
		}

		@Override
		public void onLoadMore() {
			AddItemToContainer(2);
		}
	}

	/**
	 * For pull-up, stops the footer and then redraws. Otherwise it redraws, stops the header, and
	 * sets the header's refresh-time text to whatever Utils.date2String2 returns.
	 */
	public void refreshView() {
		if (mType == 2) {
			mpigListView.stopLoadMore();
			sgadapter.notifyDataSetChanged();
		} else {
			sgadapter.notifyDataSetChanged();
			mpigListView.stopRefresh();
			// 设置刷新时间
			mpigListView.setRefreshTime(Utils.date2String2());
		}
	}
}
