/*
 * Shows one flashcard page by passing the front, back and hint text and images from its arguments
 * to a CardPageLayout. It relays that layout's events to the host activity. The host must
 * implement OnListener, which onAttach checks. The public methods let the host drive flips, hints,
 * playback and reset on the layout.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sm.android.View.CardPageLayout;
import com.studymode.cram.R;

public class CardPageFragment extends Fragment {
    private String frontText;
    private String backText;
    private String frontImage;
    private String backImage;
    private String hintText;
    private String hintImage;
    private boolean isFrontFirst;

    private CardPageLayout cardPageLayout;

    private OnListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_card_page, container, false);

        // Missing text and image arguments default to empty strings, and the front is shown first
        // unless the flag says otherwise.
        frontText = getArguments().getString("cram.card.page.front.text", "");
        frontImage = getArguments().getString("cram.card.page.front.image", "");
        backText = getArguments().getString("cram.card.page.back.text", "");
        backImage = getArguments().getString("cram.card.page.back.image", "");
        hintText = getArguments().getString("cram.card.page.hint.text", "");
        hintImage = getArguments().getString("cram.card.page.hint.image", "");
        isFrontFirst = getArguments().getBoolean("cram.card.page.is.front.first", true);

        cardPageLayout = (CardPageLayout) view.findViewById(R.id.fragment_card_page_layout);

        cardPageLayout.setView(frontText, frontImage, backText, backImage, hintText, hintImage, isFrontFirst);

        // Every callback is passed on to mListener, which onAttach sets before the view is
        // created.
        cardPageLayout.setOnListener(new CardPageLayout.OnListener() {
            @Override
            public void onExpandCarViewClick(String imageUrl, String text) {
                mListener.onShowCardViewDialog(imageUrl, text);
            }

            @Override
            public void onFlipCard() {
                // The text-to-speech button is hidden before the host is told about the flip.
                setTtsBtnVisibility(false);
                mListener.onFlipCard();
            }

            @Override
            public void onCardHintShown(boolean isShown) {
                mListener.onCardHintShown(isShown);
            }

            @Override
            public void onEditCardRequest() {
                mListener.onEditCardRequest();
            }

            @Override
            public void onTtsReplayRequest(boolean isHint) {
                mListener.onTtsReplayRequest(isHint);
            }
        });

        return view;
    }

    /**
     * Implemented by the host activity to receive events from the card page.
     */
    public interface OnListener {
        public void onShowCardViewDialog(String cardImageUrl, String cardText);
        public void onFlipCard();
        public void onCardHintShown(boolean isShown);
        public void onEditCardRequest();
        public void onTtsReplayRequest(boolean shouldDoHints);
    }

    /**
     * This method and the three handlers below it call cardPageLayout with no null check, so they
     * need onCreateView to have run first.
     */
    public void handlePlayRequest() {
        cardPageLayout.handlePlayRequest();
    }

    public void handleInstantFlip() {
        cardPageLayout.handleInstantFlip();
    }

    /**
     * Returns false until the view has been created.
     */
    public boolean isCardFlipped() {
        return cardPageLayout != null && cardPageLayout.isCardFlipped();
    }

    public void handleInstantShowHint() {
        cardPageLayout.handleInstantShowHint();
    }

    public void handleInstantCloseHint() {
        cardPageLayout.handleInstantCloseHint();
    }

    public void setTtsBtnVisibility(boolean visible) {
        if (cardPageLayout != null) {
            cardPageLayout.setTtsBtnVisibility(visible);
        }
    }

    /**
     * Reset the card layout state.
     */
    public void resetState() {
        if (cardPageLayout != null) {
            cardPageLayout.resetState();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement OnListener fails at attach time, with a message
            // naming the activity.
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }
}
