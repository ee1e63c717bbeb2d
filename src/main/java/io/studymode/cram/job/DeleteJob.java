/*
 * Sends a DELETE request for one locally stored card and settles the card's local row by the
 * result. onRun looks the card up by its local key, maps the set to its online id through
 * SharedPrefs, and builds the URL from both online ids. A reply with status 1 removes the row. A
 * refusal or an unreadable reply marks the card with status 5 at once. A missing reply throws so
 * the queue retries the job, and onCancel then sets the same status 5.
 */
package io.studymode.cram.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.UrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job for deleting a card.
 *
 */
public class DeleteJob extends Job {
    public static final int PRIORITY = 1;

    private String cardKeyId;
    private String setId;

    public DeleteJob(String cardKeyId, String setId) {
        // The job needs a network connection and is kept across restarts. It uses the set id as
        // its group, so it never runs at the same time as other jobs grouped by that set.
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.cardKeyId = cardKeyId;
        this.setId = setId;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        final CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
        if( cardData != null ) {
            final String cardOnlineId = cardData.getCardOnlineId();
            // A card without a valid online id is left unchanged, and nothing is sent or logged.
            if( StrUtils.isValid(cardOnlineId) ) {
                final String setOnlineId = SharedPrefs.getInstance().getSetOnlineId(setId);
                final String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_DELETE,
                                                                         UrlBuilder.getDeleteCardUrl(setOnlineId, cardOnlineId));
                if( response != null ) {
                    try {
                        final JSONObject dataObj = new JSONObject(response);
                        // getInt throws JSONException when status is absent or cannot be read as
                        // an int, and that lands in the same failure handling as a refusal.
                        if( dataObj.getInt("status") == 1 ) {
                            AppLog.dJob("Job Success delete: " + cardKeyId);
                            DatabaseHandler.getInstance().deleteCardData(cardKeyId);
                        } else {
                            AppLog.dJob("Job Fails delete: " + cardKeyId);
                            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
                        }
                    } catch( final JSONException je ) {
                        AppLog.dJob("Job Fails delete: " + cardKeyId);
                        DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
                    }
                } else {
                    AppLog.dJob("Job Connection Fails on Delete Card Retry: " + cardKeyId);
                    throw new Throwable();
                }
            }
        } else {
            AppLog.dJob("Job Skipped delete: " + cardKeyId);
        }
    }

    @Override
    protected void onCancel() {
        DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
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
