/*
 * Shows the result of one cram level: the level just finished, how many cards were promoted or
 * moved back, and which level comes next. All numbers come from StudyPrefs, where
 * CramWrapperFragment.handleBucketResult stores them before it swaps in this fragment, so that
 * store must happen first. The fragment records itself as cram screen 1 in ModePrefs for
 * restoring. On click it hands the next bucket number to the host through OnListener.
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

public class CramSubResultFragment extends Fragment {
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
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_continue_next_level, 1);
        View rootView = inflater.inflate(R.layout.fragment_cram_sub_result, container, false);
        // 1 equals CramWrapperFragment.FRAGMENT_CRAM_SUB_RESULT, so a recreated wrapper returns to
        // this screen.
        ModePrefs.getInstance().putCurrentFragOfCram(1);
        int right = StudyPrefs.getInstance().getCramBucketRight();
        int wrong = StudyPrefs.getInstance().getCramBucketWrong();
        int currentBucketNum = StudyPrefs.getInstance().getCramCurrentBucketNum();
        // Final so the click listener can capture it.
        final int nextBucket = StudyPrefs.getInstance().getCramNextBucketNum();
        OpenSansTextView bucket_result_round_num = (OpenSansTextView) rootView.findViewById(R.id.textview_bucket_result_round_num);
        // Bucket numbers are zero-based and shown one-based; currentBucketNum 0 displays level 1.
        bucket_result_round_num.setText(getResources().getString(R.string.bucket_result_level_str)
                                                + " " + ((currentBucketNum + 1)) + " "
                                                + getResources().getString(R.string.bucket_result_result_str));
        OpenSansTextView bucket_result_num_promoted = (OpenSansTextView) rootView.findViewById(R.id.bucket_result_num_promoted_tv);
        bucket_result_num_promoted.setText(String.valueOf(right));
        OpenSansTextView bucket_result_text_promoted = (OpenSansTextView) rootView.findViewById(R.id.bucket_result_text_promoted_tv);
        // Promoted cards go up one bucket, which shows as currentBucketNum + 2; for bucket 0 the
        // text ends in 2.
        bucket_result_text_promoted.setText(getResources().getString(R.string.bucket_result_cards_promoted_str) + " " + (currentBucketNum + 2));
        OpenSansTextView bucket_result_num_moved_back = (OpenSansTextView) rootView.findViewById(R.id.bucket_result_num_moved_back_tv);
        bucket_result_num_moved_back.setText(String.valueOf(wrong));
        OpenSansTextView nextRoundTv = (OpenSansTextView) rootView.findViewById(R.id.next_round_tv);
        // The next level comes from the stored next bucket, not from current + 1; nextBucket 0
        // shows 1, as when cards return to the first level.
        nextRoundTv.setText(getResources().getString(R.string.bucket_result_continue_to_level_str) + " " + (nextBucket + 1));
        RelativeLayout nextRound = (RelativeLayout) rootView.findViewById(R.id.button_next_round);
        nextRound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the zero-based bucket number, not the one shown on the button.
                mListener.onGoToNextBucket(nextBucket);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onLightOnRequest();
    }

    public interface OnListener {
        void onGoToNextBucket(int bucketNum);

        void onLightOnRequest();
    }
}
