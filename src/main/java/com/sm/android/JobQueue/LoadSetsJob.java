/*
 * Fetches details for a list of sets from the server in batches of up to 20 ids and hands each
 * reply that is a JSON array to Parser.prepSetData. onRun builds comma-terminated id strings and
 * flushes each full batch through handleLoadSets, which drops the trailing comma and makes one GET
 * request. Failures are not retried, because shouldReRunOnThrowable returns false.
 */
package com.sm.android.JobQueue;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.Parser;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.UrlBuilder;

import java.io.IOException;
import java.util.ArrayList;

public class LoadSetsJob extends Job {
    public static final int PRIORITY = 3;
    private static final int TRUNK_SIZE = 20;
    private ArrayList<String> setIds;

    public LoadSetsJob(ArrayList<String> setIds) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.setIds = setIds;
    }

    @Override
    public void onAdded() {

    }

    @SuppressWarnings("ThrowableInstanceNeverThrown")
    @Override
    public void onRun() throws Throwable {
        String setsIdStr = "";
        for (int i = 0; i < setIds.size(); i++) { // send 20 set at once if we can
            // Example with 45 ids: at i=20 ids 0–19 are sent, and at i=40 ids 20–39 are sent. The
            // (i / TRUNK_SIZE) != 0 test stops a flush of the still-empty string at i=0.
            if (i % TRUNK_SIZE == 0 && (i / TRUNK_SIZE) != 0) {
                handleLoadSets(setsIdStr);
                setsIdStr = "";
            }
            setsIdStr += setIds.get(i) + ",";
        }
        // In the 45-id example this sends ids 40–44. A full final batch of 20 is also sent here.
        handleLoadSets(setsIdStr); // send remaining
    }

    private void handleLoadSets(String setsIdStr) throws IOException { // get set info
        if (StrUtils.isValid(setsIdStr)) {
            // The substring drops the trailing comma, so "a,b," becomes "a,b".
            String url = UrlBuilder.getViewMultiSetsByIdsUrl(
                    setsIdStr.substring(0, setsIdStr.length() - 1));
            AppLog.dJob("Load Set: " + url);
            String dataResponse = HttpTask.handleGetRequest(url);

            // Only a reply that starts with '[' is parsed; any other reply is ignored without
            // logging.
            if (!dataResponse.isEmpty() && dataResponse.charAt(0) == '[') {
                Parser.getInstance().prepSetData(dataResponse);
            }
        }
    }

    @Override
    protected void onCancel() {

    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        return false;
    }
}
