package com.sm.android.Task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sm.android.Component.FragmentHandler;
import com.sm.android.Component.ProgressDialogFragment;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Prefs.SharedPrefs;
import com.studymode.cram.R;

/**
 * A retained fragment with no UI. It runs PrepEditDataTask and reports completion to its host
 * activity, so the work outlives a configuration change.
 */
public class PrepEditDataFragTask extends Fragment {
    private TaskCallbacks mCallbacks;

	/* LIFE CYCLE */

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This ensures that the Activity has implemented the TaskCallbacks interface, which is
        // required so that this fragment can pass the data to the Activity.
        if (!(activity instanceof TaskCallbacks)) {
            // Fails at attach time rather than with a ClassCastException when the task finishes.
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        // Hold a reference to the parent Activity so we can report the task's results.
        //The Android framework will pass us a reference to the newly created Activity after each
        //configuration change.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A retained fragment gets onCreate only once, not after each rotation, so the task below
        // starts only once.
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);

        //First time
        new PrepEditDataTask(getActivity()).execute();
    }

	/* TASK */

    private class PrepEditDataTask extends AsyncTask<Void, Integer, Void> {
        private final String PROGRESS_DIALOG_TAG = "progressDialogFragmentPrep";

        private Context context;

        public PrepEditDataTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is a DialogFragment added by tag, so it can be found again after the
            // activity has been recreated.
            FragmentManager fm = getFragmentManager();
            String message = context.getResources().getString(R.string.progress_view_loading_str);
            ProgressDialogFragment dialog = FragmentHandler.getProgressDialogFragment(message);
            dialog.show(fm, PROGRESS_DIALOG_TAG);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Falls back to an empty id when no current set is stored.
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            DatabaseHandler.getInstance().createTempCardsBySetId(setId);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The dialog is looked up by tag instead of being held, because the instance shown may
            // have been replaced after a configuration change. Null means it is already gone.
            FragmentManager fm = PrepEditDataFragTask.this.getFragmentManager();
            if (fm != null) {
                ProgressDialogFragment fragment = (ProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
                if (fragment != null) {
                    fragment.dismiss();
                }
            }

            // mCallbacks points to whichever activity attached last.
            if (mCallbacks != null) {
                mCallbacks.onFinishPrepEditDataTask();
            }
        }
    }

	/* LISTENER */

    /**
     * Callback interface through which the fragment will report the
     * task's result back to the Activity.
     */
    public interface TaskCallbacks {
        public void onFinishPrepEditDataTask();
    }
}
