package com.jalvonex.kuaiyou.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jalvonex.kuaiyou.activity.ArticleMitoDetailActivity;

/**
 * Picture of the article and screenshot gallery (ArticleMitoDetailActivity): zoom and move as
 * TouchImageView; a single tap calls that activity's onSingleTapUpView. It sends no broadcast.
 */
public class TouchArticleImageView extends TouchImageView {

	public TouchArticleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onTap(MotionEvent e) {
		if (activity instanceof ArticleMitoDetailActivity) {
			((ArticleMitoDetailActivity) activity).onSingleTapUpView(e);
		}
	}

	@Override
	protected void onImageMoved(float dx, float dy) {
	}
}
