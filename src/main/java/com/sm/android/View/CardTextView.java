/*
 * An EllipsizingTextView that applies a font from its CardTextView XML attributes through
 * FontHelper, skipped in layout-editor preview; the constructor without attributes sets no font.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;

import com.sm.android.Utils.FontHelper;
import com.studymode.cram.R;

public class CardTextView extends EllipsizingTextView {

    public CardTextView(Context context) {
        super(context);
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            FontHelper.initTypeFace(this, context, attrs, R.styleable.CardTextView, 0);
        }
    }

    public CardTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            FontHelper.initTypeFace(this, context, attrs, R.styleable.CardTextView, 0);
        }
    }

}
