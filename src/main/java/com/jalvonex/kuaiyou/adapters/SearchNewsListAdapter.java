/*
 * Lists news search results in the shared news row layout, one row per entry. It loads the row
 * image through the image loader, and a tap opens the article by its id. clean and addBookList
 * replace or extend the list and refresh the view.
 */
package com.jalvonex.kuaiyou.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.InforDetailActivity;
import com.jalvonex.kuaiyou.bean.SearchNewsEntry;
import com.jalvonex.kuaiyou.constant.Constants;
import com.jalvonex.kuaiyou.selfViews.RecyclingImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * News search results, in the news row layout (image, title, summary). Tapping a row opens the
 * article in InforDetailActivity.
 */
public class SearchNewsListAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<SearchNewsEntry> news = new ArrayList<SearchNewsEntry>();

	public SearchNewsListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * Empties the list, for example before the results of a new search are shown.
	 */
	public void clean() {
		news.clear();
		notifyDataSetChanged();
	}

	/**
	 * Appends the entries (a null list adds nothing).
	 */
	public void addBookList(ArrayList<SearchNewsEntry> list) {
		if (list != null) {
			news.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int position) {
		return news.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id because entries carry no numeric id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row without a holder tag is inflated again rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			// Inflating with a null parent drops the root's layout params from XML; the list gives
			// the row its own.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gamenews_list_item, null);
			holder = new ViewHolder();
			holder.iv = (RecyclingImageView) convertView.findViewById(R.id.sItemIcon);
			holder.title = (TextView) convertView.findViewById(R.id.sItemTitle);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The final entry is captured by the click listener below.
		final SearchNewsEntry entry = news.get(position);
		holder.title.setText(entry.getTitle());
		holder.desc.setText(entry.getSummary());
		ImageLoader.getInstance().displayImage(entry.getImgurl(), holder.iv, Constants.mOptions);
		// The listener is set again on every bind, so a recycled row opens its current entry, not
		// the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, InforDetailActivity.class);
				intent.putExtra("articleid", entry.getArticleid());
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		RecyclingImageView iv;
		TextView title;
		TextView desc;
	}
}
