/*
 * Shows one round's result: a round label, the right and wrong counts, and a pie chart from
 * PieChartView placed in a container from the inflated layout. The constructors inflate the layout
 * and look up the views; setView fills them.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.studymode.cram.R;

import org.achartengine.GraphicalView;

public class RoundResultView extends RelativeLayout {

    private Context context;

    private OpenSansTextView roundNumberTv;
    private OpenSansTextView rightNumberTv;
    private OpenSansTextView wrongNumberTv;

    private RelativeLayout pieChartLayout;

    public RoundResultView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public RoundResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RoundResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        View mainView = LayoutInflater.from(context)
                .inflate(R.layout.view_round_result, this);

        roundNumberTv = (OpenSansTextView) mainView.findViewById(R.id.view_round_number_tv);

        rightNumberTv = (OpenSansTextView) mainView.findViewById(R.id.layout_right_result_tv);
        wrongNumberTv = (OpenSansTextView) mainView.findViewById(R.id.layout_wrong_result_tv);

        pieChartLayout = (RelativeLayout) mainView.findViewById(R.id.sub_pie_chart_right_wrong);
    }

    /**
     * Each call appends a new chart to pieChartLayout and removes none, so repeated calls leave
     * every earlier chart in the container.
     */
    public void setView (int roundNum, int rightCard, int wrongCard) {
        GraphicalView view = PieChartView.getNewInstance(context, rightCard, wrongCard);
        pieChartLayout.addView(view);

        // The label is the string resource prefix, a space and the round number, with the count
        // texts set from the same values passed to the chart.
        String roundResult = context.getResources().getString(R.string.studymode_result_round_str) + " " + roundNum;
        roundNumberTv.setText(roundResult);

        rightNumberTv.setText(String.valueOf(rightCard));
        wrongNumberTv.setText(String.valueOf(wrongCard));
    }
}
