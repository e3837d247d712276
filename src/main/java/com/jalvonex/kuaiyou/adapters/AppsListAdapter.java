/*
 * Binds a list of AppEntry records to index_list_item rows: addApps replaces the data and redraws,
 * and getView fills each row with name, category, reward, size, download count, description, icons
 * and a download button. Rows are cached in viewMap by position instead of reusing convertView, so
 * each position keeps its own inflated view. The button and the in-progress view both pass clicks
 * to DownloadOnClickListener. The row background opens HomeGameDetailActivity with the app id, and
 * idle button states come from AppContext.setByStatus.
 */
package com.jalvonex.kuaiyou.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The adapter owns this list: addApps copies elements into it, but getApps hands out this same
	 * instance, so a caller that changes it changes what the adapter shows.
	 */
	private List<AppEntry> mModels = new ArrayList<AppEntry>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private Context mContext;
	/**
	 * The kuaiyou drawable covers loading, failure and an empty URL; icons are cached in memory
	 * and on disk and drawn with rounded corners of radius 20.
	 */
	private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.kuaiyou)
			.showImageOnLoading(R.drawable.kuaiyou)
			.showImageOnFail(R.drawable.kuaiyou)
			.considerExifParams(true).cacheInMemory(true).cacheOnDisc(true)
			.displayer(new RoundedBitmapDisplayer(20)).build();

	public AppsListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
		mContext = context;
		// The application object must be an AppContext or this cast throws; getView needs it for
		// setByStatus.
		application=(AppContext)mContext.getApplicationContext();
	}

	public List<AppEntry> getApps() {
		return mModels;
	}

	/**
	 * Replaces rather than appends: clean() empties the list first, so calling addApps with lists
	 * of 3 and then 5 entries leaves 5 rows.
	 */
	public void addApps(List<AppEntry> list) {
		clean();
		mModels.addAll(list);
		notifyDataSetChanged();
	}

	/**
	 * No notifyDataSetChanged here, so the list view keeps its old count until something else
	 * refreshes it.
	 */
	public void clean() {
		mModels.clear();
	}

	public int getCount() {
		return mModels.size();
	}

	public Object getItem(int position) {
		return mModels.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView downloadCount;
		TextView abstracts;
		TextView size;
		TextView sItemTitle;
		TextView type;
		RecyclingImageView iv;
		RecyclingImageView tag;
		Button operate;
		View operateing;
		RelativeLayout itembg;
		TextView resTag;
		TextView reward;
	}
	/**
	 * Entries are added in getView and never removed, so a position keeps the same View object
	 * even after addApps swaps the data.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private AppContext application;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; a row is inflated only the first time a position is requested,
		// and later calls rebind the cached one.
		View view = viewMap.get(position);
		ViewHolder holder = null;
		if (view != null && view.getTag() != null) {
			holder = (ViewHolder) view.getTag();
		} else {
			view = mInflater.inflate(R.layout.index_list_item, null);
			holder = new ViewHolder();
			holder.itembg = (RelativeLayout) view.findViewById(R.id.itembg);
			holder.iv = (RecyclingImageView) view.findViewById(R.id.sItemIcon);
			holder.tag = (RecyclingImageView) view.findViewById(R.id.tag);
			holder.sItemTitle = (TextView) view.findViewById(R.id.sItemTitle);
			holder.type = (TextView) view.findViewById(R.id.type);
			holder.reward=(TextView) view.findViewById(R.id.reward);
			holder.size = (TextView) view.findViewById(R.id.size);
			holder.downloadCount = (TextView) view
					.findViewById(R.id.download_count);
			holder.abstracts = (TextView) view.findViewById(R.id.desc);
			holder.resTag = (TextView) view.findViewById(R.id.resTag);
			holder.operate = (Button) view.findViewById(R.id.operate);
			holder.operateing = view.findViewById(R.id.operateing);
			view.setTag(holder);
		}
		final AppEntry model = mModels.get(position);
		final String appid = model.getAppId();
		viewMap.put(position, view);
		//设置下载状态
		if (model.getStatus() == Constants.STATUS_DOWNLOADING) {
			// Downloading and waiting hide the operate button and show the in-progress view; they
			// differ only in the statusbutton label. INVISIBLE keeps the space, so the row height
			// does not change.
			holder.operate.setVisibility(View.INVISIBLE);
			holder.operateing.setVisibility(View.VISIBLE);
			Button wait = (Button) holder.operateing.findViewById(R.id.statusbutton);
			wait.setText("下载中");
		} else if (model.getStatus() == Constants.STATUS_WAITING) {
			holder.operate.setVisibility(View.INVISIBLE);
			holder.operateing.setVisibility(View.VISIBLE);
			Button wait = (Button) holder.operateing.findViewById(R.id.statusbutton);
			wait.setText("等待中");
		} else {
			holder.operate.setVisibility(View.VISIBLE);
			holder.operateing.setVisibility(View.INVISIBLE);
			// For any other status, AppContext sets the button's text or look from the status
			// code.
			application.setByStatus(model.getStatus(), holder.operate);
		}
		// Listeners are rebuilt on each bind so a click acts on the model now at this position,
		// not on one bound earlier to the cached row.
		holder.operate.setOnClickListener(new DownloadOnClickListener(mContext,
				model ,Constants.KUAIGAME_INDEX_DOWNLOAD_CLICK));
		
		holder.operateing.setOnClickListener(new DownloadOnClickListener(mContext,
				model ,Constants.KUAIGAME_INDEX_DOWNLOAD_CLICK));
		holder.itembg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(Constants.KUAIGAME_INDEX_ITEM_CLICK);
				Intent intent = new Intent();
				intent.putExtra("appid", appid);
				intent.setClass(mContext, HomeGameDetailActivity.class);
				mContext.startActivity(intent);
			}
		});
		holder.sItemTitle.setText(model.getAppName());
		holder.type.setText(model.getCategory());
		// A point of null or "0" hides the reward label; any other string, even "00", is shown
		// through the reward format string.
		if(null==model.getPoint()||"0".equals(model.getPoint()))
		{
			holder.reward.setVisibility(View.GONE);
		}else
		{
			holder.reward.setVisibility(View.VISIBLE);
			holder.reward.setText(mContext.getString(R.string.reward,model.getPoint()));
		}
		holder.size.setText(model.getSize());
		holder.downloadCount.setText(mContext.getString(
				R.string.download_count, model.getDownloadCount()));
		holder.abstracts.setText(model.getAbstracts());
		// An empty category clears the text so a rebound row does not keep an old tag; otherwise
		// it gets one space on each side.
		if (Utils.isEmpty(model.getHotResCategory())) {
			holder.resTag.setText("");
		} else {
			holder.resTag.setText(" " + model.getHotResCategory() + " ");
		}
		imageLoader.displayImage(model.getIconUrl(),
				holder.iv, defaultOptions);
		// The corner tag uses the shared Constants.mOptions and is hidden with GONE when there is
		// no tag URL.
		if (!Utils.isEmpty(model.getTagUrl())) {
			holder.tag.setVisibility(View.VISIBLE);
			imageLoader.displayImage(model.getTagUrl(),
					holder.tag, Constants.mOptions);
		} else {
			holder.tag.setVisibility(View.GONE);
		}
		return view;
	}
}
