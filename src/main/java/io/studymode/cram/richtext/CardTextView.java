/*
 * Shows card text parsed from HTML and fits it to the view's height over successive draws, driven
 * by drawState. A changed layout starts the cycle at AUTO_RESIZE when the auto-size preference is
 * on, and at CROP otherwise. The AUTO_RESIZE pass shrinks overflowing text to a fixed minimum size
 * or centers short text. The CROP pass then limits the line count to what fits and tells
 * OnDrawListener whether a zoom button should be visible.
 */
package io.studymode.cram.richtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.studymode.cram.R;

import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.FontHelper;

public class CardTextView extends AutoScaleTextView {

    /**
     * Draw-cycle states: onDraw advances AUTO_RESIZE to CROP, CROP to STOP, and STOP back to
     * AUTO_RESIZE.
     */
    public static final int STATE_STOP = 0;

    public static final int STATE_AUTO_RESIZE = 1;
    public static final int STATE_CROP = 2;

    private Rect bound = new Rect();

    private int drawState = STATE_AUTO_RESIZE;
    /**
     * Kept from setTextFromHtml so centerTextIfNeeded can edit its alignment spans in place.
     */
    private Spannable spannable;
    private Context context;

    private OnDrawListener onDrawListener;

    public CardTextView(Context context) {
        super(context);
        this.context = context;
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        FontHelper.initTypeFace(this, context, attrs, R.styleable.CardTextView, 0);
    }

    public CardTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        FontHelper.initTypeFace(this, context, attrs, R.styleable.CardTextView, 0);
    }

    /**
     * Acts only when exactly one AlignmentSpan exists: a normal alignment is replaced by a
     * centered span over the same range, and in either one-span case the text is set again; any
     * exception falls back to a plain redraw.
     */
    private void centerTextIfNeeded() {
        boolean changed = false;

        try {
            int length = spannable.length();
            AlignmentSpan[] spans = spannable.getSpans(0, length, AlignmentSpan.class);
            if (spans.length == 1) {
                if (spans[0].getAlignment() == Layout.Alignment.ALIGN_NORMAL) {
                    int start = spannable.getSpanStart(spans[0]);
                    int end = spannable.getSpanEnd(spans[0]);
                    spannable.removeSpan(spans[0]);
                    spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                      start,
                                      end,
                                      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                changed = true;
            }

            if (changed) {
                setText(spannable);
            }
        } catch (Exception e) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = 0;
        int maxCount = this.getLineCount();
        boolean needCrop = false;

        // Sums line heights until they pass the view height; setTextSize lays out and redraws
        // again, so the CROP pass then runs on the smaller text.
        if(drawState == STATE_AUTO_RESIZE) {
            drawState = STATE_CROP;
            for (int i = 0; i < maxCount; i++) {
                getLineBounds(i, this.bound);
                height += (bound.bottom - bound.top);
                if (height > this.getHeight()) {
                    // Too much
                    needCrop = true;
                    break;
                }
            }

            if(needCrop){
                setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.view_card_min_text_size));
            } else if (maxCount < 4) {
                // Center if only a few lines
                centerTextIfNeeded();
            }
        } else if(drawState == STATE_CROP){
            drawState = STATE_STOP;
            // Counts the whole lines that fit: with a 300 px view and 80 px lines, the sums 80,
            // 160 and 240 fit but 320 does not, so showCount is 3.
            int showCount = 0;
            // Find lines number to show
            maxCount = getLineCount();
            for (int i = 0; i < maxCount; i++) {
                getLineBounds(i, this.bound);
                height += (bound.bottom - bound.top);
                if (height > this.getHeight()) {
                    // Too much
                    needCrop = true;
                    break;
                }

                showCount = i + 1;
            }

            if(needCrop){
                if (onDrawListener != null) {
                    onDrawListener.setZoomButtonVisibility(true);
                }
            } else {
                if (onDrawListener != null) {
                    onDrawListener.setZoomButtonVisibility(false);
                }
            }
            // Also applied when nothing overflows, where it equals the line count; it is 0 if the
            // first line alone is taller than the view.
            setMaxLines(showCount);
        } else if(drawState == STATE_STOP){
            // Rearms the cycle, so the next redraw repeats the measuring passes.
            drawState = STATE_AUTO_RESIZE;
        }


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a changed frame restarts the cycle.
        if (changed) {
            if (SharedPrefs.getInstance().isAutoSizeOn()) {
                drawState = STATE_AUTO_RESIZE;
            } else {
                drawState = STATE_CROP;
            }
            invalidate();
        }
    }

    public interface OnDrawListener {
        void setZoomButtonVisibility(boolean visible);
    }

    public void setOnDrawListener(OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    public void setTextFromHtml(String htmlText) {
        spannable = HtmlFormatHandler.fromHtml(htmlText, false);
        // Clears any line limit left by an earlier CROP pass before the new text is measured.
        setMaxLines(Integer.MAX_VALUE);
        setText(spannable);
    }
}
