/*
 * Holds the two faces of a study card in a ViewFlipper and passes events between them and the
 * owning screen. setView builds one CardView per face, adds them in study order and makes this
 * layout each card's listener. Flips run through AnimationFactory, and each animated flip then
 * calls OnListener.onFlipCard. Card events such as edit, hint state, TTS replay and expand are
 * forwarded to the OnListener given to setOnListener, which must be set before any of them fire.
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

public class CardPageLayout extends RelativeLayout implements CardView.OnListener {

    private Context context;
    /**
     * Null until setOnListener; the forwarding methods call it without a null check.
     */
    private OnListener onListener;
    private ViewFlipper viewFlipper;

    public CardPageLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public CardPageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Inflated without a parent and then added, so the root's layout_ attributes from XML are
        // not applied and addView gives it default params.
        View leanDataView = LayoutInflater.from(context).inflate(R.layout.card_area_view, null);
        viewFlipper = leanDataView.findViewById(R.id.memorize_view_flipper);

        addView(leanDataView);
    }

    @Override
    public void expandCardView(String imageUrl, String text) {
        // Passed on unchanged; the card has already chosen between its face content and its hint
        // content.
        onListener.onExpandCarViewClick(imageUrl, text);
    }

    /**
     * animateHintCard toggles the hint page, so this opens a closed hint just as
     * handleInstantShowHint does. The cast assumes setView has already filled the flipper.
     */
    public void handleInstantCloseHint() {
        ((CardView) viewFlipper.getCurrentView()).animateHintCard();
    }

    public void handleInstantFlip() {
        try {
            // An ArithmeticException is caught and logged, so a failed instant flip leaves the
            // card as it is instead of ending the app.
            AnimationFactory.instantFlip(viewFlipper);
        } catch (ArithmeticException ex) {
            ex.printStackTrace();
        }
    }

    public void handleInstantShowHint() {
        ((CardView) viewFlipper.getCurrentView()).animateHintCard();
    }

    public void handlePlayRequest() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.TOP_BOTTOM);

        onListener.onFlipCard();
    }

    public boolean isCardFlipped() {
        // True when the second face added is showing: the back if isFrontFirst was true, the front
        // otherwise.
        return viewFlipper.getDisplayedChild() == 1;
    }

    @Override
    public void onEditCardRequest() {
        onListener.onEditCardRequest();
    }

    @Override
    public void onHintStateChanged(boolean isOpen) {
        onListener.onCardHintShown(isOpen);
    }

    @Override
    public void onTtsReplayRequest(boolean isHint) {
        onListener.onTtsReplayRequest(isHint);
    }

    /**
     * Animations are cleared before the jump, so the return to child 0 is instant and not
     * animated. Nothing happens when the first face is already showing.
     */
    public void resetState() {
        if (isCardFlipped()) {
            viewFlipper.setInAnimation(null);
            viewFlipper.setOutAnimation(null);
            viewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void rotateCardViewBottomTop() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.BOTTOM_TOP);
        onListener.onFlipCard();
    }

    @Override
    public void rotateCardViewTopBottom() {
        AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.TOP_BOTTOM);
        onListener.onFlipCard();
    }

    public void setOnListener(OnListener onListener) {
        this.onListener = onListener;
    }

    public void setTtsBtnVisibility(boolean visible) {
        // Only the face on screen is updated; the null check covers a flipper with no children
        // yet.
        CardView cardView = (CardView) viewFlipper.getCurrentView();
        if (cardView != null) {
            cardView.setTtsBtnVisibility(visible);
        }
    }

    /**
     * Both faces share the same hint text and hint URL. Children are appended, and existing ones
     * are not removed here.
     */
    public void setView(String frontTitleStr, String frontImageUrl, String backTitleStr,
                        String backImageUrl, String hint, String hintUrl, boolean isFrontFirst) {

        CardViewData frontCardViewData = new CardViewData(frontTitleStr, frontImageUrl, hint, hintUrl);
        CardViewData backCardViewData = new CardViewData(backTitleStr, backImageUrl, hint, hintUrl);

        // this is passed as a RelativeLayout and CardView casts it back to CardView.OnListener,
        // which works because this class implements it.
        CardView frontCardView = new CardView(context, frontCardViewData, this, true);
        CardView backCardView = new CardView(context, backCardViewData, this, false);

        if (isFrontFirst) {
            viewFlipper.addView(frontCardView);
            viewFlipper.addView(backCardView);
        } else {
            viewFlipper.addView(backCardView);
            viewFlipper.addView(frontCardView);
        }
    }

    public interface OnListener {

        void onCardHintShown(boolean isShown);

        void onEditCardRequest();

        void onExpandCarViewClick(String imageUrl, String text);

        void onFlipCard();

        void onTtsReplayRequest(boolean isHint);
    }
}
