package io.studymode.cram.richtext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.studymode.cram.R;

public class AutoScaleTextView extends TextView {

    private Paint textPaint;
    private float preferredTextSize;
    private float minTextSize;

    public AutoScaleTextView(final Context context) {
        this(context, null);
    }

    public AutoScaleTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.autoScaleTextViewStyle);
    }

    public AutoScaleTextView(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AutoScaleTextView, defStyle, 0);
        // Without the attribute this falls back to 10 pixels.
        minTextSize = a.getDimension(0,
                10);
        a.recycle();

        textPaint = new Paint();
        preferredTextSize = getTextSize();
    }

    /**
     * Re size the font so the specified text fits in the text box assuming the
     * text box is the specified width.
     */
    private void refitText(final String text, final int textWidth) {
        if (textWidth > 0) {
            int availableWidth = textWidth - getPaddingLeft()
                    - getPaddingRight();
            if (text == null || text.length() == 0) { // Do not measure empty
                // strings
                return;
            }
            // Measure with a copy of the view's paint so the typeface matches without changing the
            // drawn size.
            textPaint.set(getPaint());

            float next = 0;
            float hi = preferredTextSize;
            float lo = minTextSize;

            // Binary search between minTextSize and preferredTextSize, stopping once they are
            // within 0.5 px. The search works on local copies, so every refit starts from the
            // full range.
            while ((hi - lo) > 0.5f) {
                next = (hi + lo) / 2f;

                textPaint.setTextSize(next);
                // A width equal to the available width counts as too wide, so minTextSize only
                // ever holds a size that measured narrower.
                if (textPaint.measureText(text) >= availableWidth) {
                    hi = next;
                } else {
                    lo = next;
                }
            }

            // Use the last next known non-wrapping size
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // While TextView's constructor sets text, the width is still 0, so refitText returns
        // before textPaint exists.
        refitText(text.toString(), this.getWidth());
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
    }
}
