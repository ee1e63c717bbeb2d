/*
 * Hosts the cram screens in a single child container and switches among the study screen, the
 * per-level result and the final result. After recreation, the screen to show comes from
 * ModePrefs.getCurrentFragOfCram, which the result screens set to 1 or 2 when they build their
 * views. Each handle and start-over method first rewrites cram state in StudyPrefs and then
 * replaces the child. If that rewrite throws NullPointerException or JsonParseException, it falls
 * back to startOverForSafety, which wipes all cram data.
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

public class CramWrapperFragment extends Fragment {

    /**
     * Screen codes kept in ModePrefs; the result fragments write 1 and 2 themselves.
     */
    public static final int FRAGMENT_CRAM = 0;
    public static final int FRAGMENT_CRAM_SUB_RESULT = 1;
    public static final int FRAGMENT_CRAM_RESULT = 2;

    /**
     * Replaces whatever child is showing, with the push-from-top animation.
     */
    private void selectFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out)
                .replace(R.id.frag_container, fragment).commit();
    }

    /**
     * Returns a new instance for the current orientation, so a rebuilt wrapper shows the layout
     * that matches the device.
     */
    public Fragment getFragmentOnOrientation() {
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return new CramFragment();
        } else {
            return new CramLandFragment();
        }
    }

    public void handleBucketResult(int right, int wrong, int currentBucketNum, int nextBucketNum) {
        // Must run before the swap, because CramSubResultFragment reads these four values from
        // StudyPrefs in its onCreateView.
        StudyPrefs.getInstance().setBucketResults(right, wrong, currentBucketNum, nextBucketNum);
        selectFragment(new CramSubResultFragment());
    }

    public void handleFinishCramMode() {
        selectFragment(new CramResultFragment());
    }

    /**
     * Moves to another bucket: clears the same-round flag, round progress, card order and round
     * result, but keeps the current cram maze, unlike the start-over methods.
     */
    public void handleGoToNextBucket(int bucketNum) {
        try {
            ModePrefs.getInstance().putBoolean("cram.cram.same.round", false);
            StudyPrefs.getInstance().setCramCurrentBucketNum(bucketNum);
            StudyPrefs.getInstance().clearCramLevelModeProcess();
            StudyPrefs.getInstance().clearCurrentCramCardOrder();
            StudyPrefs.getInstance().clearCramCurrentRoundResult();
            Fragment fragment = getFragmentOnOrientation();
            selectFragment(fragment);
        } catch (NullPointerException | JsonParseException e) {
            startOverForSafety();
        }
    }

    /**
     * Like handleGoToNextBucket but restarts at bucket 0 and also clears the current cram maze.
     */
    public void handleStartOverCram() {
        try {
            ModePrefs.getInstance().putBoolean("cram.cram.same.round", false);
            StudyPrefs.getInstance().setCramCurrentBucketNum(0);
            StudyPrefs.getInstance().clearCramLevelModeProcess();
            StudyPrefs.getInstance().clearCurrentCramCardOrder();
            StudyPrefs.getInstance().clearCramCurrentRoundResult();
            StudyPrefs.getInstance().clearCurrentCramMaze();
            Fragment fragment = getFragmentOnOrientation();
            selectFragment(fragment);
        } catch (NullPointerException | JsonParseException e) {
            startOverForSafety();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wrapper, container, false);
        FragmentManager fm = getChildFragmentManager();
        int frag = ModePrefs.getInstance().getCurrentFragOfCram();
        Fragment fragment = null;
        // Only codes 0, 1 and 2 map to a screen.
        switch (frag) {
            case FRAGMENT_CRAM_RESULT:
                fragment = new CramResultFragment();
                break;
            case FRAGMENT_CRAM_SUB_RESULT:
                fragment = new CramSubResultFragment();
                break;
            case FRAGMENT_CRAM:
                fragment = getFragmentOnOrientation();
                break;
        }
        // No custom animation here, so the restored screen appears without the push effect.
        fm.beginTransaction().replace(R.id.frag_container, fragment).commit();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The auto size dialog is considered only while the study screen, code 0, is current.
        if (ModePrefs.getInstance().getCurrentFragOfCram() == 0) {
            // Show auto size dialog on the study screen
            FragmentActivity activity = getActivity();
            AppWindow.showAutoSizeDialogIfNeeded(activity);
        }
    }

    /**
     * The fallback path has no try, so an exception here reaches the caller.
     */
    public void startOverForSafety() {
        StudyPrefs.getInstance().clearAllCramDataForSafety();
        Fragment fragment = getFragmentOnOrientation();
        selectFragment(fragment);
    }

    /**
     * Same resets as handleStartOverCram, but it sets the start-over flag to true instead of
     * clearing the same-round flag.
     */
    public void startOverUserRequest() {
        try {
            ModePrefs.getInstance().putBoolean("cram.cram.start.over", true);
            StudyPrefs.getInstance().setCramCurrentBucketNum(0);
            StudyPrefs.getInstance().clearCramLevelModeProcess();
            StudyPrefs.getInstance().clearCurrentCramCardOrder();
            StudyPrefs.getInstance().clearCramCurrentRoundResult();
            StudyPrefs.getInstance().clearCurrentCramMaze();
            Fragment fragment = getFragmentOnOrientation();
            selectFragment(fragment);
        } catch (NullPointerException | JsonParseException e) {
            startOverForSafety();
        }
    }
}
