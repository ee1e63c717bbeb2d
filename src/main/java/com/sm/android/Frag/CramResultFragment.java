/*
 * Shows the final Cram screen with the number of cards in the current set and a start-over button.
 * On creation it logs an analytics event and records the result page as the current Cram page, so
 * CramWrapperFragment can show this page again when it is rebuilt. It then reads the set id from
 * shared preferences to count that set's cards. Start-over clicks and every resume are passed to
 * the host Activity through OnListener, which onAttach requires the host to implement.
 */
package com.sm.android.Frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.GaTracker;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class CramResultFragment extends Fragment {
	
	private OnListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Google Analytics
		GaTracker.sendEvent(R.string.cat_counts, R.string.action_results_page, 1);
		
		View rootView = inflater.inflate(R.layout.fragment_cram_result, container, false);
		
		// Put cram current fragment type
		ModePrefs.getInstance().putCurrentFragOfCram(CramWrapperFragment.FRAGMENT_CRAM_RESULT);
		
		// Get set id
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        
		// Get num of cards
        long numOfCards = DatabaseHandler.getInstance(getActivity()).getNumOfCardsBySetId(setId);
		
		// Set the info
		OpenSansTextView numOfCardsTv = (OpenSansTextView) rootView.findViewById(R.id.cram_mode_finished_num_cards_tv);
        // For a set with 20 cards the text is the memorized string, then 20, then the cards
        // string, joined by single spaces.
        String str = getResources().getString(R.string.cram_mode_finish_memorized_str) + " " + numOfCards +
        		" " + getResources().getString(R.string.cram_mode_finish_cards_str);
        numOfCardsTv.setText(str);
		
		// Handle button start over been clicked
		RelativeLayout startOverBtn = (RelativeLayout) rootView.findViewById(R.id.button_start_over);
		startOverBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mListener is assigned in onAttach, which runs before onCreateView, so it is set
				// when the click arrives.
				mListener.onStartOverCram();
			}
		});
		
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
		// A host that does not implement OnListener fails here at attach time, with a message
		// naming the Activity.
		try {
			mListener = (OnListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnListener");
		}
	}
	
	// Container Activity must implement this interface
	public interface OnListener {
		public void onStartOverCram();
		public void onLightOnRequest();
	}
}
