/*
 * A headless retained fragment that owns one AsyncTask for changing the user's data. getInstance
 * stores the url and type as arguments, onCreate starts the request once, and the result goes to
 * whichever activity is attached when it finishes. onAttach and onDetach swap the callback, so a
 * recreated activity receives the reply and a detached one does not. The progress dialog is a
 * DialogFragment that is found again by its tag.
 */
package io.studymode.cram.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.fragment.dialog.ProgressDialogFragment;

/**
 * Task to change the user's data on the server: type 7 adds the set at the url to the favorites,
 * type 8 removes it. Retained fragment, so the request survives a rotation.
 */
public class HttpModifyUserDataFragTask extends Fragment {

    private static final String URL = "cram.modify.user.profile.url";
    private static final String TYPE = "cram.modify.user.profile.type";
    private TaskCallbacks mCallbacks;

    /**
     * The url and type are kept in the arguments rather than in fields, so the fragment manager
     * keeps them with the fragment.
     */
    public static HttpModifyUserDataFragTask getInstance(String url, int type) {
        HttpModifyUserDataFragTask task = new HttpModifyUserDataFragTask();
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        bundle.putInt(TYPE, type);
        task.setArguments(bundle);
        return task;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails early with IllegalStateException when the host does not implement TaskCallbacks.
        if (!(context instanceof TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }
        mCallbacks = (TaskCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference drops the old activity; a reply that arrives while no activity is
        // attached is skipped by the check in onPostExecute.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate is not called again on a configuration
        // change, so the request starts only once; onAttach has already run, so mCallbacks and
        // resources are available.
        setRetainInstance(true);
        new ModifyUserDataTask(getArguments().getInt(TYPE)).execute(getArguments().getString(URL));
    }

    /**
     * Interface for callbacks activity that execute this task
     */
    public interface TaskCallbacks {
        void onPostExecute(String response, int requestType);
    }

    /**
     * Private inner class for the modify user data async task
     */
    private class ModifyUserDataTask extends AsyncTask<String, Integer, String> {

        private final String PROGRESS_DIALOG_TAG = "progressDialogFragmentModify";
        private int requestType;

        public ModifyUserDataTask(int requestType) {
            this.requestType = requestType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.getInstance(getResources().getString(
                    R.string.progress_view_updating_str)).show(getFragmentManager(), PROGRESS_DIALOG_TAG);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Type 8 is sent as DELETE; every other type, 7 included, is sent as POST with only
            // the url.
            int method = requestType == 8 ? HttpConnection.HTTP_DELETE : HttpConnection.HTTP_POST;
            return HttpConnection.handleHttpRequest(method, urls[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            //look up the progress dialog by tag, as the activity may have been recreated
            DialogFragment progressDialogFragment = getFragmentManager() == null ? null :
                    (DialogFragment) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
            if (progressDialogFragment != null) {
                progressDialogFragment.dismiss();
            }
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(response, requestType);
            }
        }
    }
}
