package io.studymode.cram.anim;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.studymode.cram.R;

/**
 * Card changes on a ViewFlipper whose children come in pairs: child 2n is a card's first side and
 * child 2n + 1 its other side. A flip turns to the other side of the same pair; the next-card
 * transition moves on to the following pair.
 */
public class AnimationFactory {

    /**
     * TOP_BOTTOM sends the shown side out through the top and brings the other in from the
     * bottom, as a drag upwards does; BOTTOM_TOP is the reverse.
     */
    public enum FlipDirection {
        TOP_BOTTOM, BOTTOM_TOP
    }

    public static void flipTransition(ViewFlipper viewFlipper, FlipDirection direction) {
        Context context = viewFlipper.getContext();
        if (direction == FlipDirection.TOP_BOTTOM) {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.top_out));
        } else {
            viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.top_in));
            viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.bottom_out));
        }
        viewFlipper.setDisplayedChild(otherSide(viewFlipper));
    }

    public static void instantFlip(ViewFlipper viewFlipper) {
        viewFlipper.setInAnimation(null);
        viewFlipper.setOutAnimation(null);
        viewFlipper.setDisplayedChild(otherSide(viewFlipper));
    }

    /**
     * Shows the next pair, its first side when showFirstSide is true, else its other side.
     */
    public static void nextCardTransition(ViewFlipper viewFlipper, Context context, boolean showFirstSide) {
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_top_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_top_out));
        int nextPair = viewFlipper.getDisplayedChild() / 2 * 2 + 2;
        if (nextPair >= viewFlipper.getChildCount()) nextPair = 0;
        viewFlipper.setDisplayedChild(showFirstSide ? nextPair : nextPair + 1);
    }

    /**
     * The child index of the other side of the shown pair. Throws ArithmeticException on an empty
     * flipper.
     */
    private static int otherSide(ViewFlipper viewFlipper) {
        int shown = viewFlipper.getDisplayedChild();
        return (shown ^ 1) % viewFlipper.getChildCount();
    }
}
