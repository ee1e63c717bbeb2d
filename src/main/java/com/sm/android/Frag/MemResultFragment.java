/*
 * Shows the overall Memorize results as a list with one row per finished round, and lets the user
 * restart from round 0 or from any listed round. Each stored level result is a pair of right and
 * wrong counts held as strings, and each becomes a row numbered from 1. Picking a round trims the
 * saved results to the rounds before it, through MemTable and StudyPrefs, and then asks the host
 * Activity to show that round. If the stored results are missing or malformed while the list is
 * built, the host is asked to start Memorize over.
 */
package com.sm.android.Frag;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sm.android.Adapter.RoundResultsListAdapter;
import com.sm.android.Base.RoundResultsData;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.StudyProcess.ListUtil;
import com.sm.android.StudyProcess.MemTable;
import com.sm.android.StudyProcess.StudyPrefs;
import com.sm.android.Utils.GaTracker;
import com.studymode.cram.R;

import java.util.List;

public class MemResultFragment extends Fragment {
	
	private OnListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Google Analytics
		GaTracker.sendEvent(R.string.cat_counts, R.string.action_overall_results, 1);
				
		View view = inflater.inflate(R.layout.fragment_mem_result, container, false);
		
		// Set fragment current position
		ModePrefs.getInstance().putCurrentFragOfMem(2);
		
		//Handle button start over been clicked
		RelativeLayout startOverBtn = (RelativeLayout) view.findViewById(R.id.button_start_over);
		startOverBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear current maze
				StudyPrefs.getInstance().clearCurrentMemMaze();
				
				// Clear level results
				StudyPrefs.getInstance().clearCurrentMemLevelResults();
				
				// Restart begins at round index 0, after clearing the maze and all level results.
				mListener.onShowMemorizeRoundWithIndex(0);
			}
		});
		
		// Populate listview with data
		ListView roundResultsListView = (ListView) view.findViewById(R.id.listview_studymode_results);
		final RoundResultsListAdapter roundResultsListAdapter = new RoundResultsListAdapter(
				getActivity().getApplicationContext());
		final List<String[]> levelResults = StudyPrefs.getInstance().getMemLevelResults();
		
		try {
			for(int i = 0; i < levelResults.size(); i++){
				
				// Index 0 holds right and index 1 holds wrong; an entry with fewer than two
				// elements throws ArrayIndexOutOfBoundsException, which is caught below.
				int right = Integer.parseInt(levelResults.get(i)[0]);
				int wrong = Integer.parseInt(levelResults.get(i)[1]);
				
				// Rows are numbered from 1: the entry at index 0 is shown as round 1.
				roundResultsListAdapter.addItem(new RoundResultsData(i+1, right, wrong));
			}
			
			roundResultsListView.setAdapter(roundResultsListAdapter);
			roundResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// Hand list item clicked, remove data before it and continue
					if(position == 0){
						// Position 0 keeps no earlier rounds, so everything is cleared as for a
						// full restart.
						StudyPrefs.getInstance().clearCurrentMemMaze();
						StudyPrefs.getInstance().clearCurrentMemLevelResults();
					} else {
						MemTable memTable = new MemTable(SharedPrefs.getInstance().getString(
								"cram.current.studying.set.id", ""), false);
						
						// position is the round index of the clicked row, so results from that
						// round onward are removed.
						memTable.removeAllResultsFromIndex(position);
						
						// subList(0, position) keeps only the rounds before the clicked one;
						// position 2 keeps entries 0 and 1, and round index 2 is replayed.
						String levelResultStr = ListUtil.getStringFromStrArrayList(levelResults.subList(0, position));
						StudyPrefs.getInstance().setMemLevelResults(levelResultStr);
					}
					
					mListener.onShowMemorizeRoundWithIndex(position);
				}
			});
			
		} catch (NullPointerException e) {
			// A null result list or an out-of-range index while the rows are built sends the user
			// back to a full Memorize restart.
			mListener.onStartOverMemorizeForSafety();
		} catch (ArrayIndexOutOfBoundsException e) {
			mListener.onStartOverMemorizeForSafety();
		} catch (IndexOutOfBoundsException e) {
			mListener.onStartOverMemorizeForSafety();
		}
		
		return view;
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
		public void onShowMemorizeRoundWithIndex(int roundIndex);
		public void onStartOverMemorizeForSafety();
	}
}
