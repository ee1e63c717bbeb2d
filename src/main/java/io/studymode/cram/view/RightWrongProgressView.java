/*
 * Shows a "current of total" label, with "of" taken from string resources, and a two-layer bar.
 * The secondary layer shows how far through the cards the user is, and the primary layer shows the
 * share answered correctly.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.studymode.cram.R;

public class RightWrongProgressView extends LinearLayout {

    private Context context;

    private OpenSansTextView progressTextView;
    private ProgressBar progressBar;

    public RightWrongProgressView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public RightWrongProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RightWrongProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        View mainView = LayoutInflater.from(context)
                .inflate(R.layout.view_progress_right_wrong, this);

        progressTextView = (OpenSansTextView) mainView.findViewById(R.id.view_progress_right_wrong_tv);
        progressBar = (ProgressBar) mainView.findViewById(R.id.view_progress_right_wrong_bar);
    }

    /**
     * The label uses currentPos + 1, but the secondary bar uses currentPos, the cards before the
     * current one. Example: correct 3, currentPos 5, total 10 show "6 of 10", secondary 50 and
     * primary 30. A total of 0 makes the division throw ArithmeticException.
     */
    public void setState(int correctCardNum, int currentPos, int totalCardNumber) {
        String progressText = (currentPos + 1) + " " + getResources().getString(R.string.tv_of) +" " + totalCardNumber;
        progressTextView.setText(progressText);
        int secondaryPercent = ((currentPos * 100) / totalCardNumber);
        progressBar.setSecondaryProgress(secondaryPercent);
        int primeryPercent = ((correctCardNum * 100) / totalCardNumber);
        progressBar.setProgress(primeryPercent);
    }
}
