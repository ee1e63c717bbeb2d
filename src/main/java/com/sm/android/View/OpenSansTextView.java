/*
 * A TextView that, when built with XML attributes, applies a typeface through FontHelper using the
 * OpenSansTextView styleable.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sm.android.Utils.FontHelper;
import com.studymode.cram.R;

public class OpenSansTextView extends TextView {
    public OpenSansTextView(Context context) {
        super(context);
    }

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Font setup is skipped in the layout editor's edit mode. The one-argument constructor
        // never applies the font.
        if (!isInEditMode()) {
            FontHelper.initTypeFace(this, context, attrs, R.styleable.OpenSansTextView, 0);
        }
    }

    public OpenSansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()){
            FontHelper.initTypeFace(this, context, attrs, R.styleable.OpenSansTextView, 0);
        }
    }

}
