/*
 * Binds search results (AppEntry) to search_apk_list_item rows with the same row logic as the
 * index list: a status-driven download button, reward, size, download count, hot-resource tag and
 * a rounded icon. Rows are cached per position in viewMap instead of reusing convertView. Tapping
 * a row opens HomeGameDetailActivity with the entry's app id, and both button views pass clicks to
 * a DownloadOnClickListener built for that entry. getView has nothing to show until addApps runs,
 * because the constructors leave the list empty.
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
import com.jalvonex.kuaiyou.activity.ActivitySearchApk;
import com.jalvonex.kuaiyou.activity.HomeGameDetailActivity;
import com.jalvonex.kuaiyou.activity.SearchRelActivity;
import com.jalvonex.kuaiyou.app.AppContext;
import com.jalvonex.kuaiyou.bean.AppEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.download.DownloadOnClickListener;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.jalvonex.kuaiyou.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchApkListAdapter  extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * A position reuses the View it was first inflated with for the adapter's lifetime, because
	 * entries are never removed.
	 */
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private List<AppEntry> mModels = new ArrayList<AppEntry>();
	ImageLoader imageLoader=ImageLoader.getInstance();
	private Context mContext;
	private DownloadOnClickListener dloc;
	/**
	 * The kuaiyou drawable covers an empty URL, loading and failure; icons are cached in memory
	 * and on disk and drawn with corner radius 20.
	 */
	private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.showImageForEmptyUri(R.drawable.kuaiyou)
	.showImageOnLoading(R.drawable.kuaiyou)
	.showImageOnFail(R.drawable.kuaiyou)
	.displayer(new RoundedBitmapDisplayer(20))
	.build();
	private AppContext application;
	/**
	 * models is not stored. The list stays empty until addApps.
	 */
	public SearchApkListAdapter(ActivitySearchApk activitySearchApk,
			List<AppEntry> models) {
		mInflater = LayoutInflater.from(activitySearchApk);
		mContext=activitySearchApk;
		application=(AppContext)mContext.getApplicationContext();
		dloc = new DownloadOnClickListener(activitySearchApk);
	}
	/**
	 * Same setup as the other constructor, for the related-search screen.
	 */
	public SearchApkListAdapter(SearchRelActivity searchRelActivity,
			List<AppEntry> models) {
		mInflater = LayoutInflater.from(searchRelActivity);
		mContext=searchRelActivity;
		application=(AppContext)mContext.getApplicationContext();
		dloc = new DownloadOnClickListener(searchRelActivity);
	}
	/**
	 * Keeps the caller's list object itself, so later changes to it, and clean() here, affect both
	 * sides.
	 */
	public void addApps(List<AppEntry> sapks) {
		mModels=sapks;
		notifyDataSetChanged();
	}

	public void clean() {
		mModels.clear();
	}

	public int getCount() {
		return mModels.size();
	}

	public Object getItem(int position) {
		return mModels.get(position);
	}

	class ViewHolder {
		RecyclingImageView iv;
		RecyclingImageView tag;
		TextView downloadCount;
		TextView abstracts;
		TextView size;
		TextView sItemTitle;
		TextView type;
		Button operate;
		View operateing;
		TextView reward;
		RelativeLayout itembg;
		TextView resTag;
	}

	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		// convertView is ignored; a row is inflated once per position and rebound on later calls.
		View view = viewMap.get(position);
		ViewHolder holder=null;
		if (view!=null&&view.getTag()!=null) {
			holder=(ViewHolder) view.getTag();
		}else {
			view = mInflater.inflate(R.layout.search_apk_list_item, null);
			holder=new ViewHolder();
			holder.itembg=(RelativeLayout)view.findViewById(R.id.itembg);
			holder.iv =(RecyclingImageView)view.findViewById(R.id.sItemIcon);
			holder.tag=(RecyclingImageView)view.findViewById(R.id.tag);
			holder.sItemTitle=(TextView)view.findViewById(R.id.sItemTitle);
			holder.type=(TextView)view.findViewById(R.id.type);
			holder.reward=(TextView)view.findViewById(R.id.reward);
			holder.size=(TextView)view.findViewById(R.id.size);
			holder.downloadCount=(TextView)view.findViewById(R.id.download_count);
			holder.resTag = (TextView)view.findViewById(R.id.resTag);
			holder.operate=(Button)view.findViewById(R.id.operate);
			holder.operateing=view.findViewById(R.id.operateing);
			view.setTag(holder);
		}
		final AppEntry model = mModels.get(position);
		final String appid=model.getAppId();

		//设置下载状态
		if(model.getStatus()==Constants.STATUS_DOWNLOADING){
			// Downloading and waiting show the in-progress view and differ only in its label. All
			// other statuses go to setByStatus on the operate button.
			holder.operate.setVisibility(View.INVISIBLE);
			holder.operateing.setVisibility(View.VISIBLE);
			Button wait=(Button)holder.operateing.findViewById(R.id.statusbutton);
			wait.setText("下载中");
		}else if(model.getStatus()==Constants.STATUS_WAITING){
				holder.operate.setVisibility(View.INVISIBLE);
				holder.operateing.setVisibility(View.VISIBLE);
				Button wait=(Button)holder.operateing.findViewById(R.id.statusbutton);
				wait.setText("等待中");
			} else { 
				holder.operate.setVisibility(View.VISIBLE);
				holder.operateing.setVisibility(View.INVISIBLE);
				application.setByStatus(model.getStatus(), holder.operate);
			}
		// Listeners are recreated on each bind so they carry the current model; unlike the index
		// list, no click-event constant is passed.
		holder.operate.setOnClickListener(new DownloadOnClickListener(mContext, model));
		holder.operateing.setOnClickListener(new DownloadOnClickListener(mContext, model));
		holder.itembg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent();
				intent.putExtra("appid", appid);
				intent.setClass(mContext, HomeGameDetailActivity.class);
				mContext.startActivity(intent);
			}
		});
		
		holder.sItemTitle.setText(model.getAppName());
		holder.type.setText(model.getCategory());
		// getPoint must be a base-10 integer string, or parseInt throws NumberFormatException; a
		// positive value fills the reward format string, and zero or below removes the label with
		// GONE.
		if(Integer.parseInt(model.getPoint(),10)>0)
		{
			holder.reward.setText(mContext.getString(R.string.reward,model.getPoint()));
		}else
		{
			holder.reward.setVisibility(View.GONE);
		}
		
		holder.size.setText(model.getSize());
		holder.downloadCount.setText(mContext.getString(R.string.download_count,model.getDownloadCount()));
		// An empty category leaves the row's earlier tag text in place; otherwise the category is
		// padded with one space on each side.
		if(!Utils.isEmpty(model.getHotResCategory())){
			holder.resTag.setText(" "+model.getHotResCategory()+" ");
		}
		imageLoader.displayImage(model.getIconUrl(), holder.iv,defaultOptions);
		return view;
	}
}
