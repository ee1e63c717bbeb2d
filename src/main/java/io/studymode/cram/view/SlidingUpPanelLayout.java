/*
 * Keeps a panel docked at the bottom that can be slid open by dragging. The last child is the
 * panel. When there is more than one child, the first one fills the height above the collapsed
 * strip. slideOffset is the one piece of state that onLayout, touch handling and the settle
 * animation all read. setSlideOffset clamps it, moves the panel without a new layout pass, redraws
 * the shadow and tells the listener. A drag on the dragger moves the offset by finger travel over
 * the slide range. Release and expand() both go through settleTo, whose animator feeds
 * setSlideOffset and reports expanded or collapsed only if it ends without being cancelled.
 */
package io.studymode.cram.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A panel (the last child) docked at the bottom over the main content (the first child, when there
 * are two). Collapsed, only the panel's top strip of the dragger height shows; expanded, the whole
 * panel shows, at most maxContentHeightRatio of this layout's height. Dragging the dragger view
 * slides the panel; let go, it settles open or shut, whichever is nearer.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Length of the settle animation in milliseconds.
     */
    private static final long SETTLE_DURATION = 250;

    /**
     * Null means the whole panel acts as the dragger (see isOnDragger).
     */
    private View draggerView;
    /**
     * Pixels of the panel still on screen at offset 0; the content child is also made this much
     * shorter than the layout.
     */
    private int collapsedHeight;
    private boolean interceptingPanelEvents;
    private Drawable shadowDrawable;
    private int shadowHeight;
    /**
     * Share of this layout's height the panel may take. The default of 1 lets it cover the full
     * height.
     */
    private float maxContentHeightRatio = 1f;
    private PanelSlideListener panelSlideListener;

    /**
     * 0 while collapsed, 1 while expanded.
     */
    private float slideOffset;
    /**
     * Touch-down position and the offset at that moment; a drag adds finger travel to downOffset
     * instead of adding up each move.
     */
    private float downX;
    private float downY;
    private float downOffset;
    private boolean dragging;
    /**
     * Distance in pixels a finger must move before a touch counts as a drag.
     */
    private final int touchSlop;
    private ValueAnimator settleAnimator;
    /**
     * Reused on every hit test so no Rect is allocated per touch event.
     */
    private final Rect draggerRect = new Rect();

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);
    }

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The dragger is the panel's handle; collapsedHeight is the part of the panel left showing
     * when collapsed.
     */
    public void setDraggerView(View draggerView, int collapsedHeight) {
        this.draggerView = draggerView;
        this.collapsedHeight = collapsedHeight;
        requestLayout();
    }

    /**
     * When true, a drag that starts on the dragger is taken from the views inside it.
     */
    public void setInterceptingPanelEvents(boolean interceptingPanelEvents) {
        this.interceptingPanelEvents = interceptingPanelEvents;
    }

    public void setShadowDrawable(Drawable shadowDrawable, int shadowHeight) {
        this.shadowDrawable = shadowDrawable;
        this.shadowHeight = shadowHeight;
        invalidate();
    }

    public void setMaxContentHeightRatio(float maxContentHeightRatio) {
        this.maxContentHeightRatio = maxContentHeightRatio;
        requestLayout();
    }

    public void setPanelSlideListener(PanelSlideListener panelSlideListener) {
        this.panelSlideListener = panelSlideListener;
    }

    public void expand() {
        settleTo(1f);
    }

    /**
     * The panel is the last child, so with a single child that child is the panel.
     */
    private View getPanel() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * Pixels the panel can travel: for example, measured 800 with collapsedHeight 100 gives 700.
     * It floors at 0, so a panel shorter than the strip cannot slide.
     */
    private int getSlideRange() {
        return Math.max(0, getPanel().getMeasuredHeight() - collapsedHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes whatever size it is offered, whatever the spec mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The content is sized to the height minus the collapsed strip, so the strip never covers
        // it: 1000 tall with a 100 strip gives 900.
        if (getChildCount() > 1) {
            measureChild(getChildAt(0), widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - collapsedHeight), MeasureSpec.EXACTLY));
        }
        // For example, 1000 tall with a ratio of 0.8 allows at most 800.
        int maxPanelHeight = (int) (height * maxContentHeightRatio);
        View panel = getPanel();
        panel.measure(getChildMeasureSpec(widthMeasureSpec, 0, panel.getLayoutParams().width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.EXACTLY), 0,
                        panel.getLayoutParams().height));
        // A panel asking for more than the limit (for example an EXACTLY size or its own
        // measuring) is measured again at exactly the limit, keeping its width.
        if (panel.getMeasuredHeight() > maxPanelHeight) {
            panel.measure(MeasureSpec.makeMeasureSpec(panel.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 1) {
            View content = getChildAt(0);
            // Content is pinned to the top-left corner.
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        View panel = getPanel();
        // The panel's position comes from slideOffset, so a relayout keeps it where the last drag
        // or animation left it.
        int top = getPanelTop();
        panel.layout(0, top, panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    /**
     * For example, height 1000, strip 100, range 700 and offset 0.5 give a top of 1000 - 100 - 350
     * = 550.
     */
    private int getPanelTop() {
        return getHeight() - collapsedHeight - (int) (slideOffset * getSlideRange());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the children so it lies over the content, just above the
        // panel's current top.
        super.dispatchDraw(canvas);
        if (shadowDrawable != null) {
            int top = getPanel().getTop();
            shadowDrawable.setBounds(0, top - shadowHeight, getWidth(), top);
            shadowDrawable.draw(canvas);
        }
    }

    private boolean isOnDragger(float x, float y) {
        // Hit-tests the dragger's bounds mapped into this layout's coordinates, so a dragger
        // nested inside the panel is found wherever the panel has moved.
        View dragger = draggerView != null ? draggerView : getPanel();
        draggerRect.set(0, 0, dragger.getWidth(), dragger.getHeight());
        offsetDescendantRectToMyCoords(dragger, draggerRect);
        return draggerRect.contains((int) x, (int) y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without interception the children keep their touches, and onTouchEvent sees only events
        // that no child takes.
        if (!interceptingPanelEvents || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                downOffset = slideOffset;
                // Touch-down is never taken, so children still get taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture only when it began on the dragger and moved vertically past
                // the slop; horizontal moves stay with the children.
                return isOnDragger(downX, downY) && Math.abs(ev.getY() - downY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch outside the dragger is declined, so the rest of this gesture is not sent
                // here.
                if (!isOnDragger(ev.getX(), ev.getY())) {
                    return false;
                }
                dragging = false;
                downY = ev.getY();
                downOffset = slideOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = downY - ev.getY();
                // Once dragging, every move counts, even back within the slop.
                if (dragging || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    // A drag stops any settle still running, so the two don't fight over the
                    // offset.
                    if (settleAnimator != null) {
                        settleAnimator.cancel();
                    }
                    int range = getSlideRange();
                    // Moving up is a positive dy. For example, from offset 0 and 140 px up with a
                    // range of 700 gives 0.2. A range of 0 keeps the offset as it was at
                    // touch-down.
                    setSlideOffset(range == 0 ? downOffset : downOffset + dy / range);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Settles to whichever end is nearer: 0.2 goes back to 0, 0.6 goes on to 1. A
                    // tap with no drag does not settle.
                    settleTo(slideOffset > 0.5f ? 1f : 0f);
                }
                dragging = false;
                return true;
        }
        return false;
    }

    private void setSlideOffset(float offset) {
        // The offset is clamped to 0..1, so a drag past either end stops there.
        slideOffset = Math.max(0f, Math.min(1f, offset));
        View panel = getPanel();
        // Shifts the panel by the difference instead of requesting a layout, which keeps each
        // frame cheap.
        panel.offsetTopAndBottom(getPanelTop() - panel.getTop());
        invalidate();
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, slideOffset);
        }
    }

    private void settleTo(final float target) {
        // Cancelling the old animator marks it cancelled, so it reports neither expanded nor
        // collapsed.
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        // Starts from the current offset, so a settle begun mid-drag continues smoothly.
        settleAnimator = ValueAnimator.ofFloat(slideOffset, target);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An animator cancelled by a drag or a newer settleTo ends without a report.
                if (cancelled || panelSlideListener == null) {
                    return;
                }
                if (target == 1f) {
                    panelSlideListener.onPanelExpanded(getPanel());
                } else {
                    panelSlideListener.onPanelCollapsed(getPanel());
                }
            }
        });
        settleAnimator.start();
    }
}
