/*
 * Animates a panel open or closed by sliding its bottom margin in its LinearLayout. The
 * constructor reads the current visibility to pick the direction, and applyTransformation steps
 * the margin each frame. A panel that was not VISIBLE opens to margin 0, and a visible one closes
 * to minus its height and then becomes GONE. The view must already sit in a LinearLayout, because
 * its params are cast to that type.
 */
package com.jalvonex.kuaiyou.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 展开或收起一个面板：面板收起时底边距为负的高度且 GONE，展开时底边距为 0
 */
public class ViewExpandAnimation extends Animation {
	private final View view;
	private final LinearLayout.LayoutParams params;
	private final int start;
	private final int end;

	public ViewExpandAnimation(View view) {
		setDuration(300);
		this.view = view;
		params = (LinearLayout.LayoutParams) view.getLayoutParams();
		boolean collapsed = view.getVisibility() != View.VISIBLE;
		start = params.bottomMargin;
		// Example: a visible panel 200px tall with margin 0 animates from 0 to -200. A GONE panel
		// with margin -200 animates from -200 to 0.
		end = collapsed ? 0 : -view.getHeight();
		// A GONE view is not drawn, so the animation could not run on it.
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			// Halfway through, going from 0 to -200, the margin is 0 + (-200 × 0.5) = -100.
			params.bottomMargin = start + (int) ((end - start) * interpolatedTime);
		} else {
			params.bottomMargin = end;
			// A non-zero end means a collapse, so only a closing panel is hidden at the last
			// frame.
			if (end != 0) {
				view.setVisibility(View.GONE);
			}
		}
		// The margin is written straight into the params, so a layout pass is needed for each
		// change to show.
		view.requestLayout();
	}
}
