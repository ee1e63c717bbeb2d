/*
 * An EditText that, when built with XML attributes, applies a typeface through FontHelper using
 * the OpenSansEditText styleable.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sm.android.Utils.FontHelper;
import com.studymode.cram.R;

public class OpenSansEditText extends EditText {
    public OpenSansEditText(Context context) {
        super(context);
    }

    public OpenSansEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Font setup is skipped in the layout editor's edit mode. The one-argument constructor
        // never applies the font.
        if (!isInEditMode()) {
            FontHelper.initTypeFace(this, context, attrs, R.styleable.OpenSansEditText, 0);
        }
    }

    public OpenSansEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()){
            FontHelper.initTypeFace(this, context, attrs, R.styleable.OpenSansEditText, 0);
        }
    }
}
