package com.jalvonex.kuaiyou.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.jalvonex.kuaiyou.activity.MitoDetailActivity;

/**
 * Picture of the picture-group viewer (MitoDetailActivity): fitted to the view, zoomed by a
 * pinch (1x to 3x) and moved by a drag while zoomed. A single tap calls the activity's
 * onSingleTapUpView, a long press its long-click listener. Every zoom or move is sent as the
 * "TouchedImage" broadcast, so the comments on the picture follow it.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 3f;

	/** Size of the picture (its drawable). */
	public float bmWidth, bmHeight;
	/** Where the last touch went down, in view coordinates. */
	public float image_x, image_y;
	/** The picture's left (right) edge is on screen, so a further drag that way pages instead. */
	public boolean onLeftSide = true, onRightSide = true;

	protected Activity activity;
	private Matrix matrix;
	private float saveScale = 1f;
	/** Size of the picture fitted in the view, at scale 1. */
	private float origWidth, origHeight;
	private float lastX, lastY;
	private boolean scaledInGesture;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		setLongClickable(true);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						scaledInGesture = true;
						float newScale = Math.max(1f,
								Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
						float factor = newScale / saveScale;
						saveScale = newScale;
						matrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						keepInView();
						setImageMatrix(matrix);
						onImageMoved(0, 0);
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if (!scaledInGesture) {
							onTap(e);
						}
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						if (!scaledInGesture) {
							performLongClick();
						}
					}
				});
		fit();
	}

	/**
	 * Keeps the activity that gets the single taps (null when the page is dropped). The group id
	 * is not used.
	 */
	public void setActivity(Activity activity, String groupid) {
		this.activity = activity;
	}

	/**
	 * Back to the fitted picture at scale 1.
	 */
	public void resetScale() {
		fit();
	}

	/**
	 * True while the picture is not zoomed: then the pager takes every swipe.
	 */
	public boolean pagerCanScroll() {
		return saveScale == 1f;
	}

	protected void onTap(MotionEvent e) {
		if (activity instanceof MitoDetailActivity) {
			((MitoDetailActivity) activity).onSingleTapUpView(e);
		}
	}

	/**
	 * Tells the viewer the current scale, the move (dx, dy) just made and the fitted size.
	 */
	protected void onImageMoved(float dx, float dy) {
		Intent intent = new Intent("TouchedImage");
		intent.putExtra("Scale", saveScale);
		intent.putExtra("image_move_x", dx);
		intent.putExtra("image_move_y", dy);
		intent.putExtra("origWidth", origWidth);
		intent.putExtra("origHeight", origHeight);
		getContext().sendBroadcast(intent);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Fits the picture in the view, centred, at scale 1. */
	private void fit() {
		if (matrix == null) {
			return; // called by the ImageView constructor, before init
		}
		saveScale = 1f;
		onLeftSide = onRightSide = true;
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		bmWidth = d.getIntrinsicWidth();
		bmHeight = d.getIntrinsicHeight();
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float scale = Math.min(getWidth() / bmWidth, getHeight() / bmHeight);
		origWidth = scale * bmWidth;
		origHeight = scale * bmHeight;
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - origWidth) / 2, (getHeight() - origHeight) / 2);
		setImageMatrix(matrix);
	}

	/**
	 * Moves the picture back so that no gap shows at an edge (a picture smaller than the view is
	 * centred), and notes which side edges are on screen.
	 */
	private void keepInView() {
		float[] m = new float[9];
		matrix.getValues(m);
		float width = origWidth * saveScale, height = origHeight * saveScale;
		float x = m[Matrix.MTRANS_X], y = m[Matrix.MTRANS_Y];
		float dx = width <= getWidth() ? (getWidth() - width) / 2 - x
				: Math.min(0, Math.max(getWidth() - width, x)) - x;
		float dy = height <= getHeight() ? (getHeight() - height) / 2 - y
				: Math.min(0, Math.max(getHeight() - height, y)) - y;
		matrix.postTranslate(dx, dy);
		onLeftSide = x + dx >= -1;
		onRightSide = x + dx + width <= getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			scaledInGesture = false;
			image_x = lastX = event.getX();
			image_y = lastY = event.getY();
		}
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()
				&& event.getPointerCount() == 1 && saveScale > 1f) {
			float[] before = new float[9];
			matrix.getValues(before);
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			keepInView();
			setImageMatrix(matrix);
			float[] after = new float[9];
			matrix.getValues(after);
			onImageMoved(after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X],
					after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y]);
		}
		if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_UP) {
			int index = action == MotionEvent.ACTION_POINTER_UP
					&& event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(index);
			lastY = event.getY(index);
		}
		return true;
	}
}
