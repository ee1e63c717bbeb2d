/*
 * Shows a "current of total" label and a percentage bar for a card position. setState turns a
 * zero-based position into the shown number and an integer percentage.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.studymode.cram.R;

public class ProgressView extends LinearLayout {

    private Context context;

    private OpenSansTextView progressTextView;
    private ProgressBar progressBar;

    public ProgressView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        View mainView = LayoutInflater.from(context)
                .inflate(R.layout.view_progress, this);

        progressTextView = (OpenSansTextView) mainView.findViewById(R.id.view_progress_tv);
        progressBar = (ProgressBar) mainView.findViewById(R.id.view_progress_bar);
    }

    /**
     * Example: currentPos 2 and total 8 show "3 of 8" and progress 3*100/8 = 37 after integer
     * division. A total of 0 makes the division throw ArithmeticException.
     */
    public void setState(int currentPos, int totalCardNumber) {
        String progressText = (currentPos + 1) + " of " + totalCardNumber;
        progressTextView.setText(progressText);

        int y = (((currentPos + 1) * 100) / totalCardNumber);
        progressBar.setProgress(y);
    }
}
