/*
 * Deletes several cards of one set on the server in a single request. onRun maps each local card
 * key id to its online id and skips cards that are missing or have no online id. The online ids
 * are sent comma-joined in one delete URL. On status 1 those cards are deleted locally; any other
 * status or an unparsable reply sets their card status to 5. A connection failure is rethrown so
 * the queue retries up to 3 times.
 */
package com.sm.android.JobQueue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiDeleteJob extends Job {
    public static final int PRIORITY = 1;
    /**
     * Local card key ids; the server ids are looked up from them at run time.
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

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    @Override
    public void onRun() throws Throwable { // multiDeleteCards
        String cardIdStr = "";
        // Tracks exactly the cards whose online ids went into the request, so the local delete or
        // status change touches only those cards.
        List<String> cardKeyIdsDel = new ArrayList<String>();

        // getting all the online ids for web server
        for (String keyId : cardKeyIds) {
            CardData cardData = DatabaseHandler.getInstance().getCardData(keyId);
            if (cardData != null) {
                String cardOnlineId = cardData.getCardOnlineId();
                if (StrUtils.isValid(cardOnlineId)) {
                    cardIdStr += cardOnlineId + ",";
                    cardKeyIdsDel.add(keyId);
                }
            }
        }

        // If no card had an online id, no request is made and the job ends without changing any
        // card.
        if (StrUtils.isValid(cardIdStr)) {
            cardIdStr = cardIdStr.substring(0, cardIdStr.length() - 1);  // removing ',' at the end
            String url = UrlBuilder.getMultiDelCardsUrl(setId, cardIdStr);

            try {
                String responseStr = HttpTask.handleDeleteRequest(url);
                try {
                    JSONObject jo = new JSONObject(responseStr);
                    int status = jo.getInt("status");

                    // Example: key ids k1, k2, k3 where only k1 and k3 have online ids 10 and 12
                    // send "10,12". Success then deletes k1 and k3 locally and leaves k2 as it
                    // was.
                    if (status == 1) {
                        AppLog.dJob("Job Success Multi Card Delete");

                        // delete these cards of local database
                        for (String keyId : cardKeyIdsDel) {
                            DatabaseHandler.getInstance().deleteCardData(keyId);
                        }
                    } else {
                        AppLog.dJob("Job Fails Multi Card Delete");

                        for (String keyId : cardKeyIdsDel) {
                            DatabaseHandler.getInstance().setCardStatus(
                                    keyId, 5);
                        }
                    }
                } catch (JSONException je) {
                    AppLog.dJob("Job Fails Multi Card Delete");
                    for (String keyId : cardKeyIdsDel) {
                        DatabaseHandler.getInstance().setCardStatus(
                                keyId, 5);
                    }
                }
            } catch (IOException e) {
                AppLog.dJob("Job Connection Fails on Multi Delete Card");
                // Rethrown as a plain Throwable so shouldReRunOnThrowable returns true and the
                // queue runs the job again.
                throw new Throwable();
            }
        }
    }

    @Override
    protected void onCancel() {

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
