package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * List of the picture section of the search results inside the results scroll view: as tall as all its rows, like MyListView.
 */
public class ImgListView extends MyListView {

	public ImgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
