/*
 * TextView that applies a typeface from its XML attributes through FontHelper, using the
 * OpenSansTextView styleable. Only the constructors that receive an AttributeSet do this, and they
 * skip it in the layout editor's edit mode; the context-only constructor keeps the default
 * typeface.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.studymode.cram.R;

import io.studymode.cram.util.FontHelper;

public class OpenSansTextView extends TextView {

    public OpenSansTextView(Context context) {
        super(context);
    }

    /**
     * Open sans text view with attrs.
     *
     * @param context      the context
     * @param attrs        the attrs
     */
    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            FontHelper.initTypeFace(this, context, attrs, R.styleable.OpenSansTextView, 0);
        }

    }

    public OpenSansTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            FontHelper.initTypeFace(this, context, attrs, R.styleable.OpenSansTextView, 0);
        }
    }
}
