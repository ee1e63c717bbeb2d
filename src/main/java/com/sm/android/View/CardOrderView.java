/*
 * Renders one card face as either text or an image in a single inflated layout, choosing what to
 * show from the strings passed to setView.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sm.android.Utils.PicUtils;
import com.sm.android.Utils.StrUtils;
import com.studymode.cram.R;

public class CardOrderView extends FrameLayout {
    private Context context;

    private OpenSansTextView cardText;
    private ImageView cardImage;

    public CardOrderView(Context c) {
        super(c);
        context = c;
        init();
    }

    public CardOrderView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        init();
    }

    public CardOrderView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.gridview_card_item_ui, this);

        cardText = (OpenSansTextView) rootView.findViewById(R.id.gridview_card_item_tv);
        cardImage = (ImageView) rootView.findViewById(R.id.gridview_card_item_image_view);
    }

    /**
     * Text wins over image: with both valid, only the text shows. With neither, a front or back
     * placeholder string is chosen by isFront, which affects nothing else. Each branch sets both
     * visibilities, so a reused view does not keep the previous card's mode.
     */
    public void setView(String text, String image, boolean isFront){
        if (StrUtils.isValid(text)) {
                cardText.setVisibility(View.VISIBLE);
                cardImage.setVisibility(View.GONE);
                cardText.setText(text);
            } else if (StrUtils.isValid(image)) {
                cardText.setVisibility(View.GONE);
                cardImage.setVisibility(View.VISIBLE);
                PicUtils.loadImageView(context, image, cardImage);
            } else {
                String placeholderStr = isFront ? context.getString(R.string.common_front_term_str) : context.getString(R.string.common_back_def_str);
                cardText.setVisibility(View.VISIBLE);
                cardImage.setVisibility(View.GONE);
                cardText.setText(placeholderStr);
            }
    }

}
