/*
 * Hosts one child screen of memorize mode in frag_container and swaps it as the user moves through
 * rounds. On creation it reads the saved stage from ModePrefs and restores the matching child.
 * Later calls first update round state in the StudyPrefs singleton and then swap the child with an
 * animation. If the reset of that state throws a NullPointerException or JsonParseException, it
 * falls back to a full wipe of memorize data.
 */
package com.sm.android.Frag;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonParseException;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.StudyProcess.StudyPrefs;
import com.studymode.cram.R;

public class MemWrapperFragment extends Fragment {

    /**
     * These values are compared with ModePrefs.getCurrentFragOfMem() in onCreateView to pick which
     * child to restore.
     */
    public static final int FRAGMENT_MEM = 0 ;
    public static final int FRAGMENT_MEM_SUB_RESULT = 1 ;
    public static final int FRAGMENT_MEM_RESULT = 2 ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_wrapper, container, false);

        final FragmentManager fm = getChildFragmentManager();

        Fragment fragment = null ;
        int fragmentType = ModePrefs.getInstance().getCurrentFragOfMem() ;
        switch (fragmentType){
            case FRAGMENT_MEM:
                fragment = getFragmentOnOrientation() ;
                break;

            case FRAGMENT_MEM_SUB_RESULT:
                fragment = new MemSubResultFragment() ;
                break;

            case FRAGMENT_MEM_RESULT:
                fragment = new MemResultFragment() ;
                break;

            default:
                break;
        }
        // replace, not add, so any child already in the container is removed instead of a second
        // one stacking on top.
        fm.beginTransaction().replace(R.id.frag_container, fragment).commit();

        return view;
    }

    /**********************************************************************************************/
    /**
     * get layout fragment based on orientation
     */
    public Fragment getFragmentOnOrientation(){

        // Only ORIENTATION_PORTRAIT gives MemFragment; landscape and any other configuration value
        // give MemLandFragment.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? new MemFragment() : new MemLandFragment();
    }

    /**********************************************************************************************/
    /**
     * show Result fragment
     */
    public void showRightWrongFragment(int rightCardNum, int wrongCardNum) {

        // The tally is stored before the choice. For example (10, 0) shows MemResultFragment,
        // while (8, 2) or any nonzero wrong count shows MemSubResultFragment.
        StudyPrefs.getInstance().addMemLevelResult(rightCardNum, wrongCardNum) ;

        if (wrongCardNum == 0) { selectFragment(new MemResultFragment()); }
        else selectFragment(new MemSubResultFragment()) ;
    }

    /**********************************************************************************************/
    /**
     * go to next round
     */
    public void showNextRound() {
        // For example, level 2 becomes 3. showRoundByIndex then resets the per-round state for
        // that level.
        int currentLevel = StudyPrefs.getInstance().getMemCurrentLevel() ;
        int nextlevel = currentLevel + 1 ;
        showRoundByIndex(nextlevel);
    }

    /**********************************************************************************************/
    /**
     * reset all session of everything and start mem mode from the beginning
     */
    public void startOverUserRequest() {

        try {

            // The flag is set, then the level goes back to 0 and both per-level progress and all
            // results are cleared. The new child is shown only if every step succeeds.
            ModePrefs.getInstance().putBoolean("cram.mem.start.over", true) ;
            StudyPrefs.getInstance().setMemCurrentLevel(0) ;
            StudyPrefs.getInstance().clearMemLevelModeProcess() ;
            StudyPrefs.getInstance().clearMemAllResults() ;
            selectFragment(getFragmentOnOrientation());
        }
        catch (NullPointerException | JsonParseException e){

            startOverForSafety() ;
        }

    }

    /**********************************************************************************************/

    public void startOverForSafety() {

        // Shared fallback for startOverUserRequest and showRoundByIndex when their finer resets
        // throw.
        StudyPrefs.getInstance().clearAllMemDataForSafety();
        selectFragment(getFragmentOnOrientation());
    }

    /**********************************************************************************************/
    /**
     * go to roundNum or retry round
     */
    public void showRoundByIndex(int roundNum) {

        try {

            // Unlike startOverUserRequest, this does not call clearMemAllResults, so results
            // already recorded for earlier levels are left in place.
            ModePrefs.getInstance().putBoolean("cram.mem.same.round", false);
            StudyPrefs.getInstance().setMemCurrentLevel(roundNum);
            StudyPrefs.getInstance().clearMemLevelModeProcess();
            StudyPrefs.getInstance().clearCardOrderAndCurrentRoundResult();
            selectFragment(getFragmentOnOrientation());
        }
        catch (NullPointerException | JsonParseException e){

            startOverForSafety() ;
        }
    }

    /**********************************************************************************************/
    /**
     * switch fragment in the MemWrapperFragment child container
     */
    private void selectFragment(Fragment fragment){

        FragmentManager fm = getChildFragmentManager();
        // The push animations apply only to swaps made through this method, not to the first child
        // added in onCreateView.
        FragmentTransaction transaction = fm.beginTransaction().setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out);
        transaction.replace(R.id.frag_container, fragment).commit();
    }



}
