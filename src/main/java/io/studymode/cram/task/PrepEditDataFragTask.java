package io.studymode.cram.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.fragment.dialog.ProgressDialogFragment;
import io.studymode.cram.prefs.SharedPrefs;

/**
 * Task to prepare data for edit mode.
 * Retained fragment to ensure a non-disrupted background process
 * when a significant change in UI state occurs (rotation).
 */

public class PrepEditDataFragTask extends Fragment {

    private TaskCallbacks mCallbacks;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This fails fast on attach, so mCallbacks is only ever an activity that implements
        // TaskCallbacks.
        if (!(context instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        // This runs on every attach, including after rotation, so the callback goes to the current
        // activity.
        mCallbacks = (TaskCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not recreated on configuration change, so onCreate and the task
        // start below run once per fragment, not once per rotation.
        setRetainInstance(true);
        new PrepEditDataTask(getActivity()).execute();
    }

    /**
     * Interface for callbacks activity that execute this task
     */
    public interface TaskCallbacks {
        void onFinishPrepEditDataTask();
    }


    /**
     * Private inner class for prep edit data async task
     */
    private class PrepEditDataTask extends AsyncTask<Void, Integer, Void> {

        private Context context;
        /**
         * The same tag is used to show the dialog and to find it again, so the two uses must stay
         * identical.
         */
        private final String PROGRESS_DIALOG_TAG = "progressDialogFragmentPrep";


        public PrepEditDataTask(Context context) {
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //create progress dialog
            ProgressDialogFragment.getInstance(
                    context.getResources().getString(
                            R.string.progress_view_loading_str)).show(getFragmentManager(), PROGRESS_DIALOG_TAG);

        }


        @Override
        protected Void doInBackground(Void... args) {

            //get current studying set id
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");

            //create data for edit mode
            DatabaseHandler.getInstance().createTempCardsBySetId(setId);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //look up the progress dialog by tag, as the activity may have been recreated, and dismiss it
            DialogFragment progressDialogFragment = getFragmentManager() == null ? null :
                    (ProgressDialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
            // The lookup goes through the fragment manager by tag rather than through a held
            // reference, so a dialog restored with a recreated activity is still found. It is null
            // when no fragment carries the tag.
            if (progressDialogFragment != null) {
                progressDialogFragment.dismiss();
            }

            //callback to activity to publish results
            if (mCallbacks != null) {
                // This is only called after the temp cards for the current studying set have been
                // created in doInBackground.
                mCallbacks.onFinishPrepEditDataTask();
            }
        }
    }
}
