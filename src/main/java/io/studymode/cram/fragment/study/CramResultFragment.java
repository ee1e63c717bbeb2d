/*
 * Shows the final cram results: how many cards the set being studied holds, plus a start-over
 * button. On view creation it records itself as cram screen 2 in ModePrefs so CramWrapperFragment
 * can rebuild it. It then reads the current set id from SharedPrefs and counts that set's cards
 * through DatabaseHandler. Button clicks and resume events are passed to the host activity through
 * OnListener.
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

import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.view.OpenSansTextView;

public class CramResultFragment extends Fragment {
    /**
     * Set in onAttach and used by the click handler and onResume, so a host that does not
     * implement OnListener fails at attach time.
     */
    private OnListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is cast; for any other context mListener stays null.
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
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_results_page, 1);
        View rootView = inflater.inflate(R.layout.fragment_cram_result, container, false);
        // 2 equals CramWrapperFragment.FRAGMENT_CRAM_RESULT, which the wrapper reads back in
        // onCreateView to show this screen again.
        ModePrefs.getInstance().putCurrentFragOfCram(2);
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // The count is every card stored for the set in the database, not a tally kept during this
        // session.
        long numOfCards = DatabaseHandler.getInstance(getActivity()).getNumOfCardsBySetId(setId);
        OpenSansTextView textview_cram_mode_finished_num_cards = (OpenSansTextView) rootView.findViewById(R.id.cram_mode_finished_num_cards_tv);
        // Builds text such as the memorized string, then 25, then the cards string, separated by
        // spaces.
        String num_memorized_cards = getResources().getString(R.string.cram_mode_finish_memorized_str) + " " + numOfCards + " " + getResources().getString(R.string.cram_mode_finish_cards_str);
        textview_cram_mode_finished_num_cards.setText(num_memorized_cards);
        RelativeLayout restartBtn = (RelativeLayout) rootView.findViewById(R.id.button_start_over);
        restartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onStartOverCram();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including returns from the background.
        mListener.onLightOnRequest();
    }

    public interface OnListener {
        void onStartOverCram();

        void onLightOnRequest();
    }
}
