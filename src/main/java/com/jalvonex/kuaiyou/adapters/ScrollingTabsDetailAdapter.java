package com.jalvonex.kuaiyou.adapters;

import android.app.Activity;

/**
 * Tabs of the game detail screen; made as ScrollingTabsAdapter makes them.
 */
public class ScrollingTabsDetailAdapter extends ScrollingTabsAdapter {

	public ScrollingTabsDetailAdapter(Activity activity, String[] titles) {
		super(activity, titles);
	}
}
