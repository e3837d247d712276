/*
 * Lists stored search keywords and lets the user run them again or wipe them all. The list is read
 * from the shared DatabaseOperator when the view is built, and updateList reloads it whole when
 * the host asks. Tapping an entry calls startSearch on the host, which must be an ActivitySearch.
 * The clear bar deletes the history rows and empties the adapter.
 */
package com.jalvonex.kuaiyou.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonex.kuaiyou.R;
import com.jalvonex.kuaiyou.activity.ActivitySearch;
import com.jalvonex.kuaiyou.database.DatabaseOperator;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryFragment extends Fragment {

	/** 用于展示搜索历史记录清单的 */
	private ListView listView;
	private HistoryAdapter mAdapter;
	private DatabaseOperator db;
	private Activity activity;
	private LinearLayout clear;

	public static SearchHistoryFragment newInstance() {
		return new SearchHistoryFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		// Fetched once here so onCreateView, the clear handler and updateList all use the same
		// database operator.
		db = DatabaseOperator.getInstance(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_search_history, container,
				false);
		listView = (ListView) view.findViewById(R.id.search_history);
		clear = (LinearLayout) view.findViewById(R.id.clear);
		// Deletes the stored rows and then empties the adapter. The adapter keeps its own copy of
		// the keywords, so it would otherwise still show the old entries.
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				db.deleteData("search_history", null, null);
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}
		});
		List<String> keys = db.getAllKeywords();
		mAdapter = new HistoryAdapter(keys);
		listView.setAdapter(mAdapter);
		return view;
	}

	/**
	 * Does nothing until onCreateView has built the adapter. After that it replaces the shown list
	 * with a fresh read instead of appending to it.
	 */
	public void updateList() {
		if (mAdapter != null) {
			List<String> keys = db.getAllKeywords();
			mAdapter.addKeywords(keys);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	class HistoryAdapter extends BaseAdapter {

		/**
		 * Filled by copying elements, so later changes to the caller's list do not reach the
		 * adapter.
		 */
		List<String> keywords = new ArrayList<String>();
		LayoutInflater vi;

		public HistoryAdapter(List<String> keywords) {
			this.keywords.addAll(keywords);
			vi = LayoutInflater.from(activity);
		}

		/**
		 * Does not notify the list view. The clear handler notifies on its own, and addKeywords
		 * notifies after refilling.
		 */
		public void clear() {
			keywords.clear();
		}

		public void addKeywords(List<String> keywords) {
			clear();
			this.keywords.addAll(keywords);
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return keywords.size();
		}

		@Override
		public Object getItem(int position) {
			return keywords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder viewHolder;
			// Also inflates a new row when a recycled view carries no Holder tag, so the cast in
			// the else branch only ever sees a Holder.
			if (convertView == null || convertView.getTag() == null) {
				viewHolder = new Holder();
				convertView = vi.inflate(R.layout.search_history_list_item, null);
				viewHolder.keyword = (TextView) convertView.findViewById(R.id.keyword);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (Holder) convertView.getTag();
			}
			viewHolder.keyword.setText(keywords.get(position));
			// A new listener is set on every bind, so a recycled row searches for the keyword now
			// at its position and not one it showed earlier.
			viewHolder.keyword.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ActivitySearch) activity).startSearch(keywords.get(position), false);
				}
			});
			return convertView;
		}

	}

	/**
	 * Caches the row's TextView in the view tag so recycled rows skip findViewById.
	 */
	static class Holder {
		TextView keyword;
	}

}
