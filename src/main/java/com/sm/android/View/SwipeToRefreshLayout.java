package com.sm.android.View;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A refresh layout that stops intercepting once a move exceeds the touch slop horizontally, so
 * children keep horizontal gestures. It can only be built with attributes.
 */
public class SwipeToRefreshLayout extends SwipeRefreshLayout {

    private float mPrevX;
    private boolean mDeclined;
    private int mTouchSlop;

    public SwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // The slop is scaled for screen density.
        mTouchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent evt) {
        boolean result = false;
        switch (evt.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Record the position on the screen you first touched.
                mPrevX = evt.getX();
                // The decline is reset at the start of every gesture.
                mDeclined = false;
                break;

            case MotionEvent.ACTION_MOVE:
                final float eventX = evt.getX();
                float xDiff = Math.abs(eventX - mPrevX);

                // A horizontal move past the touch slop is left to the children for the rest of the gesture.
                if (mDeclined || xDiff > mTouchSlop) {
                    mDeclined = true;
                    return result;
                }
        }

        // Other actions, and moves still within the slop, fall through to the normal refresh
        // handling.
        result = super.onInterceptTouchEvent(evt);

        return result;
    }
}
