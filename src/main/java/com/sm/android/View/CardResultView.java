/*
 * Shows a card's answer as text, image or both beside the text the user typed, with a zoom button
 * that passes all three to the caller. setView picks visibilities and layout weights from what the
 * CardViewData holds, and onSizeChanged caps the answer text at the number of lines that fit its
 * height once layout has run. The zoom callback uses the values captured in the latest setView
 * call.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sm.android.Base.CardViewData;
import com.sm.android.Utils.PicUtils;
import com.studymode.cram.R;

public class CardResultView extends FrameLayout {

    private Context context;

    private CardTextView answerTextView;
    private OpenSansTextView inputTextView;
    private ImageView imageCardView;
    private ImageView zoomBtn;

    public CardResultView(Context c) {
        super(c);
        context = c;
        init();
    }

    public CardResultView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        init();
    }

    public CardResultView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_card_result, this);

        answerTextView = (CardTextView) rootView.findViewById(R.id.memorize_card_title);
        imageCardView = (ImageView) rootView.findViewById(R.id.memorize_card_image);
        inputTextView = (OpenSansTextView) rootView.findViewById(R.id.input_tv);
        zoomBtn = (ImageView) rootView.findViewById(R.id.view_card_result_zoom_btn);
    }

    /**
     * cardViewData and onListener must be non-null. With neither image nor text, no branch runs
     * and the answer and image views keep whatever state they had.
     */
    public void setView(final CardViewData cardViewData, final String inputString, final OnListener onListener) {
        final String imageUrl = cardViewData.getImageUrl();
        final String cardText = cardViewData.getText();

        if (cardViewData.isHasImage() && cardViewData.isHasText()) {
            answerTextView.setVisibility(View.VISIBLE);
            answerTextView.setText(cardText);

            imageCardView.setVisibility(View.VISIBLE);
            PicUtils.loadImageView(context, imageUrl, imageCardView);

            // One weight-2 params object is shared by image and text so they split their space
            // evenly; the single-view branches give weight 4, the same total. Zero height lets the
            // weight decide the size, and these LinearLayout params take effect only in a
            // LinearLayout parent.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0,
                    2);
            imageCardView.setLayoutParams(param);
            answerTextView.setLayoutParams(param);
        } else if (cardViewData.isHasImage() && !cardViewData.isHasText()) {
            answerTextView.setVisibility(View.GONE);
            imageCardView.setVisibility(View.VISIBLE);
            PicUtils.loadImageView(context, imageUrl, imageCardView);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0,
                    4);
            imageCardView.setLayoutParams(param);
        } else if (!cardViewData.isHasImage() && cardViewData.isHasText()) {
            answerTextView.setVisibility(View.VISIBLE);
            answerTextView.setText(cardText);

            imageCardView.setVisibility(View.GONE);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0,
                    4);
            answerTextView.setLayoutParams(param);
        }

        // Set in every case, so a null or empty inputString clears any earlier input text.
        inputTextView.setText(inputString);

        zoomBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onListener.expandCardView(imageUrl, cardText, inputString);
            }
        });

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change adds a one-shot listener that removes itself after its first layout
        // callback, when the text view has been measured at the new size.
        final ViewTreeObserver observer1 = answerTextView.getViewTreeObserver();
        if (observer1 != null) {
            observer1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Integer division floors: a 300px view with 40px lines gets 7 lines, and a
                    // height below one line gives 0.
                    final int maxLines = answerTextView.getHeight() / answerTextView.getLineHeight();
                    answerTextView.setMaxLines(maxLines);

                    answerTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }


    public interface OnListener {
        void expandCardView(String cardImage, String cardText, String inputString);
    }
}
