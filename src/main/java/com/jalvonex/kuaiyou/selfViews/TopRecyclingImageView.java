package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of a home banner page that the image loader fills.
 */
public class TopRecyclingImageView extends ImageView {

	public TopRecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
