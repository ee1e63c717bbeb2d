package io.studymode.cram.view;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable stretch of text that hands the tap to a listener that needs no view.
 */
public class ClickSpan extends ClickableSpan {

    private final OnClickListener onClickListener;

    public interface OnClickListener {
        void onClick();
    }

    public ClickSpan(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void onClick(View widget) {
        if (onClickListener != null) {
            onClickListener.onClick();
        }
    }
}
