/*
 * Shows one round's result: a round label made from a string resource plus the number, the right
 * and wrong counts as text, and a PieChartView chart placed in the sub_pie_chart_right_wrong
 * container.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.studymode.cram.R;

import org.achartengine.GraphicalView;

public class RoundResultView extends RelativeLayout{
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

    private void init(){
        View view = LayoutInflater.from(context).inflate(R.layout.view_round_result, this);
        roundNumberTv = (OpenSansTextView) view.findViewById(R.id.view_round_number_tv);
        rightNumberTv = (OpenSansTextView) view.findViewById(R.id.layout_right_result_tv);
        wrongNumberTv = (OpenSansTextView)view.findViewById(R.id.layout_wrong_result_tv);
        pieChartLayout = (RelativeLayout) view.findViewById(R.id.sub_pie_chart_right_wrong);
    }

    public void setView(int roundNumber, int rightNumber, int wrongNumber){
        // The chart is built from the same two counts shown as text, so the slice sizes match the
        // numbers beside them. For example, 7 right and 3 wrong give slices of 70% and 30%.
        GraphicalView pieChartView = PieChartView.getNewInstance(context, rightNumber, wrongNumber);
        pieChartLayout.addView(pieChartView);
        // The round label is the studymode_result_round_str string, a space and the number, read
        // through the stored context.
        roundNumberTv.setText(context.getResources().getString(R.string.studymode_result_round_str) + " " +roundNumber);
        rightNumberTv.setText(String.valueOf(rightNumber));
        wrongNumberTv.setText(String.valueOf(wrongNumber));
    }
}
