/*
 * Fetches the profile with GET in the background. When the reply parses with a meta block, the raw
 * reply is merged into the database, and a LoadSetsJob is given to the app's job manager with the
 * set ids that DbHelper picks from the profile. The flag set there chooses the outcome on the UI
 * thread: the main screen on success, otherwise the raw reply goes to the failure callback. The
 * main screen opens without waiting for the job to finish.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.job.LoadSetsJob;
import io.studymode.cram.model.RetrieveUserProfileResponse;
import io.studymode.cram.util.App;
import io.studymode.cram.util.Parser;

/**
 * Http task run right after a login: the user's profile is merged into the database and the data
 * of its sets is queued for loading, then the listener starts the main screen. Any other reply
 * goes to the listener as it came.
 */
public class HttpRetrieveUserProfileAllDataTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work has finished; the flag stays false when the reply is null or has no meta.
     */
    private boolean isLoaded;
    private OnListener onListener;

    //constructor
    public HttpRetrieveUserProfileAllDataTask(Context context) {
        this.context = context;
        this.onListener = (OnListener) context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_loading_str));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, urls[0]);
        RetrieveUserProfileResponse profile = Parser.getInstance().getTypeResponse(response,
                RetrieveUserProfileResponse.class);
        if (profile != null && profile.meta != null) {
            DbHelper.updateUserData(response);
            App.getInstance().getJobManager().addJobInBackground(
                    new LoadSetsJob(DbHelper.getAllSetOnlineIdsListWithLimitOnCards(profile)));
            isLoaded = true;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        if (isLoaded) {
            onListener.onStartMainActivity();
        } else {
            onListener.onFinishHttpRetrieveUserProfileAllDataTask(response);
        }
    }

    /**
     * Extending the social login listener adds onStartMainActivity, so the host of this task must
     * handle both callbacks.
     */
    public interface OnListener extends HttpExtraSocialLoginTask.OnListener {
        void onFinishHttpRetrieveUserProfileAllDataTask(String response);
    }
}
