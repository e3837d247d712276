/*
 * Feeds picture search results (SearchPicEntry) to a list as xlistview_item rows, each with a
 * ScaleImageView and a title, and loads each image through the shared ImageLoader. Tapping a row
 * opens MitoDetailActivity with the entry's group id. addlist appends further results and redraws.
 */
package com.jalvonex.kuaiyou.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivitySearchPic;
import com.jalvonex.kuaiyou.activity.MitoDetailActivity;
import com.jalvonex.kuaiyou.bean.SearchPicEntry;
import com.jalvonex.kuaiyou.selfViews.ImgListView;
import com.dodola.waterfall.ScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class SearchPicXListAdapter extends BaseAdapter {

	private List<SearchPicEntry> picModels = new ArrayList<SearchPicEntry>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Images are cached on disk only, stretched to the view's exact size and decoded as RGB_565,
	 * which takes half the memory per pixel of ARGB_8888; beauty_item_loading covers empty,
	 * loading and failed loads.
	 */
	private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(false).cacheOnDisc(true)
			.showImageForEmptyUri(R.drawable.beauty_item_loading)
			.showImageOnLoading(R.drawable.beauty_item_loading)
			.showImageOnFail(R.drawable.beauty_item_loading)
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	/**
	 * Keeps the caller's list object, so addlist appends into that same list.
	 */
	public SearchPicXListAdapter(Context context, ArrayList<SearchPicEntry> mPic) {
		mContext = context;
		picModels = mPic;
	}
	public SearchPicXListAdapter(Context context, ImgListView listView, ArrayList<SearchPicEntry> mPic) {
		mContext = context;
		picModels = mPic;
		mListView=listView;
	}
	/**
	 * Uses the empty list created with the field until addlist fills it.
	 */
	public SearchPicXListAdapter(ActivitySearchPic context) {
		mContext = context;
	}
	class ViewHolder {
		ScaleImageView imageView;
		TextView contentView;
		TextView timeView;
	}
	private Context mContext;
	private ImgListView mListView;
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SearchPicEntry spic = picModels.get(position);
		ViewHolder holder;

		// Standard convertView reuse: a holder is created only for a freshly inflated row.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.xlistview_item, null);
			holder = new ViewHolder();
			holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
			holder.contentView = (TextView) convertView.findViewById(R.id.news_title);
			convertView.setTag(holder);
		}
		//图贴二级页面
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentm=new Intent();
				intentm.putExtra("groupid", spic.getGroupid());
				intentm.setClass(mContext,
						MitoDetailActivity.class);
				mContext.startActivity(intentm);
			}
		});
		// Stored width and height are applied only when the list holds one entry; with two or more
		// entries the image view keeps its current size. When present, both values must parse as
		// integers.
		if(picModels.size() > 1)
		{
		}else
		{
			if(spic.getWidth()!="" && !"".equals(spic.getWidth()) && spic.getWidth()!=null )
			{
				holder.imageView.setImageWidth(Integer.parseInt(spic.getWidth()));
			}
			if(spic.getHeight()!="" && !"".equals(spic.getHeight()) && spic.getHeight()!=null )
			{
				holder.imageView.setImageHeight(Integer.parseInt(spic.getHeight()));
			}
		}
		
		holder.contentView.setText(spic.getTitle());
		imageLoader.displayImage(spic.getImageurl(), holder.imageView, defaultOptions);
        return convertView;
	}

	@Override
	public int getCount() {
		return picModels.size();
	}

	@Override
	public Object getItem(int position) {
		return picModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public void addlist(List<SearchPicEntry> list) {
		picModels.addAll(list);
		notifyDataSetChanged();
	}
}
