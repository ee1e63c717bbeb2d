/*
 * Renders card HTML in display mode and tells one listener when a draw follows a text or layout
 * change. A flag shared by setTextFromHtml, onLayout and onDraw limits the calls to one per
 * change.
 */
package io.studymode.cram.richtext;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows card HTML. The listener hears of the first draw after the text or the size changes; it may
 * change max lines, which draws again without calling it back.
 */
public class RichTextView extends TextView {

    private OnDrawListener onDrawListener;
    /**
     * Set once the listener has been called, and cleared by setTextFromHtml or by a layout whose
     * bounds changed.
     */
    private boolean drawReported;

    public RichTextView(Context context) {
        super(context);
    }

    public RichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextFromHtml(String htmlText) {
        // Only this path clears the flag; a plain setText leaves it as it is.
        drawReported = false;
        setText(HtmlFormatHandler.fromHtml(htmlText, false));
    }

    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            drawReported = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (onDrawListener != null && !drawReported) {
            // The flag is set before the call, so a redraw that the listener causes does not call
            // it again unless the bounds change.
            drawReported = true;
            onDrawListener.onFinishDraw(this);
        }
    }

    public interface OnDrawListener {
        void onFinishDraw(RichTextView richTextView);
    }
}
