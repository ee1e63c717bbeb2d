/*
 * A labelled progress bar for a round. setState shows the 1-based position out of the limit and
 * draws two bars as whole percentages of the limit: the secondary bar for questions reached and
 * the primary bar for right answers.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.studymode.cram.R;

public class RightWrongProgressView extends LinearLayout{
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

    private void init(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_progress_right_wrong, this);
        progressTextView = (OpenSansTextView) view.findViewById(R.id.view_progress_right_wrong_tv);
        progressBar = (ProgressBar)view.findViewById(R.id.view_progress_right_wrong_bar);
    }

    public void setState(int right, int currentPoint, int limitPoin) throws ArithmeticException{
        // The values use integer math. With right 3, currentPoint 4 and limitPoin 10, the text is
        // 5, the tv_of string and 10; secondary progress is 40 and progress is 30. A limitPoin of
        // 0 throws ArithmeticException.
        int displayPoint = currentPoint + 1;
        String strState = displayPoint + " " + getResources().getString(R.string.tv_of) + " " + limitPoin;
        progressTextView.setText(strState);
        progressBar.setSecondaryProgress(currentPoint * 100/limitPoin);
        progressBar.setProgress(right * 100/limitPoin);
    }
}
