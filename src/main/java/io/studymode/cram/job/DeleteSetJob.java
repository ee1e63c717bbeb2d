/*
 * Deletes a set on the server and then locally. An offline id is first mapped to its online id
 * through SharedPrefs; any other id is sent as the online id itself. Status 1 in the reply deletes
 * the local set data. A refusal or an unreadable reply sets the set status to 2. A missing reply
 * throws so the job is retried up to 3 times, and after that onCancel also sets status 2.
 */
package io.studymode.cram.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job for deleting a set.
 *
 */
public class DeleteSetJob extends Job {
    public static final int PRIORITY = 2;

    private String setId;

    public DeleteSetJob(String setId) {
        // Grouped by set id, so it never runs at the same time as other jobs of that set.
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.setId = setId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        String onlineSetId = setId;
        if( DbHelper.isOffLineSetId(setId) ) {
            onlineSetId = SharedPrefs.getInstance().getSetOnlineId(setId);
        }

        // An empty online id skips the request, and the local set data is not touched in that
        // case.
        if( !onlineSetId.isEmpty() ) {
            final String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_DELETE,
                                                                     UrlBuilder.getDeleteSetUrl(onlineSetId));
            if( response != null ) {
                try {
                    final JSONObject dataObj = new JSONObject(response);
                    if( dataObj.getInt("status") == 1 ) {
                        AppLog.dJob("Job Success Delete Set " + setId);
                        DatabaseHandler.getInstance().deleteSetData(setId);
                    } else {
                        AppLog.dJob("Job Fails Delete Set " + setId);
                        DatabaseHandler.getInstance().updateSetStatus(setId, 2);
                    }
                } catch( final JSONException je ) {
                    AppLog.dJob("Job Fails Delete Set " + setId);
                    DatabaseHandler.getInstance().updateSetStatus(setId, 2);
                }
            } else {
                throw new Throwable();
            }
        } else {
            AppLog.dJob("Job Skipped Delete Set");
        }
    }

    @Override
    protected void onCancel() {
        DatabaseHandler.getInstance().updateSetStatus(setId, 2);
    }

    @Override
    protected boolean shouldReRunOnThrowable(final Throwable throwable) {
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }
}
