/*
 * Uploads the current order of a set's cards to the server. onRun sets the set's card-order status
 * in DbXml to 2 and resolves the online set id. getReorderCardsResponse then sends a PUT form with
 * type update-position and one position[onlineId] entry per card, numbered in the order the local
 * list returns them. A reply with status 1 stores 0, and any other status or invalid JSON stores
 * 1. A connection failure is rethrown for up to 3 retries. onCancel does nothing, so when retries
 * run out the status stays 2.
 */
package com.sm.android.JobQueue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbXml;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.StrUtils;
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
import org.json.JSONException;
import org.json.JSONObject;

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

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    @Override
    public void onRun() throws Throwable { // updateCardOrder
        // A set with no cards sends nothing and keeps its current order status.
        long count = DatabaseHandler.getInstance().getNumOfCardsBySetId(setId);

        if (count > 0) {
            HttpTask.getNewAccessTokenIfNeeded();
            // Written before the request, so the set shows status 2 while the upload is in
            // progress. The value is replaced by 0 or 1 only once a reply is parsed, and stays 2
            // after a connection failure.
            DbXml.getInstance().putSetCardOrderStatus(
                    this.setId, 2);

            try {
                String dataResponse;
                String setOnLineID = SharedPrefs.getInstance().getSetOnlineId(setId);
                String url = UrlBuilder.getReorderCardsUrl(setOnLineID);

                dataResponse = getReorderCardsResponse(url);
                try {
                    JSONObject jo = new JSONObject(dataResponse);
                    int status = jo.getInt("status");
                    if (status == 1) {
                        AppLog.dJob("Job Success Reorder Cards with SetID: " + this.setId);
                        DbXml.getInstance().putSetCardOrderStatus(
                                this.setId, 0);
                    } else {
                        AppLog.dJob("Job Fails Reorder Cards with SetID: " + this.setId);
                        DbXml.getInstance().putSetCardOrderStatus(
                                this.setId, 1); // out of sync
                    }
                } catch (JSONException e) { // error happens in sever side
                    AppLog.dJob("Job Fails Reorder Cards with SetID: " + this.setId);
                    DbXml.getInstance().putSetCardOrderStatus(
                            this.setId, 1);  // out of sync
                }
            } catch (IOException e) {
                AppLog.dJob("Job Connection Fails on Reorder Cards with SetID: " + this.setId);
                // Rethrown so the queue re-runs the whole job, which first sets status 2 again.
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

    private String getReorderCardsResponse(String url) throws IOException {
        String tempResponse;
        // Read after onRun's call to HttpTask.getNewAccessTokenIfNeeded. An empty default gives a
        // header of just "Bearer ".
        String accessToken = SharedPrefs.getInstance().getString(
                "cram.access.token", "");
        // A new client is made for each call and shut down in the finally block, so its
        // connections are released whether execute returns or throws.
        HttpClient httpClient = new DefaultHttpClient(HttpTask.getHttpParams());
        HttpPut httpPut = new HttpPut(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("type", "update-position"));

        List<CardData> cardDataList = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
        // Positions are 1-based and count only cards with an online id. For example, cards A
        // (online 7), B (none) and C (online 9) send position[7]=1 and position[9]=2, leaving no
        // gap for B.
        int count = 1;
        for (CardData cardData : cardDataList) { // send all card orders up
            if (StrUtils.isValid(cardData.getCardOnlineId())) {
                nameValuePairs.add(new BasicNameValuePair(
                        "position[" + cardData.getCardOnlineId() + "]", String.valueOf(count++)));
            }
        }

        httpPut.setHeader("Authorization", "Bearer " + accessToken);
        try {
            // No charset is given here, unlike in UpdateSetJob. An UnsupportedEncodingException
            // from this constructor is an IOException, so it reaches onRun's retry path.
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPut);
            // The returned body string is what onRun parses as JSON for its status field.
            tempResponse = HttpTask.handleServerResponse(httpResponse, url);
            return tempResponse;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
