/*
 * Builds each tab of a scrolling tab strip as a centred TextView holding the title at a given
 * position. Its text colour follows the selected state.
 */
package com.jalvonex.kuaiyou.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Tabs of a ScrollableTabView: one text per title; a selected tab's text is blue.
 */
public class ScrollingTabsAdapter implements TabAdapter {
	private final Activity activity;
	private final String[] titles;

	public ScrollingTabsAdapter(Activity activity, String[] titles) {
		this.activity = activity;
		this.titles = titles;
	}

	@Override
	public View getView(int position) {
		TextView tab = new TextView(activity);
		tab.setText(titles[position]);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Converts 12dp to pixels. For example, at density 2.0 this is 24px on the left and right
		// and 12px on the top and bottom.
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		tab.setPadding(padding, padding / 2, padding, padding / 2);
		// The first matching state wins, so the selected state is listed first. The empty state
		// set matches every other case and gives grey.
		tab.setTextColor(new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected }, new int[0] },
				new int[] { 0xFF33B5E5, 0xFF666666 }));
		return tab;
	}
}
