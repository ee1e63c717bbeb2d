/*
 * Hosts the memorize screens in one child container: the study screen in portrait or landscape,
 * the end-of-round result and the overall result. After recreation, the screen comes from
 * ModePrefs.getCurrentFragOfMem, which the result screens set to 1 or 2. Round changes first reset
 * round state in StudyPrefs and then replace the child. A NullPointerException or
 * JsonParseException falls back to startOverForSafety, which wipes all memorize data.
 */
package io.studymode.cram.fragment.study;

import androidx.fragment.app.FragmentActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonParseException;
import com.studymode.cram.R;

import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.AppWindow;

public class MemWrapperFragment extends Fragment
{

    /**
     * Screen codes kept in ModePrefs; the result fragments write 1 and 2 themselves.
     */
    public static final int FRAGMENT_MEM = 0;
    public static final int FRAGMENT_MEM_SUB_RESULT = 1;
    public static final int FRAGMENT_MEM_RESULT = 2;

    /**
     * Returns a new instance for the current orientation, so a rebuilt wrapper shows the layout
     * that matches the device.
     */
    public Fragment getFragmentOnOrientation(){
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return new MemFragment();
        } else {
            return new MemLandFragment();
        }
    }

    /**
     * Replaces the current child with the push-from-top animation.
     */
    private void selectFragment(Fragment fragment)
    {
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out)
                .replace(R.id.frag_container, fragment).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_wrapper, container, false);
        FragmentManager fm = getChildFragmentManager();
        int frag = ModePrefs.getInstance().getCurrentFragOfMem();
        Fragment fragment = null;
        // Only codes 0, 1 and 2 map to a screen.
        switch (frag){
            case FRAGMENT_MEM:
                fragment = getFragmentOnOrientation();
                break;
            case FRAGMENT_MEM_SUB_RESULT:
                fragment = new MemSubResultFragment();
                break;
            case FRAGMENT_MEM_RESULT:
                fragment = new MemResultFragment();
                break;
        }
        // Restoring uses no custom animation.
        fm.beginTransaction().replace(R.id.frag_container, fragment).commit();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
        // The auto size dialog is considered only while the study screen, code 0, is current.
        if (ModePrefs.getInstance().getCurrentFragOfMem() == 0) {
            // Show auto size dialog on the study screen
            FragmentActivity activity = getActivity();
            AppWindow.showAutoSizeDialogIfNeeded(activity);
        }
    }

    /**
     * The fallback has no try, so an exception here reaches the caller.
     */
    public void startOverForSafety()
    {
        StudyPrefs.getInstance().clearAllMemDataForSafety();
        Fragment fragment = getFragmentOnOrientation();
        selectFragment(fragment);
    }

    /**
     * Sets the start-over flag, returns to level 0 and clears round progress and every stored
     * result.
     */
    public void startOverUserRequest(){
        try {
            ModePrefs.getInstance().putBoolean("cram.mem.start.over", true);
            StudyPrefs.getInstance().setMemCurrentLevel(0);
            StudyPrefs.getInstance().clearMemLevelModeProcess();
            StudyPrefs.getInstance().clearMemAllResults();
            Fragment fragment = getFragmentOnOrientation();
            selectFragment(fragment);
        } catch (NullPointerException | JsonParseException e){
            startOverForSafety();
        }
    }

    public void showRightWrongFragment(int right, int wrong){
        // Add results
        StudyPrefs.getInstance().addMemLevelResult(right, wrong);

        // A round with no wrong cards ends memorize mode, so 10 right and 0 wrong goes straight to
        // the overall results; any wrong card shows the per-round result.
        if(wrong == 0){
            selectFragment(new MemResultFragment());
        } else {
            selectFragment(new MemSubResultFragment());
        }
    }

    public void showNextRound(){
        // Advances from the stored level: after level 2 it shows index 3.
        showRoundByIndex(StudyPrefs.getInstance().getMemCurrentLevel() + 1);
    }

    /**
     * Clears the same-round flag, round progress, card order and the current round result, but
     * keeps the stored level results, so earlier rounds stay listed.
     */
    public void showRoundByIndex(int index){
        try {
            ModePrefs.getInstance().putBoolean("cram.mem.same.round", false);
            StudyPrefs.getInstance().setMemCurrentLevel(index);
            StudyPrefs.getInstance().clearMemLevelModeProcess();
            StudyPrefs.getInstance().clearCardOrderAndCurrentRoundResult();
            Fragment fragment = getFragmentOnOrientation();
            selectFragment(fragment);
        } catch (NullPointerException | JsonParseException e){
            startOverForSafety();
        }
    }
}
