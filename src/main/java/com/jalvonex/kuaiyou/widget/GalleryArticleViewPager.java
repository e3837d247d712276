package com.jalvonex.kuaiyou.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager that shares touches with a zoomable image; it takes swipes only when the image allows
 * paging or sits at an edge.
 */
public class GalleryArticleViewPager extends ViewPager {
    public TouchArticleImageView mCurrentView;
    /**
     * Null until the first ACTION_DOWN; move and up offsets are measured from it.
     */
    PointF last;

    public GalleryArticleViewPager(Context context)
    {
        super(context);
    }

    public GalleryArticleViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    // Remembers the down position and returns the offset from it for move and up events.
    private float[] handleMotionEvent(MotionEvent motionEvent)
    {
        float[] diff=null;
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP: {
                PointF curr = new PointF(motionEvent.getX(0), motionEvent.getY(0));
                // Down at x=100 then a move to x=80 gives diff[0] = -20, a leftward drag.
                diff = new float[] { curr.x - last.x, curr.y - last.y };
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                last = new PointF(motionEvent.getX(0), motionEvent.getY(0));
                break;
            }
        }

        return diff;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        boolean handled = false;

        // ACTION_UP always reaches the pager
        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ){
            super.onTouchEvent(motionEvent);
        }
        // Must run before the checks below so that ACTION_DOWN records the start point.
        float[] diff = handleMotionEvent(motionEvent);

        // With no current image the pager consumes nothing and returns false.
        if(mCurrentView!=null) {
            // If current image is initial state, parent handles events
            if (mCurrentView.pagerCanScroll()) {
                handled = super.onTouchEvent(motionEvent);
            }

            // If image has been scrolled to the edge, and scrolling to again, the parent gets the events
            // [0] is x axis
            else if (diff != null && mCurrentView.onRightSide && diff[0] < 0) {
                handled = super.onTouchEvent(motionEvent);
            } else if (diff != null && mCurrentView.onLeftSide && diff[0] > 0) {
                handled = super.onTouchEvent(motionEvent);
            } else if (diff == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                // diff is null for ACTION_DOWN and other non-move actions, so at either edge the
                // pager still sees the start of the gesture.
                handled = super.onTouchEvent(motionEvent);
            }

            // Otherwise, the pager does not handle the event

        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent)
    {
        boolean handled = false;
        // ACTION_UP always reaches the pager
        if((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP ){
            super.onInterceptTouchEvent(motionEvent);
        }
        float[] diff = handleMotionEvent(motionEvent);

        if(mCurrentView!=null) {
            // If current image is initial state, parent handles events
            if (mCurrentView.pagerCanScroll()) {
                // An exception from the pager is printed and the event stays unintercepted.
                try {
                    handled = super.onInterceptTouchEvent(motionEvent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // If image has been scrolled to the edge, and scrolling to again, the parent gets the events
            // [0] is x axis
            else if (diff != null && mCurrentView.onRightSide && diff[0] < 0) {
                handled = super.onInterceptTouchEvent(motionEvent);
            } else if (diff != null && mCurrentView.onLeftSide && diff[0] > 0) {
                handled = super.onInterceptTouchEvent(motionEvent);
            } else if (diff == null && (mCurrentView.onLeftSide || mCurrentView.onRightSide)) {
                handled = super.onInterceptTouchEvent(motionEvent);
            }

            // Otherwise, the event is left to the child views

        }
        return handled;
    }
}
