/*
 * Shows one side of a card beside the text the user entered, with a zoom button that hands the
 * image URL, the card text and the input to the caller. setView chooses a text-and-image,
 * image-only or text-only arrangement and gives the visible views weights in their LinearLayout
 * parent. After each layout pass, a draw listener on the rich text view measures line heights and
 * caps the max lines at those that fit, so the text is cut at a whole line.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.studymode.cram.R;

import io.studymode.cram.base.CardViewData;
import io.studymode.cram.richtext.RichTextView;
import io.studymode.cram.util.PicUtils;

public class CardResultView extends FrameLayout {

    private Context context;
    private RichTextView answerTextView;
    private ImageView imageCardView;
    private OpenSansTextView inputTextView;
    private ImageView zoomBtn;

    public interface OnListener {

        void expandCardView(String imageUrl, String titleStr, String inputStr);
    }

    public CardResultView(Context context) {

        super(context);
        this.context = context;
        init();
    }

    public CardResultView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        init();
    }

    public CardResultView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        View view = LayoutInflater.from(context).inflate(R.layout.view_card_result, this);
        answerTextView = view.findViewById(R.id.memorize_card_title);
        imageCardView = view.findViewById(R.id.memorize_card_image);
        inputTextView = view.findViewById(R.id.input_tv);
        zoomBtn = view.findViewById(R.id.view_card_result_zoom_btn);
    }

    /**
     * Adds up line heights until the sum exceeds the view's height. stopIndex is then the index of
     * the first line that does not fit, which equals the count of lines that do. Example: height
     * 100 and lines of 30 px; at index 3 the total reaches 120 > 100, so stopIndex is 3 and three
     * lines show.
     */
    private RichTextView.OnDrawListener onDrawListener = new RichTextView.OnDrawListener() {

        @Override
        public void onFinishDraw(RichTextView richTextView) {

            int stopIndex = 0;
            int totalHeight = 0;

            for (int i = 0; i < richTextView.getLineCount(); i++) {
                Rect bounds = new Rect();
                richTextView.getLineBounds(i, bounds);
                totalHeight += bounds.bottom - bounds.top;
                if (totalHeight > richTextView.getHeight()) {
                    stopIndex = i;
                    break;
                }
                // Reached only if no line overflowed, so every line fits and the cap is the full
                // line count. With zero lines the loop never runs and stopIndex stays 0.
                if (i == richTextView.getLineCount() - 1) {
                    stopIndex = i + 1;
                }
            }

            // The listener is installed only on answerTextView, so the parameter and this field
            // are the same view.
            answerTextView.setMaxLines(stopIndex);
        }
    };

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Reinstalled on every layout pass so the cap is recomputed after size changes.
        answerTextView.setOnDrawListener(onDrawListener);
    }

    public void setView(final CardViewData cardViewData, final String inputStr, final OnListener onListener) {

        final String imageUrl = cardViewData.getImageUrl();
        final String titleStr = cardViewData.getText();

        // When the card has neither image nor text, no branch runs and the visibility and params
        // from the previous call remain.
        if (cardViewData.isHasImage() && cardViewData.isHasText()) {
            answerTextView.setVisibility(VISIBLE);
            answerTextView.setTextFromHtml(titleStr);

            imageCardView.setVisibility(VISIBLE);
            PicUtils.loadImageView(context, imageUrl, imageCardView);

            // A single params object serves both views; equal weights of 2 split the weighted
            // space evenly between image and text.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f);
            imageCardView.setLayoutParams(lp);
            answerTextView.setLayoutParams(lp);
        } else if (cardViewData.isHasImage() && !cardViewData.isHasText()) {
            answerTextView.setVisibility(GONE);

            imageCardView.setVisibility(VISIBLE);
            PicUtils.loadImageView(context, imageUrl, imageCardView);

            // A weight of 4 gives the lone view the share that the two views had together,
            // relative to any other weighted siblings.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4.0f);
            imageCardView.setLayoutParams(lp);
        } else if (!cardViewData.isHasImage() && cardViewData.isHasText()) {
            answerTextView.setVisibility(VISIBLE);
            answerTextView.setTextFromHtml(titleStr);

            imageCardView.setVisibility(GONE);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 4.0f);
            answerTextView.setLayoutParams(lp);
        }

        inputTextView.setText(inputStr);

        zoomBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Uses the final values captured in this setView call, so a later call installs a
                // new handler with its own values.
                onListener.expandCardView(imageUrl, titleStr, inputStr);
            }
        });
    }
}
