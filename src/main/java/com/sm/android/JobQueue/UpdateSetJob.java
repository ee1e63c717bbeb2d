/*
 * Pushes a set's edited info to the server: title, subject, description, access and three language
 * codes. onRun loads the SetData, copies its values into the job's fields, and marks the set-info
 * status 2. getEditSetInfoResponse then sends those fields as a UTF-8 form PUT with a bearer
 * token. A reply with status 1 stores status 0; any other status or invalid JSON stores 1. A
 * connection failure is rethrown so the queue retries up to 3 times, and onCancel stores 1 when
 * the queue gives up.
 */
package com.sm.android.JobQueue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateSetJob extends Job {
    public static final int PRIORITY = 1;
    private String setId;
    /**
     * These fields are refilled from the database at the start of every run, so a retried job
     * sends the latest local values rather than the values it had when created.
     */
    private String setTitle;
    private String setSubjects;
    private String setDescription;
    private String setAccess;
    private String frontLang;
    private String backLang;
    private String hintLang;

    /**
     * Only the set id is captured here; everything sent is read when the job runs.
     */
    public UpdateSetJob(String setId) {
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.setId = setId;
    }


    @Override
    public void onAdded() {

    }

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    @Override
    public void onRun() throws Throwable {
        // save set info
        SetData setData = DatabaseHandler.getInstance().getSetData(this.setId);

        // If the set no longer exists locally, nothing is sent and no status is changed.
        if (setData != null) {
            final String dataResponse;
            HttpTask.getNewAccessTokenIfNeeded();

            // config set data field
            this.setTitle = setData.getTitle();
            this.setSubjects = setData.getSubject();
            this.setDescription = setData.getDescription();
            this.setAccess = setData.getAccess();
            this.frontLang = setData.getLangFront();
            this.backLang = setData.getLangBack();
            this.hintLang = setData.getLangHint();

            // change sync set info state
            DatabaseHandler.getInstance().updateSetStatusInfo(
                    this.setId, 2);

            try {
                String onlineSetId = SharedPrefs.getInstance().getSetOnlineId(this.setId);
                String url = UrlBuilder.getEditSetInfoUrl(onlineSetId);
                dataResponse = getEditSetInfoResponse(url);

                try {
                    JSONObject jo = new JSONObject(dataResponse);
                    int status = jo.getInt("status");
                    // Only status 1 clears the state to 0. Any other value, or a missing status
                    // key (which throws JSONException), leaves the set at 1.
                    if (status == 1) {
                        AppLog.dJob("Job Success update Set Info: " + this.setId);
                        DatabaseHandler.getInstance().updateSetStatusInfo(
                                this.setId, 0);
                    } else {
                        AppLog.dJob("Job Fails update Set Info: " + this.setId);
                        DatabaseHandler.getInstance().updateSetStatusInfo(
                                this.setId, 1);
                    }
                } catch (JSONException e) { // set information update failed
                    AppLog.dJob("Job Fails update Set Info: " + this.setId);
                    DatabaseHandler.getInstance().updateSetStatusInfo(
                            this.setId, 1);
                }
            } catch (IOException e) {
                AppLog.dJob("Job Connection Fails on Update Set Info Retry: " + this.setId);
                // Rethrown as a plain Throwable so shouldReRunOnThrowable returns true and the job
                // runs again from the database read.
                throw new Throwable();
            }
        } else {
            AppLog.dJob("Job Skipped update Set Info: " + this.setId);
        }
    }


    @Override
    protected void onCancel() {
        // Uses the same value 1 as a rejected update, so a set whose retries ran out looks the
        // same as one the server refused.
        DatabaseHandler.getInstance().updateSetStatusInfo(
                this.setId, 1);
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }

    @Override
    protected int getRetryLimit() {
        return 3;
    }

    private String getEditSetInfoResponse(String url) throws IOException {
        String tempResponse;
        String accessToken = SharedPrefs.getInstance().getString(
                "cram.access.token", "");
        HttpClient httpClient = new DefaultHttpClient(HttpTask.getHttpParams());
        HttpPut httpPut = new HttpPut(url);

        // The capacity of 7 matches the seven form fields added below.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
        nameValuePairs.add(new BasicNameValuePair("title", setTitle));
        // The whole subject string goes as a single "subject[]" value.
        nameValuePairs.add(new BasicNameValuePair("subject[]", setSubjects));
        nameValuePairs.add(new BasicNameValuePair("description", setDescription));
        nameValuePairs.add(new BasicNameValuePair("access", setAccess));
        nameValuePairs.add(new BasicNameValuePair("lang_front", frontLang));
        nameValuePairs.add(new BasicNameValuePair("lang_back", backLang));
        nameValuePairs.add(new BasicNameValuePair("lang_hint", hintLang));

        httpPut.setHeader("Authorization", "Bearer " + accessToken);
        // UTF-8 is set on the form body so characters outside ISO-8859-1 in the title or
        // description are encoded as UTF-8.
        httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
        try {
            HttpResponse httpResponse = httpClient.execute(httpPut);
            tempResponse = HttpTask.handleServerResponse(httpResponse, url);
        } finally {
            // Shuts down the per-call client whether execute succeeds or throws; the response
            // string has already been read by then.
            httpClient.getConnectionManager().shutdown();
        }
        return tempResponse;
    }
}
