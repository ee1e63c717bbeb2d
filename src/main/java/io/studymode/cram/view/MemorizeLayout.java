/*
 * Shows cards in a ViewFlipper. cardViewDatas holds each card as a front and back entry at an even
 * and odd index. setView and setCardViewAtIndex load up to two pairs starting at an even
 * baseIndex. nextCard appends the following pair, animates, drops the oldest pair and moves
 * baseIndex forward by two. Flips and moves report the shown data index to OnCardIndexListener,
 * and CardView callbacks are passed on to OnListener. Both listeners must be set before those
 * calls, because they are called directly.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.studymode.cram.R;

import io.studymode.cram.anim.AnimationFactory;
import io.studymode.cram.base.CardViewData;

import java.util.ArrayList;

public class MemorizeLayout extends RelativeLayout implements CardView.OnListener {

    private Context context;
    private ViewFlipper viewFlipper;

    private ArrayList<CardViewData> cardViewDatas = new ArrayList<CardViewData>();

    /**
     * Even data index of the front of the pair shown in the flipper's first two children.
     */
    private int baseIndex = 0;
    /**
     * Even data index of the front of the last pair loaded; addNextCardView adds two before
     * loading.
     */
    private int currentCardNum;

    private OnListener onListener;
    private OnCardIndexListener onCardIndexListener;

    public MemorizeLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MemorizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Precedence makes this baseIndex + (displayedChild % 2), adding 1 when an odd child, a back
     * side, is shown. Example: baseIndex 4 and child 3 give 5.
     */
    private int getCardIndexChange() {
        return baseIndex + viewFlipper.getDisplayedChild() % 2;
    }

    private void init() {
        View mainView = LayoutInflater.from(context)
                .inflate(R.layout.card_area_view, null);

        viewFlipper = (ViewFlipper) mainView.findViewById(R.id.memorize_view_flipper);

        addView(mainView);
    }

    private void removePrevCardView() {

        // With two pairs loaded (four children), the older pair is removed so one current and one
        // upcoming pair remain.
        if (viewFlipper.getChildCount() >= 4) {
            viewFlipper.removeViews(0, 2);
        }

        // Maps the displayed child into 0 or 1, keeping odd for a back side, so it points into the
        // remaining current pair.
        int currentChild = viewFlipper.getDisplayedChild();
        viewFlipper.setDisplayedChild(currentChild % 2);
    }

    private void addNextCardView() {

        // Advances only while inside the list, so the counter stops growing past the end.
        if (currentCardNum < cardViewDatas.size()) {
            currentCardNum = currentCardNum + 2;
        }

        // Loads the pair at currentCardNum; reading currentCardNum + 1 for the back requires the
        // list to hold complete pairs.
        if (currentCardNum < cardViewDatas.size()) {

            CardViewData data = cardViewDatas.get(currentCardNum);

            // Front
            CardView cardViewFront = new CardView(context, data, this, true);
            viewFlipper.addView(cardViewFront);

            // Back
            CardViewData backData = cardViewDatas.get(currentCardNum + 1);

            CardView cardViewBack = new CardView(context, backData, this, false);
            viewFlipper.addView(cardViewBack);
        }
    }

    public void setOnZoomListener(OnListener onListener) {
        this.onListener = onListener;
    }

    public void setOnCardIndexListener(OnCardIndexListener onCardIndexListener) {
        this.onCardIndexListener = onCardIndexListener;
    }

    /**
     * currentCardIndex is a data index. An odd value is a back side, so baseIndex rounds down to
     * that pair's front and child 1 is shown later. Example: 5 gives baseIndex 4 with the back
     * visible.
     */
    public void setView(
            ArrayList<CardViewData> cardViewDatas, int currentCardIndex, boolean isPlayHintForCardInstant) {

        viewFlipper.removeAllViews();

        this.cardViewDatas = cardViewDatas;
        boolean backSideFirst = false;

        baseIndex = currentCardIndex;
        if (baseIndex % 2 == 1) {
            baseIndex = baseIndex - 1;
            backSideFirst = true;
        }

        // The loop loads indices baseIndex to baseIndex + 3, or fewer at the list's end, so
        // currentCardNum starts at the second loaded pair.
        currentCardNum = baseIndex + 2;
        int lastIndex = baseIndex + 3;

        for (int i = baseIndex; i < this.cardViewDatas.size(); i++) {
            boolean faceUp = false;

            // Even indices are fronts, so they are built face up.
            if (i % 2 == 0) {
                faceUp = true;
            }

            CardView cardView = new CardView(context, this.cardViewDatas.get(i), this, faceUp);
            viewFlipper.addView(cardView);

            if (i == lastIndex) {
                break;
            }
        }

        if (backSideFirst) {
            viewFlipper.setDisplayedChild(1);
        }

        // Animates the hint on the child now shown, which is the back when backSideFirst was set.
        if (isPlayHintForCardInstant) {
            CardView currentCardViewChild = (CardView) viewFlipper.getCurrentView();
            currentCardViewChild.animateHintCard();
        }
    }


    /**
     * cardIndex counts pairs, not entries: pair 3 starts at data index 6. Unlike setView, this
     * always resets to child 0, moves to child 1 for the back, and reports the new index.
     */
    public void setCardViewAtIndex(ArrayList<CardViewData> cardViewDatas, int cardIndex, boolean isFront) {
        viewFlipper.removeAllViews();

        this.cardViewDatas = cardViewDatas;
        baseIndex = cardIndex * 2;

        int firstIndex = cardIndex * 2;
        currentCardNum = firstIndex + 2;
        int lastIndex = firstIndex + 3;

        for (int i = firstIndex; i < this.cardViewDatas.size(); i++) {
            boolean faceUp = false;

            if (i % 2 == 0) {
                faceUp = true;
            }

            CardView cardView = new CardView(context, this.cardViewDatas.get(i), this, faceUp);
            viewFlipper.addView(cardView);

            if (i == lastIndex) {
                break;
            }
        }

        viewFlipper.setDisplayedChild(0);
        if (!isFront) {
            viewFlipper.setDisplayedChild(1);
        }

        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    /**
     * Uses the same bottom-to-top direction as rotateCardViewBottomTop, then reports the index.
     */
    public void handleFlipForGiveUp() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.BOTTOM_TOP);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    public void handleInstantFlip() {
        AnimationFactory.instantFlip(viewFlipper);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    /**
     * The next pair is added before the transition runs and the old pair is removed only after it.
     * baseIndex then moves to the new pair, and the hint state is reported as hidden.
     */
    public void nextCard(boolean showFirstSide) {
        addNextCardView();

        AnimationFactory.nextCardTransition(viewFlipper, context, showFirstSide);

        removePrevCardView();
        baseIndex = baseIndex + 2;
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
        onCardIndexListener.onCardHintShow(false);
    }

    public static interface OnListener {
        public void onTtsReplayRequest(boolean isHint);

        public void onExpandCarViewClick(String imageUrl, String text);

        public void onEditCardRequest();
    }

    public static interface OnCardIndexListener {
        public void onCardIndexChange(int cardIndex);

        public void onCardHintShow(boolean isShown);
    }

    // callbacks from CardView
    @Override
    public void rotateCardViewTopBottom() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.TOP_BOTTOM);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    @Override
    public void rotateCardViewBottomTop() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.BOTTOM_TOP);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    @Override
    public void onTtsReplayRequest(boolean isHint) {
        onListener.onTtsReplayRequest(isHint);
    }

    @Override
    public void expandCardView(String imageUrl, String text) {
        onListener.onExpandCarViewClick(imageUrl, text);
    }

    @Override
    public void onEditCardRequest() {
        onListener.onEditCardRequest();
    }

    @Override
    public void onHintStateChanged(boolean isShown) {
        onCardIndexListener.onCardHintShow(isShown);
    }

    /**
     * Acts only on the card now shown; the null check covers an empty flipper.
     */
    public void setTtsBtnVisibility(boolean visible) {
        CardView currentView = (CardView) viewFlipper.getCurrentView();
        if (currentView != null) {
            currentView.setTtsBtnVisibility(visible);
        }
    }
}
