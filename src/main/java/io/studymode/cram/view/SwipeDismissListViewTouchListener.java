/*
 * Tracks one touch gesture at a time through fields set on touch-down and cleared by reset.
 * onTouch returns true only for move events once a swipe has begun, so the list keeps handling
 * taps and scrolls otherwise. A released swipe slides the row off and then hands it to
 * performDismiss. dismissAnimationCount and the three pending lists are shared by every dismissal
 * in flight, so overlapping swipes end in a single callback. The scroll listener from
 * makeScrollListener sets paused, which stops new swipes while the user drags the list.
 */
package io.studymode.cram.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets a list row be swiped sideways off the list. A row slides with the finger and fades; let go
 * past half its width (or flung), it leaves and its height collapses, otherwise it slides back.
 * Rows swiped while others are still collapsing are reported together once all have collapsed,
 * in one onDismiss call with their positions highest first. canDismiss refuses a row before it
 * moves. Swipes are ignored while the list scrolls (makeScrollListener).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Length in milliseconds of the slide-off, slide-back and height-collapse animations.
     */
    private static final long ANIMATION_TIME = 200;

    private final ListView listView;
    private final DismissCallbacks callbacks;
    private final int slop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * True while the list is in touch scroll; set only through makeScrollListener.
     */
    private boolean paused;
    /**
     * The row under touch-down and its adapter position; null when the touch started off a row or
     * on a row canDismiss refused.
     */
    private View downView;
    private int downPosition;
    private VelocityTracker velocityTracker;

    /**
     * Parallel lists: index i holds a dismissed row's position, its view and its layout height
     * before the collapse.
     */
    private final List<Integer> pendingPositions = new ArrayList<Integer>();
    private final List<View> pendingViews = new ArrayList<View>();
    private final List<Integer> pendingHeights = new ArrayList<Integer>();
    /**
     * Rows whose swipe has been released but whose collapse has not yet ended; onDismiss waits for
     * this to reach 0.
     */
    private int dismissAnimationCount = 0;

    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // A fling must reach 16 times the system minimum fling velocity to dismiss on speed alone.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.listView = listView;
        this.callbacks = callbacks;
    }

    /**
     * To be set as the list's scroll listener, so a swipe cannot start while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only finger-driven scrolling pauses swipes; a fling or idle state clears the
                // flag.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                // Rows are found by the raw screen point, so the list's position on screen is
                // taken into account.
                downView = findRow(event);
                if (downView != null) {
                    downPosition = listView.getPositionForView(downView);
                    // An off-list row or a refused row clears downView, so no velocity tracker
                    // starts and the later cases do nothing.
                    if (downPosition == ListView.INVALID_POSITION || !callbacks.canDismiss(downPosition)) {
                        downView = null;
                    } else {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                }
                // Down is not consumed, so the list still sees the start of every gesture.
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                // No tracker means no swipeable row was touched down on.
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // Starts a swipe only after horizontal travel passes the slop while staying mostly
                // sideways: with deltaX 40, deltaY must be under 20.
                if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Stops the list's parents from taking the gesture once it is a swipe.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list must not treat the gesture as a tap or a scroll.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // The row follows the finger and fades with distance: a 250 px drag on a 1000
                    // px list gives alpha 0.75.
                    downView.setTranslationX(deltaX);
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / listView.getWidth()));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Up without a tracked row leaves everything as it was.
                if (velocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocity is in pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocityX = velocityTracker.getXVelocity();
                boolean dismiss = false;
                boolean dismissRight = false;
                // Dragging past half the list width dismisses toward that side, whatever the
                // speed: 600 px on a 1000 px list goes right.
                if (swiping && Math.abs(deltaX) > listView.getWidth() / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (swiping && Math.abs(velocityX) >= minFlingVelocity
                        && (velocityX > 0) == (deltaX > 0)) {
                    // Otherwise a fast enough fling dismisses, but only when it goes the same way
                    // the row was already dragged.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // Copied into finals because reset() clears the fields before the animation
                    // ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    // Counted at release rather than when the collapse starts, so a row still
                    // sliding off holds back the callback for rows already collapsed.
                    dismissAnimationCount++;
                    dismissView.animate()
                            .translationX(dismissRight ? listView.getWidth() : -listView.getWidth())
                            .alpha(0).setDuration(ANIMATION_TIME)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(dismissView, dismissPosition);
                                }
                            });
                } else if (swiping) {
                    // A swipe short of both tests slides back. The listener is cleared so an
                    // earlier dismiss listener on the same view does not fire.
                    downView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                }
                // Runs on every tracked release, dismissed or not, freeing the tracker for the
                // next gesture.
                reset();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }
                // A cancelled swipe always slides back; it never dismisses.
                if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(ANIMATION_TIME).setListener(null);
                }
                reset();
                break;
            }
        }
        return false;
    }

    private View findRow(MotionEvent event) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        listView.getLocationOnScreen(listViewCoords);
        // Raw coordinates minus the list's screen location give a point in the list's coordinates,
        // matching the children's hit rects.
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        // Only child views on screen are searched; null when the point falls between or below
        // rows.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downView = null;
        // Every field tied to one gesture is cleared; the pending lists and count are not touched.
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    /**
     * Collapses the row, then reports every pending row once the last collapse ends and puts the
     * rows back to their full size for reuse.
     */
    private void performDismiss(final View dismissView, int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        pendingPositions.add(dismissPosition);
        pendingViews.add(dismissView);
        // The height from the layout params is kept, not the measured one, so the row gets back
        // exactly what its layout asked for.
        pendingHeights.add(lp.height);

        // The collapse stops at 1 pixel instead of 0.
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(ANIMATION_TIME);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last collapse to end does the reporting; earlier ones just count down.
                if (--dismissAnimationCount > 0) {
                    return;
                }
                // Highest position first, so removing rows in the given order leaves the lower
                // positions valid.
                Collections.sort(pendingPositions, Collections.reverseOrder());
                int[] positions = new int[pendingPositions.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = pendingPositions.get(i);
                }
                callbacks.onDismiss(listView, positions);

                // Rows are restored after onDismiss, since the list may reuse these views for
                // other items.
                for (int i = 0; i < pendingViews.size(); i++) {
                    View view = pendingViews.get(i);
                    view.setAlpha(1f);
                    view.setTranslationX(0);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = pendingHeights.get(i);
                    view.setLayoutParams(params);
                }
                pendingPositions.clear();
                pendingViews.clear();
                pendingHeights.clear();
            }
        });
        animator.start();
    }
}
