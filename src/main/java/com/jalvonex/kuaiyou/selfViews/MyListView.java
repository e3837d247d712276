package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List of a search result section (apps, news) inside the results scroll view: it is as tall as all its rows, so the scroll view scrolls them.
 */
public class MyListView extends ListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
