/*
 * Holds the two faces of one flashcard as CardView children of a ViewFlipper and flips between
 * them. setView builds front and back CardViews from the same hint data and adds them in the order
 * isFrontFirst gives, so on a fresh flipper child 0 is whichever face shows first. Flip, hint and
 * speech events from the CardViews arrive through CardView.OnListener and are forwarded to the
 * OnListener given to setOnListener, which must be set before any of them fire, as the forwarding
 * has no null check.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.sm.android.Anim.AnimationFactory;
import com.sm.android.Base.CardViewData;
import com.studymode.cram.R;

public class CardPageLayout extends RelativeLayout implements CardView.OnListener {
    private Context context;

    private View view;
    private ViewFlipper viewFlipper;

    private OnListener onListener;

    public CardPageLayout(Context c) {
        super(c);
        context = c;
        init();
    }

    public CardPageLayout(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        init();
    }

    private void init() {
        view = LayoutInflater.from(context).inflate(R.layout.card_area_view, null);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.memorize_view_flipper);

        addView(view);
    }

    public void setView(String frontText,
                        String frontImage,
                        String backText,
                        String backImage,
                        String hintText,
                        String hintImage,
                        boolean isFrontFirst) {
        // Both faces carry the same hint text and image; only their own text and image differ.
        CardViewData cardViewDataFront = new CardViewData(frontText, frontImage, hintText, hintImage);
        CardViewData cardViewDataBack = new CardViewData(backText, backImage, hintText, hintImage);

        // Passing this lets each CardView cast it to CardView.OnListener and report back here.
        CardView cardViewFront = new CardView(context, cardViewDataFront, this, true);
        CardView cardViewBack = new CardView(context, cardViewDataBack, this, false);

        if (isFrontFirst) {
            viewFlipper.addView(cardViewFront);
            viewFlipper.addView(cardViewBack);
        } else {
            viewFlipper.addView(cardViewBack);
            viewFlipper.addView(cardViewFront);
        }

    }

    /**
     * Does the same as rotateCardViewTopBottom: an animated top-to-bottom flip, then onFlipCard.
     */
    public void handlePlayRequest() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.TOP_BOTTOM);
        onListener.onFlipCard();
    }

    /**
     * Flips without animation; an ArithmeticException from AnimationFactory.instantFlip is printed
     * and swallowed.
     */
    public void handleInstantFlip() {
        try {
            AnimationFactory.instantFlip(viewFlipper);
        } catch (ArithmeticException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the second-added child shows, which is the back face only if isFrontFirst was
     * true.
     */
    public boolean isCardFlipped() {
        return viewFlipper.getDisplayedChild() == 1;
    }

    /**
     * animateHintCard toggles, so this opens the hint only while the current face's hint is
     * closed; handleInstantCloseHint below makes the same call.
     */
    public void handleInstantShowHint() {
        CardView cardView = (CardView) viewFlipper.getCurrentView();
        cardView.animateHintCard();
    }

    public void handleInstantCloseHint() {
        CardView cardView = (CardView) viewFlipper.getCurrentView();
        cardView.animateHintCard();
    }

    public void setTtsBtnVisibility(boolean isShown) {
        // getCurrentView is null before setView adds any children, hence the check.
        CardView cardView = (CardView) viewFlipper.getCurrentView();

        if (cardView != null) {
            cardView.setTtsBtnVisibility(isShown);
        }
    }

    /**
     * Animations are cleared first so the jump back to child 0 is instant; they stay null until
     * something sets them again.
     */
    public void resetState() {
        if (isCardFlipped()) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(0);
        }
    }

    public void setOnListener(OnListener l) {
        onListener = l;
    }

    @Override
    public void onHintStateChanged(boolean isHintShown) {
        onListener.onCardHintShown(isHintShown);
    }

    @Override
    public void expandCardView(String imageUrl, String text) {
        onListener.onExpandCarViewClick(imageUrl, text);
    }

    @Override
    public void rotateCardViewTopBottom() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.TOP_BOTTOM);
        onListener.onFlipCard();
    }

    @Override
    public void rotateCardViewBottomTop() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.BOTTOM_TOP);
        onListener.onFlipCard();
    }

    @Override
    public void onEditCardRequest() {
        onListener.onEditCardRequest();
    }

    @Override
    public void onTtsReplayRequest(boolean isFrontFace) {
        onListener.onTtsReplayRequest(isFrontFace);
    }

    public interface OnListener {
        public void onExpandCarViewClick(String imageUrl, String text);

        public void onEditCardRequest();

        public void onFlipCard();

        public void onCardHintShown(boolean isShown);

        public void onTtsReplayRequest(boolean isFront);
    }
}
