/*
 * Persistent, network-requiring job that deletes one card on the server and then removes its local
 * row. Only a card with a valid online id is sent to the server. Status 1 in the reply deletes the
 * row, and any other reply or unparsable JSON marks the card with status 5. Connection failures
 * throw so the queue reruns the job, and cancellation also marks status 5.
 */
package com.sm.android.JobQueue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.UrlBuilder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteJob extends Job {

    private String cardKeyId;
    private String setId;

    public static final int PRIORITY = 1;

    public DeleteJob(String cardKeyId, String setId) {
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.cardKeyId = cardKeyId ;
        // Unlike AddEditJob, setId stays the local set id and is mapped to the online id at run
        // time.
        this.setId = setId;
    }


    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {

        CardData card = DatabaseHandler.getInstance().getCardData(cardKeyId);
        if (card != null) {

            HttpTask.getNewAccessTokenIfNeeded();

            String cardOnlineId = card.getCardOnlineId() ;
            // Without a valid online id, no request is sent and the row is left unchanged.
            if (StrUtils.isValid(cardOnlineId)) {

                String setOnlineId = SharedPrefs.getInstance().getSetOnlineId(setId);
                String url = UrlBuilder.getDeleteCardUrl(setOnlineId, cardOnlineId);

                String deleteResponse;
                try {
                    deleteResponse = HttpTask.handleDeleteRequest(url);

                    try {

                        JSONObject editCardResponseObj = new JSONObject(deleteResponse);
                        int status = editCardResponseObj.getInt("status");

                        // Deletion happens only when the server reports status 1.
                        if (status == 1) {
                            AppLog.dJob("Job Success delete: " + cardKeyId);
                            DatabaseHandler.getInstance().deleteCardData(cardKeyId);
                        } else {
                            AppLog.dJob("Job Fails delete: " + cardKeyId);
                            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
                        }
                    } catch (JSONException e) {
                        AppLog.dJob("Job Fails delete: " + cardKeyId);
                        DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
                    }
                } catch (IOException e) {
                    AppLog.dJob("Job Connection Fails on Delete Card Retry: " + cardKeyId);
                    // The queue reruns the job up to three times. Once it cancels the job,
                    // onCancel sets status 5.
                    throw new Throwable();
                }
            }

        }
        else {
            AppLog.dJob("Job Skipped delete: " + cardKeyId);
        }
    }

    @Override
    protected void onCancel() {
        DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
    }

    @Override
    protected int getRetryLimit() {

        return 3 ;
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return true;
    }
}
