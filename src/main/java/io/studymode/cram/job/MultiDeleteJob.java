/*
 * Deletes several cards of one set in a single DELETE request and settles their local rows by the
 * reply. onRun gathers the online ids of the cards that exist locally and have a valid online id.
 * It keeps their local keys in mdCardKeyIds, so only those cards are removed or marked afterwards.
 * Status 1 deletes them locally, and a refusal or an unreadable reply marks them with status 5. A
 * missing reply throws so the queue retries the job up to 3 times.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Job for deleting multiple cards.
 *
 */
public class MultiDeleteJob extends Job {
    public static final int PRIORITY = 1;

    /**
     * These are the local card keys as given by the caller. Entries without a local row or an
     * online id are skipped in both onRun and onCancel.
     */
    private List<String> cardKeyIds;
    private String setId;

    public MultiDeleteJob(String setId, List<String> cardKeyIds) {
        super(new Params(PRIORITY).requireNetwork().persist().groupBy(setId));
        this.setId = setId;
        this.cardKeyIds = cardKeyIds;
    }

    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() throws Throwable {
        String cardOnlineIds = "";
        final List<String> mdCardKeyIds = new ArrayList<>();
        
        // Example: keys A, B and C, where A has online id 11, B has none and C has 13. They give
        // cardOnlineIds "11,13," and mdCardKeyIds [A, C]. B is not sent and keeps its status.
        for( final String cardKeyId : cardKeyIds ) {
            final CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
            if( cardData != null ) {
                final String cardOnlineId = cardData.getCardOnlineId();
                if( StrUtils.isValid(cardOnlineId) ) {
                    cardOnlineIds += cardOnlineId + ",";
                    mdCardKeyIds.add(cardKeyId);
                }
            }
        }
        
        // If no card qualified, no request is made and the job ends without changing anything.
        if( StrUtils.isValid(cardOnlineIds) ) {
            cardOnlineIds = cardOnlineIds.substring(0, cardOnlineIds.length() - 1);
            final String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_DELETE,
                                                                     UrlBuilder.getMultiDelCardsUrl(SharedPrefs.getInstance().getSetOnlineId(setId), cardOnlineIds));
            if( response != null ) {
                try {
                    final JSONObject dataObj = new JSONObject(response);
                    if( dataObj.getInt("status") == 1 ) {
                        AppLog.dJob("Job Success Multi Card Delete");
                        for( final String cardKeyId : mdCardKeyIds ) {
                            DatabaseHandler.getInstance().deleteCardData(cardKeyId);
                        }
                    } else {
                        AppLog.dJob("Job Fails Multi Card Delete");
                        for( final String cardKeyId : mdCardKeyIds ) {
                            DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
                        }
                    }
                } catch( final JSONException je ) {
                    AppLog.dJob("Job Fails Multi Card Delete");
                    for( final String cardKeyId : mdCardKeyIds ) {
                        DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
                    }
                }
            } else {
                AppLog.dJob("Job Connection Fails on Multi Delete Card");
                throw new Throwable();
            }
        }
    }

    @Override
    protected void onCancel() {
        // Called once the retries run out. The cards sent get the same status 5 as a refused
        // delete.
        for( final String cardKeyId : cardKeyIds ) {
            final CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
            if( cardData != null && StrUtils.isValid(cardData.getCardOnlineId()) ) {
                DatabaseHandler.getInstance().setCardStatus(cardKeyId, 5);
            }
        }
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
