package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of the splash screen's loading ad.
 */
public class LoadingImageView extends ImageView {

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
