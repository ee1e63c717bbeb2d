/*
 * Shows the result of one finished Memorize round: right and wrong counts, the percentage right,
 * and a pie chart of the two. It records itself as Memorize page 1, reads the round's counts and
 * number from StudyPrefs, and passes next-round clicks to the host Activity. If the stored counts
 * are missing or the array is too short, the host is asked to start Memorize over.
 */
package com.sm.android.Frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sm.android.Prefs.ModePrefs;
import com.sm.android.StudyProcess.StudyPrefs;
import com.sm.android.Utils.GaTracker;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.PieChartView;
import com.studymode.cram.R;

import org.achartengine.GraphicalView;

public class MemSubResultFragment extends Fragment {

    private OnListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

    	// Google Analytics
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_end_of_round, 1);

        View rootView = inflater.inflate(R.layout.fragment_mem_sub_result, container, false);

        // Set current fragment position
        ModePrefs.getInstance().putCurrentFragOfMem(1);

        // Handle button start next round been clicked
        RelativeLayout nextRoundBtn = (RelativeLayout) rootView.findViewById(R.id.button_next_round);
        // Wired before the try, so the next-round button works even if reading the results fails.
        nextRoundBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowMemorizeNextRound();
            }
        });

        try {
            // Get right-wrong result
            String[] levelResult = StudyPrefs.getInstance().getMemCurrentLevelRightWrongResult();
            int right = Integer.parseInt(levelResult[0]);
            int wrong = Integer.parseInt(levelResult[1]);

            // Get the current round number
            int numRound = StudyPrefs.getInstance().getMemCurrentLevel();

            // Setup ui
            OpenSansTextView openSansTextView = (OpenSansTextView) rootView.findViewById(R.id.textview_right_wrong_round_num);
            // The round number is stored 0-based and shown 1-based.
            openSansTextView.setText(getResources().getString(R.string.right_wrong_result_end_or_round_str)
                    + " " + (numRound + 1));

            OpenSansTextView rightTv = (OpenSansTextView) rootView.findViewById(R.id.layout_right_result_tv);
            rightTv.setText(String.valueOf(right));

            OpenSansTextView wrongTv = (OpenSansTextView) rootView.findViewById(R.id.layout_wrong_result_tv);
            wrongTv.setText(String.valueOf(wrong));

            OpenSansTextView percentTv = (OpenSansTextView) rootView.findViewById(R.id.textview_right_percent);
            // Integer division truncates: right 2 and wrong 1 gives 200 / 3 = 66, shown as a bare
            // number.
            percentTv.setText(String.valueOf((right * 100) / (right + wrong)));

            // The chart is built from the same two counts and added to the placeholder layout.
            GraphicalView pieChartView = PieChartView.getNewInstance(getActivity(), right, wrong);
            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.pie_chart_right_wrong);
            layout.addView(pieChartView);

        } catch (NullPointerException e) {
            // A null result array or an array with fewer than two entries sends the user back to
            // the start of Memorize.
            mListener.onStartOverMemorizeForSafety();
        } catch (ArrayIndexOutOfBoundsException e) {
            mListener.onStartOverMemorizeForSafety();
        }

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        mListener.onLightOnRequest();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }

    // Container Activity must implement this interface
    public interface OnListener {
        public void onLightOnRequest();
        public void onShowMemorizeNextRound();
        public void onStartOverMemorizeForSafety();
    }
}
