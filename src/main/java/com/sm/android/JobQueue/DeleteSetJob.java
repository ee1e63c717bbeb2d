/*
 * Deletes one set on the server and mirrors the outcome in the local database. onRun resolves the
 * set's online id, sends a delete request, and on a reply with status 1 removes the set's local
 * data. A reply with any other status, or one that isn't valid JSON, marks the set with status 2
 * instead. A connection failure is rethrown so the queue retries the job up to 3 times, and
 * onCancel also writes status 2.
 */
package com.sm.android.JobQueue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteSetJob extends Job {
    public static final int PRIORITY = 2;
    private String setId;

    public DeleteSetJob(String setId) {
        // groupBy(setId) makes the queue run this job one after another with other jobs grouped by
        // the same set id; persist keeps the job across app restarts.
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.setId = setId;
    }

    @Override
    public void onAdded() {

    }

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    @Override
    public void onRun() throws Throwable { // delete set
        String setOnlineId = this.setId;
        // An offline set id is not known to the server, so the online id mapped to it is looked up
        // and used in the URL.
        if (DbHelper.isOffLineSetId(this.setId)) {
            setOnlineId = SharedPrefs.getInstance().getSetOnlineId(this.setId);
        }

        // With no online id nothing is sent and the local set is left untouched.
        if (!setOnlineId.isEmpty()) {
            HttpTask.getNewAccessTokenIfNeeded();

            String url = UrlBuilder.getDeleteSetUrl(setOnlineId);

            try {
                String setResponse = HttpTask.handleDeleteRequest(url);

                try {
                    JSONObject jsonObject = new JSONObject(setResponse);
                    int status = jsonObject.getInt("status");

                    if (status == 1) {
                        AppLog.dJob("Job Success Delete Set " + this.setId);
                        DatabaseHandler.getInstance().deleteSetData(this.setId);
                    } else {
                        AppLog.dJob("Job Fails Delete Set " + this.setId);
                        DatabaseHandler.getInstance().updateSetStatus(
                                this.setId, 2);
                    }
                } catch (JSONException e) {
                    AppLog.dJob("Job Fails Delete Set " + this.setId);
                    DatabaseHandler.getInstance().updateSetStatus(
                            this.setId, 2);
                }
            } catch (IOException e) {
                // Any Throwable leaving onRun triggers a retry, because shouldReRunOnThrowable
                // returns true.
                throw new Throwable();
            }
        } else {
            AppLog.dJob("Job Skipped Delete Set");
        }
    }

    @Override
    protected void onCancel() {
        // Runs when the queue gives up on the job, for example after the 3 retries, so the set
        // ends with the same status 2 as a rejected delete.
        DatabaseHandler.getInstance().updateSetStatus(this.setId,
                2);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }
}
