/*
 * Wraps a WebView in pull-to-refresh behaviour: each pull fetches one article's detail by id,
 * stores it in a bean and renders its content as an HTML page. A pull reaches
 * defaultOnRefreshListener, which calls refresh(); refresh() issues the HTTP GET, and both the
 * success and failure callbacks parse into the shared field rdb and then call refreshViews(). When
 * the WebView reports 100% load progress, a delayed runnable sends message 1 to mHandler, which
 * ends the refresh state. setArticleId has to be called before a pull, because the request URL is
 * formatted from articleid.
 */
package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.bean.ResourcesDetailBean;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class demonstrates the special gestures that WebView needs.
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {
	private static String TAG = "PullToRefreshWebView";
	/**
	 * Static, so every instance of this view shares one client.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	private String articleid;
	/**
	 * Starts as an empty bean, so refreshViews has an object to read even when no fetch has
	 * succeeded yet; only a response with code 200 replaces it.
	 */
	private ResourcesDetailBean rdb = new ResourcesDetailBean();
	private final OnRefreshListener defaultOnRefreshListener = new OnRefreshListener() {

		@Override
		public void onRefresh() {
			refresh();
		}
	};
	/**
	 * Message what 1 ends the refresh animation and any other code is ignored; this no-argument
	 * Handler binds to the looper of the thread that constructs the view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				onRefreshComplete();
				break;

			default:
				break;
			}
		};
	};

	private Runnable runnable = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
	};

	/**
	 * Fires on every page load that reaches 100, not only loads started by a pull, and waits 2000
	 * ms before ending the refresh state.
	 */
	private final WebChromeClient defaultWebChromeClient = new WebChromeClient() {

		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {// 页面加载完成
				Log.i(TAG, "postDelayed");
				mHandler.postDelayed(runnable, 2000);
			}
		};
	};

	private Context mContext;

	/**
	 * All three constructors register the same refresh listener and chrome client, so any
	 * inflation path gets the fetch-and-render behaviour.
	 */
	public PullToRefreshWebView(Context context) {
		super(context);
		Log.i(TAG, "one");
		mContext = context;
		setOnRefreshListener(defaultOnRefreshListener);

		refreshableView.setWebChromeClient(defaultWebChromeClient);
	}

	public PullToRefreshWebView(Context context, int mode) {
		super(context, mode);
		Log.i(TAG, "two int");
		mContext = context;
		setOnRefreshListener(defaultOnRefreshListener);

		refreshableView.setWebChromeClient(defaultWebChromeClient);

	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.i(TAG, "two");
		mContext = context;
		setOnRefreshListener(defaultOnRefreshListener);

		refreshableView.setWebChromeClient(defaultWebChromeClient);
	}

	/**
	 * A null id is formatted by String.format as the text "null" in the request URL.
	 */
	public void setArticleId(String id) {
		this.articleid = id;
	}

	private void refresh() {
		String url = String.format("http://v1.android.games.example/game/getarticledetail?articleid=%s", articleid);
		httpClient.get(mContext, url, new MsgpackHttpResponseHandler(
				mContext, url, true) {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					parseData(response);
				} catch (JsonSyntaxException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} catch (JSONException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} finally {
					// The finally block renders even when parsing throws, so the page then shows
					// whatever rdb last held.
					refreshViews();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				try {
					// 从缓存中取数据
					String cacheData = getCache();
					if (cacheData != null) {
						JSONObject response = new JSONObject(cacheData);
						parseData(response);
					} else {
						Toast.makeText(mContext, R.string.get_data_failed,
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e1) {
					LogUtil.e(TAG, e1.getMessage(), e1);
				} finally {
					refreshViews();
				}
			}

			private void parseData(JSONObject response) throws JSONException {

				// Only code 200 replaces rdb with the "v" object; any other code shows a toast and
				// leaves rdb unchanged.
				if (response.getInt("c") == 200) {
					response = response.getJSONObject("v");

					Log.i(TAG, "info===" + response.toString());

					Gson gson = new Gson();

					rdb = gson.fromJson(response.toString(),
							ResourcesDetailBean.class);

				} else {
					Toast.makeText(mContext, R.string.get_data_failed,
							Toast.LENGTH_SHORT).show();
				}
			}

		});
	}

	/**
	 * Wraps rdb.content after a head that sets UTF-8 and a paragraph style, then loads the string
	 * with no base URL.
	 */
	private void refreshViews() {
		StringBuffer datas = new StringBuffer();
		datas.append("<html>")
				.append("<head>")
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\">")
				.append("<style type=\"text/css\">")
				.append("p {color:#333333;font-family: 'Hiragino San';font-size:22px;}")
				.append("</style>").append("</head>").append(rdb.content)
				.append("</html>");
		refreshableView.loadDataWithBaseURL(null, datas.toString(),
				"text/html", "UTF-8", null);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		WebView webView = new WebView(context, attrs);
		webView.setId(com.jalvonex.kuaiyou.R.id.webview);
		return webView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		// A pull down can start only when the page is scrolled to the very top.
		return refreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		// A pull up can start once the scroll offset reaches the content height minus the view
		// height, i.e. the bottom of the page.
		return refreshableView.getScrollY() >= (refreshableView
				.getContentHeight() - refreshableView.getHeight());
	}
}
