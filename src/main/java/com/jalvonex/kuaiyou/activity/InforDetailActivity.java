/*
 * Shows one article, identified by the "articleid" intent extra, and for linked articles a bar for
 * downloading the related app. refresh requests the detail and falls back to the cached response
 * when the request fails; parseData turns a response whose "c" is 200 into rdb, and
 * initPullWebView then renders rdb.content and fills detailApp. When a page finishes loading,
 * MyWebViewClient sends ADDJS_RESULT, and AddJsReceiver injects scripts that route image and
 * button clicks to JavascriptInterface. A handler polls detailApp every second to keep the
 * download button and progress circle current.
 */
package com.jalvonex.kuaiyou.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.ResourcesDetailBean;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4App;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.http.AsyncHttpClient;
import com.jalvonex.kuaiyou.http.MsgpackHttpResponseHandler;
import com.jalvonex.kuaiyou.selfViews.CircleProgress;
import com.jalvonex.kuaiyou.selfViews.PullToRefreshWebView;
import com.jalvonex.kuaiyou.utils.LogUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InforDetailActivity extends Activity {

	private static String TAG = "InforDetailActivity";
	private static AsyncHttpClient httpClient = new AsyncHttpClient();
	/**
	 * refresh sets this to null before each request, and it stays null unless parseData gets a 200
	 * response; initPullWebView does nothing while it is null.
	 */
	private ResourcesDetailBean rdb = new ResourcesDetailBean();
	AddJsReceiver ajr;
	/**
	 * Action sent by MyWebViewClient.onPageFinished and matched by the filter for AddJsReceiver;
	 * both sides must use this same string.
	 */
	private static String ADDJS_RESULT = "addjs_result";
	private ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	PullToRefreshWebView mPullRefreshWebView;
	WebView mWebView;
	private ImageButton backbtn;
	private AppContext application;
	private Button dlbtn;
	private ImageView iconimage;
	private TextView gamename, gametype, gamesize, gamedownloads,titleview;
	private View loading, reload,operateing;
	private LinearLayout topLayout;
	private RelativeLayout undersidebar;
	/**
	 * Stays empty until initPullWebView copies the rdb app fields into it; progressRunnable,
	 * UpdateStatusReceiver4App and both DownloadOnClickListener instances all read this one
	 * object.
	 */
	public AppEntry detailApp = new AppEntry();
	private UpdateStatusReceiver4App updateStatusReceiver;
	/**
	 * Rebuilt on every openImage call; page ends up as the index of the clicked image in this
	 * list.
	 */
	ArrayList<String> screenimages = new ArrayList<String>();
	String title, content, updatetime,articleid;
	private int page = 0;
	private ImageView nodataornonet;
	
	CircleProgress cp;
	/**
	 * Created on the thread that builds the activity, so progressRunnable runs on that thread and
	 * may touch views.
	 */
	private Handler h = new Handler ();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.infordetail);

		// Uses the fallback drawable for empty or failed icon URLs; RGB_565 stores each pixel in 2
		// bytes, with no alpha.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.kuaiyou)
				.showImageOnFail(R.drawable.kuaiyou)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		application = (AppContext) getApplicationContext();
		topLayout = (LinearLayout) findViewById(R.id.top);
		loading = findViewById(R.id.loading);
		reload = findViewById(R.id.reload);
		nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);
		// Retry hides the error view, shows the spinner and repeats the whole request.
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				refresh();
			}
		});
		// If the extra is missing this is null, and String.format in refresh writes it as "null".
		articleid = getIntent().getStringExtra("articleid");
		titleview = (TextView) findViewById(R.id.title);
		backbtn = (ImageButton) findViewById(R.id.b_back);
		backbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When Constants.loadingad is set, Tab_MainActivity is opened before finishing, so
				// leaving lands on the main tabs; onKeyDown repeats this for the back key.
				if (Constants.loadingad) {
					Intent intent1 = new Intent();
					intent1.setClass(InforDetailActivity.this,
							Tab_MainActivity.class);
					startActivity(intent1);
				}
				InforDetailActivity.this.finish();
			}
		});

		undersidebar = (RelativeLayout) findViewById(R.id.undersidebar);
		undersidebar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("appid", rdb.appid);
				String apptype=rdb.apphotflag;
				// Any flag other than "0", null included, opens HotGameDetailActivity; only "0"
				// opens HomeGameDetailActivity.
				if(apptype!="0"&&!"0".equals(apptype)){
					intent.setClass(InforDetailActivity.this,HotGameDetailActivity.class);
				}
				else{
					intent.setClass(InforDetailActivity.this,HomeGameDetailActivity.class);
				}
				startActivity(intent);
			}
		});
		iconimage = (ImageView) findViewById(R.id.iconimage);
		gamename = (TextView) findViewById(R.id.gamename);
		gametype = (TextView) findViewById(R.id.gametype);
		gamesize = (TextView) findViewById(R.id.gamesize);
		gamedownloads = (TextView) findViewById(R.id.gamedownloads);
		dlbtn = (Button) this.findViewById(R.id.dlbtn);
		operateing = this.findViewById(R.id.operateing);
		cp=(CircleProgress) operateing.findViewById(R.id.downprogress);
		// First poll runs one second after creation; the runnable then re-posts itself until
		// onDestroy removes it.
		h.postDelayed(progressRunnable, 1000);
		
		// Registered before refresh so the broadcast from the first page load is received.
		ajr = new AddJsReceiver();
		IntentFilter i = new IntentFilter();
		i.addAction(ADDJS_RESULT);
		registerReceiver(ajr, i);
		refresh();

	}

	// Polls the download state every second to update the buttons and the progress circle
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Downloading and waiting swap the plain button for the progress view; any other
			// status shows dlbtn, and the application styles it from that status.
			if (InforDetailActivity.this.detailApp.getStatus() == Constants.STATUS_DOWNLOADING) {
				dlbtn.setVisibility(View.INVISIBLE);
				operateing.setVisibility(View.VISIBLE);
				((Button) operateing.findViewById(R.id.statusbutton)).setText("下载中");
			} else if (InforDetailActivity.this.detailApp.getStatus() == Constants.STATUS_WAITING) {
				dlbtn.setVisibility(View.INVISIBLE);
				operateing.setVisibility(View.VISIBLE);
				((Button) operateing.findViewById(R.id.statusbutton)).setText("等待中");
			} else {
				dlbtn.setVisibility(View.VISIBLE);
				operateing.setVisibility(View.INVISIBLE);
				application.setByStatus(detailApp.getStatus(), dlbtn);
			}
			Log.i(TAG, detailApp.getStatus() + "");
			// The app id is only set in initPullWebView, so no database lookup happens before an
			// app-linked article has loaded.
			if (detailApp.getAppId() != null){
				Downloads down = DatabaseOperator.getInstance(InforDetailActivity.this).isDownExsitByAppId(detailApp.getAppId());
				if(down != null){
					int downlength = down.getDownLength();
					int filesize = down.getFileSize();
					// Float division avoids integer truncation: 300 of 1200 bytes gives 0.25, so
					// the progress is 25. With a file size of 0, the result is NaN or Infinity,
					// which the int cast turns into 0 or Integer.MAX_VALUE.
					float ratio = ((float) downlength) / ((float) filesize);
					int progress = (int)(ratio*100);
					cp.setMainProgress(progress);
				}
			}
			h.postDelayed(progressRunnable, 1000);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// A new receiver is built on each resume, bound to detailApp and dlbtn; onPause
		// unregisters it.
		updateStatusReceiver = new UpdateStatusReceiver4App(detailApp, dlbtn,
				this, true);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateStatusReceiver);
	}

	@Override
	protected void onDestroy() {
		// Stops the one-second polling and unregisters the receiver registered in onCreate.
		h.removeCallbacks(progressRunnable);
		unregisterReceiver(ajr);
		super.onDestroy();
	}

	private void refresh() {
		// Cleared so a failed request without usable cache cannot render the previous article.
		rdb = null;
		String url = String.format("http://api.example/app/getarticledetail?articleid=%s", articleid);
		httpClient.get(InforDetailActivity.this, url,
				new MsgpackHttpResponseHandler(InforDetailActivity.this, url,
						true) {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							parseData(response);
						} catch (JsonSyntaxException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} catch (JSONException e) {
							LogUtil.e(TAG, e.getMessage(), e);
						} finally {
							// Runs whether parsing succeeded or threw; with rdb still null, only
							// the spinner is hidden.
							initPullWebView();
							loading.setVisibility(View.GONE);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						try {
							String s = getCache();
							// No cache, or a cached value of "60", is handled like no data: the
							// request-failed image and the retry view are shown.
							if (s == null || "60".equals(s) || s == "60") {
								nodataornonet
										.setImageResource(R.drawable.requestfail);
								reload.setVisibility(View.VISIBLE);
								loading.setVisibility(View.GONE);
								LogUtil.e(TAG, e.getMessage(), e);
							} else {
								// The cached text goes through the same parsing as a live
								// response.
								JSONObject response = new JSONObject(s);
								parseData(response);
							}
						} catch (JSONException e1) {
							LogUtil.e(TAG, e1.getMessage(), e1);
						} finally {
							initPullWebView();
							loading.setVisibility(View.GONE);
						}
					}

					private void parseData(JSONObject response)
							throws JSONException {

						// The response wraps a status in "c" and the payload in "v"; a missing key
						// throws JSONException, which both callers catch and log.
						int code = response.getInt("c");
						if (code == 200) {
							JSONObject info = response.getJSONObject("v");
							Log.i(TAG, "info===" + info.toString());
							Gson gson = new Gson();
							rdb = gson.fromJson(info.toString(),
									ResourcesDetailBean.class);
						} else {
							// A non-200 code leaves rdb null and offers retry.
							reload.setVisibility(View.VISIBLE);
							loading.setVisibility(View.GONE);
						}
					}
				});
	}

	@SuppressLint("JavascriptInterface")
	public void initPullWebView() {
		if (rdb != null) {
			titleview.setText(rdb.title);
			mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
			mPullRefreshWebView.setArticleId(articleid);
			mWebView = mPullRefreshWebView.getRefreshableView();
			mWebView.getSettings().setJavaScriptEnabled(true);
			StringBuffer datas=new StringBuffer();
			// The content is wrapped in html tags and loaded with no base URL as UTF-8 HTML.
			datas.append("<html>").append(rdb.content).append("</html>");
			Log.i(TAG, "datas====="+datas.toString());
			mWebView.loadDataWithBaseURL(null, datas.toString(), "text/html" ,"UTF-8", null);
			// The name "imagelistner" must match the window object that the scripts injected by
			// addImageClickListner and addButtonClickLisener call.
			mWebView.addJavascriptInterface(new JavascriptInterface(this),
					"imagelistner");
			mWebView.setWebViewClient(new MyWebViewClient());
			// An appid other than "0", null included, shows the app bar and binds its download
			// controls.
			if(rdb.appid!="0"&&!"0".equals(rdb.appid)){
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, topLayout.getId());
				// Layout margins are in pixels; this keeps the web view 85 pixels above the bottom
				// so the app bar does not cover it.
				params.bottomMargin = 85;
				mPullRefreshWebView.setLayoutParams(params);
				undersidebar.setVisibility(View.VISIBLE);

				imageLoader.displayImage(rdb.appiconurl, iconimage, options);
				gamename.setText(rdb.apptitle);
				gametype.setText(rdb.appcategoryname);
				gamesize.setText(rdb.appsize);
				if(rdb.appdownloadcount!=null){
					gamedownloads.setText(rdb.appdownloadcount + "次下载");
				}
				detailApp.setAppId(rdb.appid);
				detailApp.setAppType(rdb.apphotflag);
				detailApp.setIconUrl(rdb.appiconurl);
				detailApp.setCategory(rdb.appcategoryname);
				detailApp.setSize(rdb.appsize);
				detailApp.setDownloadCount(rdb.appdownloadcount);
				detailApp.setAppName(rdb.apptitle);
				detailApp.setPackagename(rdb.apppackagename);
				detailApp.setApplink(rdb.applink);

				if(rdb.appversioncode!=null){
					// Integer.parseInt throws NumberFormatException if the version code is not a
					// plain integer.
					detailApp.setVersionCode(Integer.parseInt(rdb.appversioncode));
				}
				detailApp.setUpdateUrl(rdb.appdownloadurl);
				List<AppEntry> appentry = new ArrayList<AppEntry>();
				appentry.add(detailApp);
				// Passes detailApp to the application inside a one-item list before its status is
				// read for dlbtn.
				application.setStatus(appentry);
				application.setByStatus(detailApp.getStatus(), dlbtn);
				// The plain button and the progress view share detailApp, so either one acts on
				// the same download.
				dlbtn.setOnClickListener(new DownloadOnClickListener(this, detailApp));
				operateing.setOnClickListener(new DownloadOnClickListener(this, detailApp));

			}else{
				undersidebar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs after every finished page load and re-injects both click scripts into mWebView.
	 */
	private class AddJsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			addImageClickListner();
			addButtonClickLisener();
		}
	}

	// Makes every image in the page open the image viewer with all image urls
	private void addImageClickListner() {
		// The script collects every img src into one comma-terminated list, e.g. "a.png,b.png,",
		// and each click passes that list together with the clicked image's src to openImage.
		mWebView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "var imgurl='';"
				+ "if(objs!=null){"
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "imgurl+=objs[i].src+',';"
				+ "    objs[i].onclick=function()  "
				+ "    {" + "          window.imagelistner.openImage(imgurl,this.src);  "
				+ "    }  " + "}"
				+ "}" + "})()");
	}

	// Makes every button in the page call the download hook with its name
	private void addButtonClickLisener() {
		mWebView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"button\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "    objs[i].onclick=function()  "
				+ "    {" + "          window.imagelistner.download(this.name);  "
				+ "    }  " + "}"
				+ "})()");
	}

	public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void openImage(String img, String url) {
			System.out.println(img + "////");
			screenimages.clear();
			// Drops the trailing comma, then splits: "a.png,b.png," becomes two URLs. If the
			// clicked URL appears more than once, page keeps the last match.
			String[] imgarray = img.substring(0, img.length() - 1).split(",");
			for (int i = 0; i < imgarray.length; i++) {
				screenimages.add(imgarray[i]);
				if (imgarray[i].equals(url)) {
					page = i;
				}
			}
			// The viewer opens only while Constants.openImage is false; the start index goes in
			// the "type" extra.
			if (!Constants.openImage) {
				Intent intentm = new Intent();
				intentm.putExtra("groupid", "00000");
				intentm.putExtra("title", "");
				intentm.putExtra("type", page);
				intentm.putStringArrayListExtra("picurls", screenimages);
				intentm.setClass(InforDetailActivity.this,
						ArticleMitoDetailActivity.class);
				startActivity(intentm);
			}
		}

		@android.webkit.JavascriptInterface
		public void download(String img) {
			System.out.println(img);
			Toast.makeText(InforDetailActivity.this, "正在下载，请稍候！",
					Toast.LENGTH_LONG).show();
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Each finished load sends ADDJS_RESULT, which makes AddJsReceiver add the click
			// scripts to the new page.
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			Intent i = new Intent();
			i.setAction(ADDJS_RESULT);
			sendBroadcast(i);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the back button and returns true, so the default
		// back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Constants.loadingad) {
				Intent intent1 = new Intent();
				intent1.setClass(InforDetailActivity.this,
						Tab_MainActivity.class);
				startActivity(intent1);
			}
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
