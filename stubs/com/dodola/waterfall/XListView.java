/*
 * Stand-in for com.dodola.waterfall.XListView of the dodola waterfall library (not served by any
 * Maven registry): the pull-to-refresh and load-more list of PullLoadListView, in one column.
 */
package com.dodola.waterfall;

import android.content.Context;
import android.util.AttributeSet;

public class XListView extends PullLoadListView {

	/** The callbacks of the list: pulled to refresh, or asked to load the next page. */
	public interface IXListViewListener extends PullLoadListView.IXListViewListener {
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void stopRefresh() {
		onRefreshComplete();
	}
}
