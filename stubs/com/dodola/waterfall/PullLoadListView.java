/*
 * Stand-in for com.dodola.waterfall.PullLoadListView of the dodola waterfall library (not served
 * by any Maven registry): a ListView with pull to refresh and load more.
 * - Its first header (position 0) is the refresh header: pulled down at the top past its height
 *   and let go, it calls IXListViewListener.onRefresh and stays open until onRefreshComplete.
 * - Its footer, while setPullLoadEnable(true), asks for more: a tap on it, or scrolling to the
 *   end of the list, calls onLoadMore, once until stopLoadMore.
 */
package com.dodola.waterfall;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public class PullLoadListView extends PLA_AdapterView<ListAdapter> implements
		AbsListView.OnScrollListener {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener listener;
	private OnScrollListener callerScrollListener;
	private LinearLayout header;
	private TextView headerHint, headerTime, footerHint;
	private int readyHeight;
	private float lastY = -1;
	private int scrollState = SCROLL_STATE_IDLE;
	private boolean refreshing, loading, pullLoadEnabled;

	public PullLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		readyHeight = (int) (60 * density);

		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		headerHint = makeText(context);
		headerTime = makeText(context);
		headerTime.setVisibility(View.GONE);
		header.addView(headerHint);
		header.addView(headerTime);
		header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		footerHint = makeText(context);
		footerHint.setPadding(0, (int) (15 * density), 0, (int) (15 * density));
		footerHint.setVisibility(View.GONE);
		footerHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(footerHint, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);

		super.setOnScrollListener(this);
	}

	private TextView makeText(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		return tv;
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	/**
	 * Shows (true) or hides the load-more footer.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnabled = enable;
		loading = false;
		footerHint.setText("查看更多");
		footerHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/**
	 * Closes the refresh header.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		setHeaderHeight(0);
	}

	/**
	 * Ends a load-more; the footer asks for more again.
	 */
	public void stopLoadMore() {
		loading = false;
		footerHint.setText("查看更多");
	}

	/**
	 * The "last refreshed" time shown in the refresh header.
	 */
	public void setRefreshTime(String time) {
		headerTime.setText("最后更新：" + time);
		headerTime.setVisibility(View.VISIBLE);
	}

	/**
	 * The caller's scroll listener still gets every call; the list watches scrolls too.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		callerScrollListener = l;
	}

	private void startLoadMore() {
		if (!pullLoadEnabled || loading || refreshing || listener == null) {
			return;
		}
		loading = true;
		footerHint.setText("正在加载...");
		listener.onLoadMore();
	}

	private int headerHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		height = Math.max(0, height);
		header.getLayoutParams().height = height;
		header.requestLayout();
		if (refreshing) {
			headerHint.setText("正在加载...");
		} else {
			headerHint.setText(height > readyHeight ? "松开刷新数据" : "下拉刷新");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight() > 0 || dy > 0)) {
				setHeaderHeight((int) (headerHeight() + dy / PULL_RATIO));
				setSelection(0);
			}
			break;
		default:
			lastY = -1;
			if (!refreshing && headerHeight() > 0) {
				if (headerHeight() > readyHeight && listener != null) {
					refreshing = true;
					setHeaderHeight(readyHeight);
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		scrollState = state;
		if (callerScrollListener != null) {
			callerScrollListener.onScrollStateChanged(view, state);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Only a scroll by the user reaches for more: a short list that shows its end
		// after a refresh does not.
		if (scrollState != SCROLL_STATE_IDLE && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoadMore();
		}
		if (callerScrollListener != null) {
			callerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
