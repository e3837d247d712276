package com.jalvonex.kuaiyou.selfViews;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Type of a field of the picture viewer (MitoDetailActivity) that nothing sets; a plain
 * RelativeLayout.
 */
public class InputMethodRelativeLayout extends RelativeLayout {

	public InputMethodRelativeLayout(Context context) {
		super(context);
	}
}
