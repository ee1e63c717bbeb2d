package com.sm.android.Frag;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonParseException;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.StudyProcess.StudyPrefs;
import com.studymode.cram.R;

/**
 * Hosts the cram pages in a child container and switches between them. The page to restore is kept
 * in ModePrefs so it survives recreation.
 */
public class CramWrapperFragment extends Fragment {
	
	/**
	 * These values are persisted through ModePrefs; changing them would restore the wrong page
	 * from saved state.
	 */
	public static final int FRAGMENT_CRAM = 0;
	public static final int FRAGMENT_CRAM_SUB_RESULT = 1;
	public static final int FRAGMENT_CRAM_RESULT = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_wrapper, container, false);
		
		FragmentManager fm = getChildFragmentManager();
		Fragment frag = null;
		
		// See which type of page should show
		int whichFragType = ModePrefs.getInstance().getCurrentFragOfCram();
		switch (whichFragType) {
		case FRAGMENT_CRAM:
			// The study page has separate portrait and landscape fragments, chosen from the
			// current orientation.
			frag = getFragmentOnOrientation();
			break;
		case FRAGMENT_CRAM_SUB_RESULT:
			frag = new CramSubResultFragment();
			break;
		case FRAGMENT_CRAM_RESULT:
			frag = new CramResultFragment();
			break;
		default:
			break;
		}
		
		fm.beginTransaction().replace(R.id.frag_container, frag).commit();
		
		return v;
	}
	
	public Fragment getFragmentOnOrientation(){
		Configuration config = getResources().getConfiguration();
		Fragment frag = null;
		if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
			frag = new CramFragment();
		} else {
			frag = new CramLandFragment();
		}
		return frag;
	}
	
	public void handleBucketResult(int numCardsRight, int numCardsWrong,  int currentBucketNum, int nextBucket){
		// Results must be stored first because CramSubResultFragment reads them from StudyPrefs
		// when its view is created.
		StudyPrefs.getInstance().setBucketResults(numCardsRight, numCardsWrong, currentBucketNum, nextBucket);
		
		selectFragment(new CramSubResultFragment());
	}
	
	/**
	 * Advances to nextBucket, clearing the level's progress, card order and round results but
	 * keeping the current maze.
	 */
	public void handleGoToNextBucket(int nextBucket){
		try {
			
			// Toggle result mode from cram same round back to normal
			ModePrefs.getInstance().putBoolean("cram.cram.same.round", false);
			
			// Change the CramCurrentBucketNum pref
			StudyPrefs.getInstance().setCramCurrentBucketNum(nextBucket);
			
			// Clear current cram mode process and card order
			StudyPrefs.getInstance().clearCramLevelModeProcess();
			StudyPrefs.getInstance().clearCurrentCramCardOrder();
			
			// Clear current round results
			StudyPrefs.getInstance().clearCramCurrentRoundResult();
			
			// Switch back to proper fragment
			selectFragment(getFragmentOnOrientation());
		} catch (NullPointerException e) {
			// A missing or unparseable saved value wipes all cram data and restarts rather than
			// leaving a half-cleared state.
			startOverForSafety();
		} catch (JsonParseException e) {
			startOverForSafety();
		}
	}
	
	public void handleFinishCramMode(){
		selectFragment(new CramResultFragment());
	}
	
	public void handleStartOverCram(){
		try {
			
			// Toggle result mode from cram same round back to normal
			ModePrefs.getInstance().putBoolean("cram.cram.same.round", false);
			
			// Change the current level num to the first round
			StudyPrefs.getInstance().setCramCurrentBucketNum(0);
			
			// Clear current cram mode process and card order
			StudyPrefs.getInstance().clearCramLevelModeProcess();
			StudyPrefs.getInstance().clearCurrentCramCardOrder();
			
			// Clear current round results
			StudyPrefs.getInstance().clearCramCurrentRoundResult();
			
			// Clear current maze
			StudyPrefs.getInstance().clearCurrentCramMaze();
			
			// Switch back to proper fragment
			selectFragment(getFragmentOnOrientation());
		} catch (NullPointerException e) {
			startOverForSafety();
		} catch (JsonParseException e) {
			startOverForSafety();
		}
	}    
	
	/**
	 * Same resets as handleStartOverCram, but sets the start-over flag instead of clearing the
	 * same-round flag.
	 */
	public void startOverUserRequest(){
		try {
			
			// Flag that the user asked to start over
			ModePrefs.getInstance().putBoolean("cram.cram.start.over", true);
			
			// Change the current level num to the first round
			StudyPrefs.getInstance().setCramCurrentBucketNum(0);
			
			// Clear current cram mode process and card order
			StudyPrefs.getInstance().clearCramLevelModeProcess();
			StudyPrefs.getInstance().clearCurrentCramCardOrder();
			
			// Clear current round results
			StudyPrefs.getInstance().clearCramCurrentRoundResult();
			
			// Clear current maze
			StudyPrefs.getInstance().clearCurrentCramMaze();
			
			// Switch back to proper fragment
			selectFragment(getFragmentOnOrientation());
		} catch (NullPointerException e) {
			startOverForSafety();
		} catch (JsonParseException e) {
			startOverForSafety();
		}
	}
		
	public void startOverForSafety(){
		StudyPrefs.getInstance().clearAllCramDataForSafety();
		selectFragment(getFragmentOnOrientation());
	}
	
	private void selectFragment(Fragment fragment){
		// replace is used without addToBackStack, so Back does not return to the previous page.
		getChildFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out)
        .replace(R.id.frag_container, fragment).commit();
	}
}
