/*
 * Shows the result of one Cram level: how many cards moved up, how many moved back, and which
 * level comes next. It reads the right and wrong counts and the current and next level numbers
 * from StudyPrefs, records itself as the current Cram page, and fills the labels. Level numbers
 * are stored from 0 and shown from 1. Pressing continue passes the stored next level number to the
 * host Activity, which must implement OnListener.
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
import com.studymode.cram.R;

public class CramSubResultFragment extends Fragment {
	
	private OnListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Google Analytics
		GaTracker.sendEvent(R.string.cat_counts, R.string.action_continue_next_level, 1);
		
		View rootView = inflater.inflate(R.layout.fragment_cram_sub_result, container, false);
		
		// Put cram current fragment type
		ModePrefs.getInstance().putCurrentFragOfCram(CramWrapperFragment.FRAGMENT_CRAM_SUB_RESULT);
				
		// Get the results
		int rightNum = StudyPrefs.getInstance().getCramBucketRight();
		int wrongNum = StudyPrefs.getInstance().getCramBucketWrong();
		
		// Get current level
		int currentBucket = StudyPrefs.getInstance().getCramCurrentBucketNum();
		
		// Get next level
		final int nextBucket = StudyPrefs.getInstance().getCramNextBucketNum();
		
		// Set level title string
		OpenSansTextView textCurrentBucket = (OpenSansTextView) rootView.findViewById(R.id.textview_bucket_result_round_num);
		// The stored level is 0-based, so currentBucket 0 is shown as level 1.
		String str = getResources().getString(R.string.bucket_result_level_str) + " " +
				(currentBucket + 1) + " " + getResources().getString(R.string.bucket_result_result_str);
		textCurrentBucket.setText(str);
		
		// Set cards promoted number
		OpenSansTextView numPromotedTv = (OpenSansTextView) rootView.findViewById(R.id.bucket_result_num_promoted_tv);
		numPromotedTv.setText(String.valueOf(rightNum));
		
		// Set cards promoted string
		OpenSansTextView textPromotedTv = (OpenSansTextView) rootView.findViewById(R.id.bucket_result_text_promoted_tv);
		// Promoted cards go to the level after the current one, shown 1-based: currentBucket 0
		// gives 0 + 2, shown as level 2.
		str = getResources().getString(R.string.bucket_result_cards_promoted_str) + " " + (currentBucket + 2);
		textPromotedTv.setText(str);
		
		// Set cards moved back number
		OpenSansTextView numMovedBackTv = (OpenSansTextView) rootView.findViewById(R.id.bucket_result_num_moved_back_tv);
		numMovedBackTv.setText(String.valueOf(wrongNum));
		
		// Set continue to next level string
		OpenSansTextView nextRoundTv = (OpenSansTextView) rootView.findViewById(R.id.next_round_tv);
		// The next level is read from prefs rather than derived from currentBucket; nextBucket 1
		// is shown as level 2.
		str = getResources().getString(R.string.bucket_result_continue_to_level_str) + " " + (nextBucket + 1);
		nextRoundTv.setText(str);
		
		// Handle button continue to next round been clicked
		RelativeLayout nextRoundBtn = (RelativeLayout) rootView.findViewById(R.id.button_next_round);
		nextRoundBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// nextBucket is final so the click listener can capture it; the raw 0-based value
				// is passed to the host.
				mListener.onGoToNextBucket(nextBucket);
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// The host is notified on every resume, not only when the view is first created.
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
		public void onGoToNextBucket(int nextBucket);
	}
}
