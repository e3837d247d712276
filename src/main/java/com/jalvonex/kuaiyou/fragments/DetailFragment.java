/*
 * Shows the detail page of one app or game: its icon, star score, size, download count, reward
 * points, a screenshot strip, a foldable description, a tag, a row of related apps, and a download
 * button whose look follows the download status. The host activity feeds it through the setters
 * (detail bean, AppEntry, error code and one of the two activity references) and then calls
 * refreshView. With a bean, refreshView fills the views, wires the download listeners and starts a
 * once-a-second poll of the download record. Without one, it shows the reload panel, whose click
 * asks the host activity to refresh. onDestroy stops the poll and unregisters the status receiver.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ArticleMitoDetailActivity;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.HotGameDetailActivity;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.bean.HomeDetailInfoBean;
import com.jalvonex.kuaiyou.broadcast.UpdateStatusReceiver4App;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.database.DatabaseOperator;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.download.Downloads;
import com.jalvonex.kuaiyou.selfViews.CircleProgress;
import com.jalvonex.kuaiyou.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 详情界面
 */
public class DetailFragment extends Fragment {
	private static final String TAG = "DetailFragment";

	/**
	 * Static, so it is shared by every instance and outlives each fragment; each onCreateView
	 * overwrites the same key with a freshly decoded poster.
	 */
	public static HashMap<String, Bitmap> imagesCache = new HashMap<String, Bitmap>();
	/**
	 * The reload click calls refresh on whichever of these two host references is non-null, and on
	 * both if both are set.
	 */
	private HotGameDetailActivity hotgda;
	private HomeGameDetailActivity homegda;
	private View detailView;
	private Activity activity;

	private Button dlbtn;
	private View operateing;
	CircleProgress cp;
	private TextView dlstatus;

	private LinearLayout ll_rush;
	private LinearLayout ll_rush2;
	private TextView briefup;
	private TextView resTag;
	String titles;
	private Button unfoldbtn;
	private Button unfoldbtnold;
	List<String> urls = new ArrayList<String>();
	List<String> iconurls = new ArrayList<String>();

	DisplayImageOptions options;
	WebView mWebView;

	private String brief;
	/**
	 * initView sets a random whole number from 1 to 5 (Math.random()*5+1 lies in [1,6) and is
	 * truncated); refreshView overwrites it with the parsed score.
	 */
	private float rank = 0;
	/**
	 * 1 shows the no-data image and 2 the request-failed image; any other value leaves the reload
	 * image as it is.
	 */
	private int noDataOrnoNet = 0;
	/**
	 * When this is null, refreshView shows the reload panel instead of the content.
	 */
	private HomeDetailInfoBean detailInfo = null;

	String updatetime, content;

	private ImageView iconImage, nodataornonet, imageView1, imageView2,
			imageView3, imageView4, imageView5;
	private RelativeLayout dlinfo;
	private TextView gameName, gameType, gameSize, gameDownloads, versionnum,
			installm;
	private View loading, reload;
	private AppContext application;

	private UpdateStatusReceiver4App updateStatusReceiver;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * 点击判断
	 */
	private boolean isClickBtn = false;
	/**
	 * Nothing in this class assigns it, so the screenshot viewer always receives false.
	 */
	private boolean isrotation = false;
	/**
	 * Takes no arguments; all data arrives later through the setters.
	 */
	public static DetailFragment newInstance() {
		return new DetailFragment();

	}

	/**
	 * Images with an empty or failing URL fall back to the shadow drawable, and RGB_565 stores two
	 * bytes per pixel instead of four.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.shadow)
				.showImageOnFail(R.drawable.shadow)
				.considerExifParams(true)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The application class must be AppContext, or this cast throws ClassCastException.
		application = (AppContext) activity.getApplicationContext();

	}

	public void setHotGameDetailActivity(HotGameDetailActivity hotc) {
		hotgda = hotc;
	}

	public void setHomeGameDetailActivity(HomeGameDetailActivity homec) {
		homegda = homec;
	}

	public void setnoDataOrnoNet(int type) {
		noDataOrnoNet = type;
	}

	public void setDetailInfo(HomeDetailInfoBean info) {
		detailInfo = info;

	}

	/**
	 * Starts as an empty entry so that onResume and the poll have an object to query before
	 * setAppEntry is called.
	 */
	public AppEntry detailApp = new AppEntry();

	public void setAppEntry(AppEntry ae) {
		detailApp = ae;

	}

	/**
	 * Copies the whole stream into memory in 4 KB chunks. For example, a 10,000-byte stream takes
	 * reads of 4096, 4096 and 1808 bytes, and the next read returns -1.
	 */
	public static byte[] readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 4];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outSteam.write(buffer, 0, len);
		}
		outSteam.close();
		inStream.close();
		return outSteam.toByteArray();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		detailView = inflater.inflate(R.layout.detail, null);
		Bitmap image = BitmapFactory.decodeResource(getResources(),
				R.drawable.default_movie_post);
		imagesCache.put("background_non_load", image);
		// Views must be bound here before refreshView runs, although refreshView also calls
		// initView again itself.
		initView();
		return detailView;

	}

	/**
	 * Requires detailView to be inflated already. Calling it again re-binds the same views,
	 * installs a new reload listener and re-rolls rank.
	 */
	public void initView() {
		loading = detailView.findViewById(R.id.loading);
		reload = detailView.findViewById(R.id.reload);
		// Swaps the reload panel for the spinner and asks the host to fetch again; the host is
		// then expected to call refreshView with the result.
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reload.setVisibility(View.GONE);
				loading.setVisibility(View.VISIBLE);
				if (hotgda != null) {
					hotgda.refresh();
				}
				if (homegda != null) {
					homegda.refresh();
				}
			}
		});
		nodataornonet = (ImageView) reload.findViewById(R.id.nodataornonet);

		dlinfo = (RelativeLayout) detailView.findViewById(R.id.dlinfo);
		// Having a click listener makes the panel clickable, so it takes taps that would otherwise
		// reach views behind it.
		dlinfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		dlbtn = (Button) detailView.findViewById(R.id.dlbtn);
		operateing = detailView.findViewById(R.id.operateing);
		// The progress ring sits inside the operateing panel, which replaces dlbtn while a
		// download is running or waiting.
		cp = (CircleProgress) operateing.findViewById(R.id.downprogress);
		dlstatus = (TextView) detailView.findViewById(R.id.dlstatus);

		ll_rush = (LinearLayout) detailView.findViewById(R.id.ll_rush);
		ll_rush2 = (LinearLayout) detailView.findViewById(R.id.ll_rush2);
		briefup = (TextView) detailView.findViewById(R.id.briefup);
		resTag = (TextView) detailView.findViewById(R.id.resTag);
		unfoldbtn = (Button) detailView.findViewById(R.id.unfoldbtn);
		unfoldbtnold = (Button) detailView.findViewById(R.id.unfoldbtn_old);
		rank = (int) (Math.random() * 5 + 1);

		iconImage = (ImageView) detailView.findViewById(R.id.iconimage);
		imageView1 = (ImageView) detailView.findViewById(R.id.imageView1);
		imageView2 = (ImageView) detailView.findViewById(R.id.imageView2);
		imageView3 = (ImageView) detailView.findViewById(R.id.imageView3);
		imageView4 = (ImageView) detailView.findViewById(R.id.imageView4);
		imageView5 = (ImageView) detailView.findViewById(R.id.imageView5);

		gameName = (TextView) detailView.findViewById(R.id.name);
		gameType = (TextView) detailView.findViewById(R.id.gametype);

		gameSize = (TextView) detailView.findViewById(R.id.gamesize);
		gameDownloads = (TextView) detailView.findViewById(R.id.gamedownloads);
		versionnum = (TextView) detailView.findViewById(R.id.versionnum);
		installm = (TextView) detailView.findViewById(R.id.installm);

		Log.i(TAG, "onCreateView");
	}

	/**
	 * Downloading and waiting show the progress panel with a status label; every other status
	 * shows the plain button and lets AppContext.setByStatus style it. It then reads the download
	 * record to set the ring.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// 状态 1: 下载中, 2: 等待中
			if (detailApp.getStatus() == Constants.STATUS_DOWNLOADING) {
				dlbtn.setVisibility(View.INVISIBLE);
				operateing.setVisibility(View.VISIBLE);
				Button onButton = (Button) operateing
						.findViewById(R.id.statusbutton);
				onButton.setText("下载中");

			} else if (detailApp.getStatus() == Constants.STATUS_WAITING) {
				dlbtn.setVisibility(View.INVISIBLE);
				operateing.setVisibility(View.VISIBLE);
				final Button onButton = (Button) operateing
						.findViewById(R.id.statusbutton);
				onButton.setText("等待中");

			} else {
				dlbtn.setVisibility(View.VISIBLE);
				operateing.setVisibility(View.INVISIBLE);
				application.setByStatus(detailApp.getStatus(), dlbtn);
			}
			Log.i(TAG, detailApp.getStatus() + "");

			DatabaseOperator dbOper = DatabaseOperator
					.getInstance(activity);

			// Null when no download record exists for this app, in which case the ring keeps its
			// last value.
			Downloads down = dbOper.isDownExsitByAppId(detailApp.getAppId());

			if (down != null) {
				int downlength = down.getDownLength();
				int filesize = down.getFileSize();
				// For example, 3,000,000 of 12,000,000 bytes gives 0.25, so the ring shows 25.
				float ratio = (float) downlength / (float) filesize;
				int progress = (int) (ratio * 100);
				cp.setMainProgress(progress);

			}

			// Reposting itself turns this into a poll that runs once a second until onDestroy
			// removes it, refreshing both the button state and the ring progress.
			h.postDelayed(progressRunnable, 1000);
		}
	};

	/**
	 * Created on the fragment's main thread, so the poll runs on the UI thread and may touch views
	 * directly.
	 */
	private Handler h = new Handler();

	// Activity启动后就会调用这个函数
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d(TAG, "onResume");

		// Only broadcasts once a real entry with an id is set, sending its current status so that
		// listeners for SET_STATUS_ACTION can sync.
		if (detailApp.getAppId() != null) {
			Intent it = new Intent();
			it.setAction(Constants.SET_STATUS_ACTION);
			it.putExtra("status", detailApp.getStatus());
			it.putExtra("appId", detailApp.getAppId());
			activity.sendBroadcast(it);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");

	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d(TAG, "onDestroyView");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Without this, the self-reposting poll would keep running and touching views after the
		// fragment is gone.
		h.removeCallbacks(progressRunnable);
		if (updateStatusReceiver != null) {
			activity.unregisterReceiver(updateStatusReceiver);
		}

	}

	/**
	 * Either fills the page from detailInfo and returns early, or falls through to the reload
	 * panel.
	 */
	public void refreshView(String appid) {

		initView();

		if (detailInfo != null) {
			reload.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);
			imageLoader.displayImage(detailInfo.iconurl, iconImage, options);
			// The score must be numeric text; Float.parseFloat throws on null or on text that is
			// not a number.
			rank = Float.parseFloat(detailInfo.score);
			// Star i turns half (star_ban) when rank lies strictly between i-1 and i, and full
			// when rank is at least i; otherwise it keeps its layout image. For example, 3.5 gives
			// three full stars, a half fourth star and an untouched fifth.
			if (rank > 0 && rank < 1)
				imageView1.setImageResource(R.drawable.star_ban);
			if (rank >= 1)
				imageView1.setImageResource(R.drawable.star_light);
			if (rank > 1 && rank < 2)
				imageView2.setImageResource(R.drawable.star_ban);
			if (rank >= 2)
				imageView2.setImageResource(R.drawable.star_light);
			if (rank > 2 && rank < 3)
				imageView3.setImageResource(R.drawable.star_ban);
			if (rank >= 3)
				imageView3.setImageResource(R.drawable.star_light);
			if (rank > 3 && rank < 4)
				imageView4.setImageResource(R.drawable.star_ban);
			if (rank >= 4)
				imageView4.setImageResource(R.drawable.star_light);
			if (rank > 4 && rank < 5)
				imageView5.setImageResource(R.drawable.star_ban);
			if (rank >= 5)
				imageView5.setImageResource(R.drawable.star_light);

			gameName.setText(detailInfo.title);
			gameType.setText(detailInfo.category);

			gameSize.setText(detailInfo.size);
			gameDownloads.setText(detailInfo.downloadcount + "次下载");
			versionnum.setText(detailInfo.version);
			// A point value of "0" hides the reward line; any other value is formatted into
			// R.string.reward.
			if ("0".equals(detailInfo.point) || detailInfo.point == "0") {
				installm.setVisibility(View.GONE);
			} else {
				installm.setVisibility(View.VISIBLE);
				installm.setText(activity.getString(R.string.reward,
						detailInfo.point));
			}

			// Cleared first so that repeated refreshes do not stack duplicate screenshots.
			ll_rush.removeAllViews();
			for (int i = 0; i < detailInfo.screenimages.size(); i++) {
				View view = LayoutInflater.from(activity).inflate(
						R.layout.gameimage, null);
				ImageView gi = (ImageView) view.findViewById(R.id.gameimage);
				// Every screenshot opens the same viewer with the full list of images, not only
				// the one tapped.
				gi.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("groupid", "0000");
						i.putExtra("isrotation", isrotation);
						i.putExtra("title", detailInfo.title);

						i.putStringArrayListExtra("picurls",
								detailInfo.screenimages);
						i.setClass(activity, ArticleMitoDetailActivity.class);
						activity.startActivity(i);
					}
				});

				imageLoader.displayImage(detailInfo.screenimages.get(i), gi,
						options);

				ll_rush.addView(view);

			}

			// 设置简介
			brief = detailInfo.appdesc;
			Log.e("DetailFragment", "html字符串转义后====="
					+ Utils.subStringHTML(brief, 100,"..."));
			final String descdown;
			final String descup;
			// descdown holds the full text and descup a preview. HTML text (anything containing
			// "<") is cut by Utils.subStringHTML with 100 and "...". Plain text of 50 or more
			// characters keeps its first 45, so 60 characters become 45, and shorter text is kept
			// whole.
			if (brief == null || "".equals(brief)) {
				descdown = "";
				descup = "";
			} else {
				descdown = brief;
				if (Utils.containsAny(brief, "<")) {
					descup=Utils.subStringHTML(brief, 100,"...");
					
				} else {
					descup = descdown.substring(0, (descdown.length() >= 50) ? 45
							: descdown.length());
				}

			}
			// Lets long unfolded text scroll inside the TextView.
			briefup.setMovementMethod(ScrollingMovementMethod.getInstance());
			if (Utils.containsAny(brief, "<")) {
				briefup.setText(Html.fromHtml(descup));
			} else {
				briefup.setText(descup + "...");
			}

			// Each tap flips isClickBtn: true shows the full text with the up arrow, and false
			// shows the preview with the down arrow.
			unfoldbtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isClickBtn = !isClickBtn;
					if (isClickBtn) {
						unfoldbtnold.setBackgroundResource(R.drawable.desc_up);
						if (Utils.containsAny(brief,"<")) {
							briefup.setText((Html.fromHtml(descdown)));
						}else {
							briefup.setText(descdown);
						}
						
					} else {
						unfoldbtnold
								.setBackgroundResource(R.drawable.desc_down);
						if (Utils.containsAny(brief,"<")) {
							briefup.setText((Html.fromHtml(descup)));
						}else {
							briefup.setText(descup + "...");
						}
					}

				}
			});

			if (!Utils.isEmpty(detailInfo.hotrescategory)) {
				// The surrounding spaces pad the tag text inside its background.
				resTag.setText(" " + detailInfo.hotrescategory + " ");
			} else {
				resTag.setText("");
			}
			ll_rush2.removeAllViews();

			// A null list skips the related-apps row, leaving it empty after the removeAllViews
			// call above.
			if (detailInfo.relevance != null) {
				for (int i = 0; i < detailInfo.relevance.size(); i++) {
					// The index is copied into a final variable so each click listener opens its
					// own entry.
					final int n = i;
					View view = LayoutInflater.from(activity).inflate(
							R.layout.imageitem, null);
					ImageView imagei = (ImageView) view
							.findViewById(R.id.iconimage); // 取得控件
					imagei.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("appid",
									detailInfo.relevance.get(n).appid);
							String apptype = detailInfo.relevance.get(n).apptype;
							// apptype "0" opens the home-style detail screen; any other value
							// opens the hot-style one.
							if (apptype == "0" || "0".equals(apptype)) {
								intent.setClass(activity,
										HomeGameDetailActivity.class);
							} else {
								intent.setClass(activity,
										HotGameDetailActivity.class);
							}
							activity.startActivity(intent);

						}
					});

					imageLoader.displayImage(detailInfo.relevance.get(i).iconurl, imagei, options);
					TextView tv = (TextView) view.findViewById(R.id.iconname);
					tv.setText(detailInfo.relevance.get(i).title);
					ll_rush2.addView(view);

				}

			}

			// Styles the button right away instead of waiting one second for the first poll tick.
			application.setByStatus(detailApp.getStatus(), dlbtn);
			// The button and the progress panel get listeners bound to the same detailApp, so
			// setAppEntry must be called before refreshView.
			dlbtn.setOnClickListener(new DownloadOnClickListener(activity,
					detailApp));
			operateing.setOnClickListener(new DownloadOnClickListener(activity,
					detailApp));
			// A refresh replaces the receiver and the poll of the earlier one.
			if (updateStatusReceiver != null) {
				activity.unregisterReceiver(updateStatusReceiver);
			}
			updateStatusReceiver = new UpdateStatusReceiver4App(detailApp, dlbtn,
					activity, true);
			h.removeCallbacks(progressRunnable);
			// Any earlier poll is removed first so that only one poll is ever queued; the first
			// tick comes after one second.
			h.postDelayed(progressRunnable, 1000);

			// Returning here keeps the error-panel code below from hiding the content just shown.
			return;
		}

		// Reached only without a detail bean: choose the error image, then show the reload panel
		// in place of the spinner.
		if (noDataOrnoNet == 1) {
			nodataornonet.setImageResource(R.drawable.req_net_no_data);
		} else if (noDataOrnoNet == 2) {
			nodataornonet.setImageResource(R.drawable.requestfail);
		}
		reload.setVisibility(View.VISIBLE);
		loading.setVisibility(View.GONE);
	}

}
