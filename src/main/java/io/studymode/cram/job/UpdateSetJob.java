/*
 * Sends a set's title, subject, description, access and three language fields to the server and
 * tracks the upload in the set's info status. onRun reads the values from the local set row, sets
 * the status to 2, and sends a PUT to the set's online edit URL. Status 1 in the reply sets the
 * status to 0, and a refusal or an unreadable reply sets it to 1. A missing reply throws so the
 * job is retried up to 3 times, and after that onCancel sets 1.
 */
package io.studymode.cram.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job for updating a set.
 *
 */
public class UpdateSetJob extends Job {
    public static final int PRIORITY = 1;

    private String setId;

    public UpdateSetJob(String setId) {
        // Grouped by set id, so it never runs at the same time as other jobs of the same set.
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.setId = setId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        // The values are read when the job runs, not when it is queued, so the request carries the
        // latest saved values.
        final SetData setData = DatabaseHandler.getInstance().getSetData(setId);
        if( setData != null ) {
            final String title = setData.getTitle();
            final String subject = setData.getSubject();
            final String desc = setData.getDescription();
            final String access = setData.getAccess();
            final String frontLang = setData.getLangFront();
            final String backLang = setData.getLangBack();
            final String hintLang = setData.getLangHint();

            // Status 2 is set before the request and stays in place while retries follow a
            // connection failure.
            DatabaseHandler.getInstance().updateSetStatusInfo(setId, 2);
            // Field names and values follow the URL as alternating arguments; the subject is sent
            // under the name subject[].
            final String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_PUT,
                                                        UrlBuilder.getEditSetInfoUrl(SharedPrefs.getInstance().getSetOnlineId(setId)),
                                                        "title", title,
                                                        "subject[]", subject,
                                                        "description", desc,
                                                        "access", access,
                                                        "lang_front", frontLang,
                                                        "lang_back", backLang,
                                                        "lang_hint", hintLang);
            if( response != null ) {
                try {
                    final JSONObject dataObj = new JSONObject(response);
                    if( dataObj.getInt("status") == 1 ) {
                        AppLog.dJob("Job Success update Set Info: " + setId);
                        DatabaseHandler.getInstance().updateSetStatusInfo(setId, 0);
                    } else {
                        AppLog.dJob("Job Fails update Set Info: " + setId);
                        DatabaseHandler.getInstance().updateSetStatusInfo(setId, 1);
                    }
                } catch( final JSONException je ) {
                    AppLog.dJob("Job Fails update Set Info: " + setId);
                    DatabaseHandler.getInstance().updateSetStatusInfo(setId, 1);
                }
            } else {
                AppLog.dJob("Job Connection Fails on Update Set Info Retry: " + setId);
                throw new Throwable();
            }
        } else {
            // With no local row, nothing is sent and no status is written.
            AppLog.dJob("Job Skipped update Set Info: " + setId);
        }
    }

    @Override
    protected void onCancel() {
        DatabaseHandler.getInstance().updateSetStatusInfo(setId, 1);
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
