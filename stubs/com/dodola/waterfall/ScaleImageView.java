/*
 * Stand-in for com.dodola.waterfall.ScaleImageView of the dodola waterfall library (not served by
 * any Maven registry): an image view as wide as its column whose height keeps the picture's
 * proportions (the size given by setImageWidth/setImageHeight, else the drawable's).
 */
package com.dodola.waterfall;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
	private int imageWidth, imageHeight;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int w) {
		imageWidth = w;
		requestLayout();
	}

	public void setImageHeight(int h) {
		imageHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = imageWidth, h = imageHeight;
		Drawable d = getDrawable();
		if ((w <= 0 || h <= 0) && d != null) {
			w = d.getIntrinsicWidth();
			h = d.getIntrinsicHeight();
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (w <= 0 || h <= 0 || width == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(width, width * h / w);
	}
}
