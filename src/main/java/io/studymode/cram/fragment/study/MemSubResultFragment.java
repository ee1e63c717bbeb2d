/*
 * Shows the end of one memorize round: the round number, right and wrong counts, the right
 * percentage and a pie chart. The counts come from StudyPrefs, where
 * MemWrapperFragment.showRightWrongFragment adds the round's result before it switches here. The
 * fragment records itself as memorize screen 1 for restoring. The next-round button and resume
 * events go to the host through OnListener, and a missing or short stored result makes the host
 * restart memorize mode.
 */
package io.studymode.cram.fragment.study;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.PieChartView;

import org.achartengine.GraphicalView;

public class MemSubResultFragment extends Fragment {
    private OnListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (OnListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_end_of_round, 1);
        View rootView = inflater.inflate(R.layout.fragment_mem_sub_result, container, false);
        // 1 equals MemWrapperFragment.FRAGMENT_MEM_SUB_RESULT.
        ModePrefs.getInstance().putCurrentFragOfMem(1);
        RelativeLayout nextRound = (RelativeLayout) rootView.findViewById(R.id.button_next_round);
        // Wired before the try, so the button still works even when reading the results below
        // fails.
        nextRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowMemorizeNextRound();
            }
        });
        try {
            // Read the round number, right result and wrong result of the current round
            String[] roundResult = StudyPrefs.getInstance().getMemCurrentLevelRightWrongResult();
            // Stored as strings, with right at [0] and wrong at [1].
            int right = Integer.parseInt(roundResult[0]);
            int wrong = Integer.parseInt(roundResult[1]);
            int round_num = StudyPrefs.getInstance().getMemCurrentLevel();
            OpenSansTextView textview_right_wrong_round_num = (OpenSansTextView) rootView.findViewById(R.id.textview_right_wrong_round_num);
            // The level is zero-based and shown one-based, so level 0 appears as round 1.
            String templateStr = getResources().getString(R.string.right_wrong_result_end_or_round_str) + " " + (round_num + 1);
            textview_right_wrong_round_num.setText(templateStr);

            // Insert the number cards that have memorized
            OpenSansTextView layout_right_result_tv = (OpenSansTextView) rootView.findViewById(R.id.layout_right_result_tv);
            layout_right_result_tv.setText(String.valueOf(right));

            // Insert the number of cards that you need to practice
            OpenSansTextView layout_wrong_result_tv = (OpenSansTextView) rootView.findViewById(R.id.layout_wrong_result_tv);
            layout_wrong_result_tv.setText(String.valueOf(wrong));

            // Get the percent data
            int right_percent = (right * 100) / (right + wrong);
            OpenSansTextView textview_right_percent = (OpenSansTextView) rootView.findViewById(R.id.textview_right_percent);
            textview_right_percent.setText(String.valueOf(right_percent));

            // Create the Pie Chart
            GraphicalView mChart = PieChartView.getNewInstance(getActivity(), right, wrong);

            // Add it to the XML
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.pie_chart_right_wrong);
            layout.addView(mChart);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            mListener.onStartOverMemorizeForSafety();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onLightOnRequest();
    }

    public interface OnListener {
        void onShowMemorizeNextRound();

        void onStartOverMemorizeForSafety();

        void onLightOnRequest();
    }
}
