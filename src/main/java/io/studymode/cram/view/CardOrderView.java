/*
 * A grid cell that shows one side of a card, using either the text view or the image view of its
 * inflated layout and hiding the other. setView tries the text first, then the image URL, and
 * falls back to a localized front or back placeholder when both are invalid.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.studymode.cram.R;

import io.studymode.cram.richtext.HtmlFormatHandler;
import io.studymode.cram.util.PicUtils;
import io.studymode.cram.util.StrUtils;

public class CardOrderView extends FrameLayout {

    private Context context;
    private OpenSansTextView cardText;
    private ImageView cardImage;

    public CardOrderView(Context context) {

        super(context);
        this.context = context;
        init();
    }

    public CardOrderView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        init();
    }

    public CardOrderView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        View view = LayoutInflater.from(context).inflate(R.layout.gridview_card_item_ui, this);
        cardText = view.findViewById(R.id.gridview_card_item_tv);
        cardImage = view.findViewById(R.id.gridview_card_item_image_view);
    }

    /**
     * Text takes precedence: a card with both valid text and a valid image URL shows only the
     * text. isFront is read only on the placeholder path.
     */
    public void setView(String text, String imageUrl, boolean isFront) {

        if (StrUtils.isValid(text)) {
            cardText.setVisibility(VISIBLE);
            cardImage.setVisibility(GONE);
            // The HTML is parsed and then flattened with toString(), so styling such as bold is
            // lost and only the plain characters appear.
            cardText.setText(HtmlFormatHandler.fromHtml(text, false).toString());
        } else if (StrUtils.isValid(imageUrl)) {
            cardText.setVisibility(GONE);
            cardImage.setVisibility(VISIBLE);
            PicUtils.loadImageView(context, imageUrl, cardImage);
        } else {
            // For example, a back face with no text and no image shows the back-definition
            // placeholder string.
            String hint = isFront ? context.getString(R.string.common_front_term_str) :
                    context.getString(R.string.common_back_def_str);
            cardText.setVisibility(VISIBLE);
            cardImage.setVisibility(GONE);
            cardText.setText(hint);
        }
    }
}
