/*
 * Uploads the current card order of a set and records the progress as the set's card order status
 * in DbXml. onRun sets the status to 2 before sending. It then sets 0 when the server answers with
 * status 1, and 1 on a refusal or an unreadable reply. getReorderCardsResponse reads the cards
 * from the database and sends their positions as form pairs in a PUT request.
 */
package io.studymode.cram.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.UrlBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job for reordering the cards of a set.
 *
 */
public class ReorderJob extends Job {
    public static final int PRIORITY = 1;

    private String setId;

    public ReorderJob(String setId) {
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.setId = setId;
    }

    @Override
    public void onAdded() {
    }

    private String getReorderCardsResponse(final String url) {
        final List<String> postList = new ArrayList<>(Arrays.asList("type", "update-position"));
        // Positions follow the order in which getAllCardDataBySetId returns the cards.
        final List<CardData> cards = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
        // Numbering starts at 1 and counts only cards with a valid online id. Online ids 7, none
        // and 9 give position[7]=1 and position[9]=2, so skipped cards leave no gaps.
        int position = 1;
        for( final CardData card : cards ) {
            final String cardOnlineId = card.getCardOnlineId();
            if( StrUtils.isValid(cardOnlineId) ) {
                postList.add("position[" + cardOnlineId + "]");
                postList.add(String.valueOf(position++));
            }
        }
        // The list alternates field names and values, starts with type=update-position, and is
        // passed as a flat array.
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_PUT, url, postList.toArray(new String[postList.size()]));
    }

    @Override
    public void onRun() throws Throwable {
        // A set with no cards sends nothing and leaves the order status as it was.
        if( DatabaseHandler.getInstance().getNumOfCardsBySetId(setId) > 0 ) {
            DbXml.getInstance().putSetCardOrderStatus(setId, 2);

            final String url = UrlBuilder.getReorderCardsUrl(SharedPrefs.getInstance().getSetOnlineId(setId));
            final String response = getReorderCardsResponse(url);
            if( response != null ) {
                try {
                    final JSONObject dataObj = new JSONObject(response);
                    if( dataObj.getInt("status") == 1 ) {
                        AppLog.dJob("Job Success Reorder Cards with SetID: " + setId);
                        DbXml.getInstance().putSetCardOrderStatus(setId, 0);
                    } else {
                        AppLog.dJob("Job Fails Reorder Cards with SetID: " + setId);
                        DbXml.getInstance().putSetCardOrderStatus(setId, 1);
                    }
                } catch( final JSONException je ) {
                    AppLog.dJob("Job Fails Reorder Cards with SetID: " + setId);
                    DbXml.getInstance().putSetCardOrderStatus(setId, 1);
                }
            } else {
                AppLog.dJob("Job Connection Fails on Reorder Cards with SetID: " + setId);
                // After a connection failure the status stays 2 and the job is retried. onCancel
                // sets the status to 1 when the retries run out.
                throw new Throwable();
            }
        }
    }

    @Override
    protected void onCancel() {
        // Sets status 1, the same value as a refused reorder, whatever the status was before.
        DbXml.getInstance().putSetCardOrderStatus(setId, 1);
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
