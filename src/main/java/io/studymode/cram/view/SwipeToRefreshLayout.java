/*
 * Wraps a SwipeRefreshLayout so that a touch gesture that drifts sideways by more than the system
 * touch slop is handed to the children instead of starting a pull-to-refresh; vertical gestures
 * keep the normal refresh handling.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeToRefreshLayout extends SwipeRefreshLayout {

    private float mPrevX;
    /**
     * Stays true until the next ACTION_DOWN, so a gesture that later drifts back toward its
     * starting x is still left to the children.
     */
    private boolean mDeclined;

    private int mTouchSlop;

    public SwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPrevX = event.getX();
                mDeclined = false;
                break;

            case MotionEvent.ACTION_MOVE:
                float eventX = event.getX();
                // Measured from the down position, not the previous move. For example, with a slop
                // of 16 px, a down at x=100 and a move to x=117 gives 17 > 16, so the layout
                // declines.
                float xDiff = Math.abs(eventX - mPrevX);

                // Once the gesture moves sideways past the touch slop, leave it to the children
                if (mDeclined || xDiff > mTouchSlop) {
                    mDeclined = true;
                    return false;
                }
        }

        return super.onInterceptTouchEvent(event);
    }
}
