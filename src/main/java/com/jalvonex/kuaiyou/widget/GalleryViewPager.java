package com.jalvonex.kuaiyou.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager paired with a zoomable TouchImageView; swipes reach it only when the image permits paging
 * or is at an edge.
 */
public class GalleryViewPager extends ViewPager {
    public TouchImageView mCurrentView;
    /**
     * Set only on ACTION_DOWN; a move or up before any down would read it while null.
     */
    PointF last;

    public GalleryViewPager(Context context)
    {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs)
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
                // Down at x=50 and up at x=130 gives diff[0] = 80, a rightward drag, which goes to
                // the pager only when onLeftSide is set.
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
        // Runs before the branch checks so that a DOWN stores last first.
        float[] diff = handleMotionEvent(motionEvent);

        // Without a current image every event returns false here.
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
                // A null diff means DOWN or another non-move action; at either edge the pager
                // still receives it.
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
                // Exceptions from the pager are printed and handled stays false.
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
