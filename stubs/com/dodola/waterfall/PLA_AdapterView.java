/*
 * Stand-in for com.dodola.waterfall.PLA_AdapterView of the dodola "PinterestLikeAdapterView"
 * waterfall library (not served by any Maven registry). Here it is a plain ListView (one column)
 * that also takes the library's own item click listener.
 */
package com.dodola.waterfall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public abstract class PLA_AdapterView<T extends ListAdapter> extends ListView {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null
				: new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						listener.onItemClick(PLA_AdapterView.this, view, position, id);
					}
				});
	}
}
