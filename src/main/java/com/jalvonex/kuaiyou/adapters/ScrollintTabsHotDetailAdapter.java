package com.jalvonex.kuaiyou.adapters;

import android.app.Activity;

/**
 * Tabs of the hot game detail and game news screens; made as ScrollingTabsAdapter makes them.
 */
public class ScrollintTabsHotDetailAdapter extends ScrollingTabsAdapter {

	public ScrollintTabsHotDetailAdapter(Activity activity, String[] titles) {
		super(activity, titles);
	}
}
