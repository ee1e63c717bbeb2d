/*
 * A FrameLayout that can block touch input to its children: while the flag set by setHandle is
 * true it intercepts every event, so the events go to this layout and not to the views inside it.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ContentLayout extends FrameLayout {

    /**
     * false by default, so children receive touches until setHandle(true) is called.
     */
    private boolean isHandle;

    public ContentLayout(Context context) {
        super(context);
    }


    public ContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return isHandle;
    }

    public void setHandle(boolean isHandle) {
        this.isHandle = isHandle;
    }
}
