package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Tab strip of the search tab (hot words, history); it works as ScrollableTabView.
 */
public class SearchScrollableTabView extends ScrollableTabView {

	public SearchScrollableTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
