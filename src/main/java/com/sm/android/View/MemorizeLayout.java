/*
 * Hosts the flashcard area in a ViewFlipper whose children are CardViews built from a flat
 * CardViewData list, where even indexes are card fronts and odd indexes are backs. At most two
 * cards, or four children, are loaded at once. setView or setCardViewAtIndex loads from a base
 * index, nextCard appends the following pair and drops the oldest, and flips move between front
 * and back children. CardView callbacks are forwarded to OnListener, and each flip or card change
 * reports the shown list index to OnCardIndexListener, so both listeners must be set first.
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

import java.util.ArrayList;

public class MemorizeLayout extends RelativeLayout implements CardView.OnListener {
    private Context context;
    private View view;
    private ViewFlipper viewFlipper;
    /**
     * List index of the front of the first card in the flipper. It stays even because it is
     * rounded down, doubled or advanced by two.
     */
    private int baseIndex = 0;
    private ArrayList<CardViewData> cardViewDatas = new ArrayList<CardViewData>();
    private OnListener onListener;
    /**
     * List index of the front of the newest pair loaded into the flipper. addNextCardView advances
     * it by two.
     */
    private int currentCardNum;
    private OnCardIndexListener onCardIndexListener;

    public interface OnCardIndexListener{
        void onCardIndexChange(int cardIndex);
        void onCardHintShow(boolean shown);
    }

    public interface OnListener {
        void onExpandCarViewClick(String imageSticker, String cardId);
        void onEditCardRequest();
        void onTtsReplayRequest(boolean isBackSide);
    }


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

    private void init() {
        view = LayoutInflater.from(context).inflate(
                R.layout.card_area_view, null);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.memorize_view_flipper);
        addView(view);
    }


    public void setView(ArrayList<CardViewData> cardArrayList, int currentCardIndex, boolean isCardHintShown) {
        viewFlipper.removeAllViews();
        this.cardViewDatas = cardArrayList;
        this.baseIndex = currentCardIndex;
        boolean isCardBackShow = false;
        // An odd index points at a back face, so the base drops to that card's front and the back
        // is displayed afterwards. For example, index 5 loads children starting from 4, shows
        // child 1, and reports index 5.
        if(baseIndex % 2 == 1){
            baseIndex -= 1;
            isCardBackShow = true;
        }
        // The loop stops after reaching breakPoint, so it adds at most four children, or fewer
        // near the end of the list. For example, base 4 loads indexes 4 to 7 and sets
        // currentCardNum to 6.
        int breakPoint = baseIndex + 3;
        currentCardNum = breakPoint - 1;
        for (int i= baseIndex; i < cardViewDatas.size(); i++){
            boolean isFront = false;
            if(i % 2 == 0){
                isFront = true;
            }
            CardView cardView = new CardView(context, cardViewDatas.get(i),this, isFront);
            viewFlipper.addView(cardView);
            if(i == breakPoint){
                break;
            }

        }
        if(isCardBackShow) {
            viewFlipper.setDisplayedChild(1);
        }

        if(isCardHintShown){
            CardView cardView = (CardView) viewFlipper.getCurrentView();
            cardView.animateHintCard();
        }

    }

    public void setOnZoomListener(OnListener onZoomListener) {
        this.onListener = onZoomListener;
    }

    public void setOnCardIndexListener(OnCardIndexListener onCardIndexListener){
        this.onCardIndexListener = onCardIndexListener;
    }

    @Override
    public void onHintStateChanged(boolean hintShown) {
        onCardIndexListener.onCardHintShow(hintShown);
    }

    @Override
    public void expandCardView(String sticker, String idCard) {
        onListener.onExpandCarViewClick(sticker, idCard);
    }

    @Override
    public void rotateCardViewTopBottom() {
        AnimationFactory.flipTransition(viewFlipper,
                AnimationFactory.FlipDirection.TOP_BOTTOM);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    public void handleInstantFlip() throws ArithmeticException {
        AnimationFactory.instantFlip(viewFlipper);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    public void handleFlipForGiveUp() {
        AnimationFactory.flipTransition(viewFlipper,
                AnimationFactory.FlipDirection.BOTTOM_TOP);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    @Override
    public void rotateCardViewBottomTop() {
        AnimationFactory.flipTransition(viewFlipper,
                AnimationFactory.FlipDirection.BOTTOM_TOP);
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }

    @Override
    public void onEditCardRequest() {
        onListener.onEditCardRequest();
    }

    @Override
    public void onTtsReplayRequest(boolean isBackSide) {
        onListener.onTtsReplayRequest(isBackSide);
    }


    public void setTtsBtnVisibility(boolean ttsBtnShown){
        CardView cardView = (CardView) viewFlipper.getCurrentView();
        if(cardView != null) {
            cardView.setTtsBtnVisibility(ttsBtnShown);
        }
    }

    public void setCardViewAtIndex(ArrayList<CardViewData> cardArrayList, int cardIndex, boolean isFront) {
        viewFlipper.removeAllViews();
        cardViewDatas = cardArrayList;
        // cardIndex counts whole cards, so doubling it gives the list index of that card's front.
        // For example, card 3 starts at index 6.
        baseIndex = cardIndex * 2;
        int breakPoint = baseIndex + 3;
        currentCardNum = breakPoint - 1;
        for (int i = baseIndex; i < cardViewDatas.size(); i++) {
            boolean isFrontCard = false;
            if (i % 2 == 0) {
                isFrontCard = true;
            }
            CardView cardView = new CardView(context, cardViewDatas.get(i), this, isFrontCard);
            viewFlipper.addView(cardView);
            if (i == breakPoint) {
                break;
            }
        }
        // Child 0, the front, is shown first; when isFront is false, child 1, the back, replaces
        // it.
        viewFlipper.setDisplayedChild(0);
        if (!isFront){
            viewFlipper.setDisplayedChild(1);
        }
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
    }
    public void nextCard(boolean isFront) {
        // The next pair is appended before the transition so the animation has a card to move to,
        // and the old pair is removed only after the transition call.
        addNextCardView();
        AnimationFactory.nextCardTransition(viewFlipper, context, isFront);
        removePrevCardView();
        baseIndex += 2;
        onCardIndexListener.onCardIndexChange(getCardIndexChange());
        onCardIndexListener.onCardHintShow(false);
    }

    private int getCardIndexChange(){
        // Children alternate front and back, so displayedChild % 2 adds 1 when a back is shown.
        // For example, base 6 with child 3 displayed gives index 7.
        return baseIndex + ((viewFlipper.getDisplayedChild()) % 2);
    }

    private void addNextCardView() {
        // The first check stops currentCardNum from growing past the list end once every card is
        // loaded. The second check skips adding views when no pair remains.
        if (currentCardNum < cardViewDatas.size()) {
            currentCardNum += 2;
        }
        if (currentCardNum < cardViewDatas.size()) {
            CardViewData cardViewDataFront = cardViewDatas.get(currentCardNum);
            CardView cardViewFront = new CardView(context, cardViewDataFront, this, true);
            viewFlipper.addView(cardViewFront);

            // Expects the back of the front at currentCardNum to sit at the next index, following
            // the even/odd pairing of the list.
            CardViewData cardViewDataBack = cardViewDatas.get(currentCardNum + 1);
            CardView cardViewBack = new CardView(context, cardViewDataBack, this, false);
            viewFlipper.addView(cardViewBack);
        }
    }

    private void removePrevCardView() {
        // With four or more children, the two oldest (the previous card) are removed. The
        // displayed child is then reduced to 0 or 1 by its parity, so a front stays on a front
        // child and a back stays on a back child.
        if (viewFlipper.getChildCount() >= 4) {
            viewFlipper.removeViews(0, 2);
        }
        int currentIndex = viewFlipper.getDisplayedChild() % 2;
        viewFlipper.setDisplayedChild(currentIndex);
    }
}
