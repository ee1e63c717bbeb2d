/*
 * Downloads the data of a list of sets in batches of up to 20 ids per request. Each reply that is
 * a JSON array goes to the Parser to be prepared. onRun sets a SharedPrefs flag first, then builds
 * comma-separated id strings, and handleLoadSets sends them.
 */
package io.studymode.cram.job;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.UrlBuilder;

import java.util.ArrayList;

/**
 * Job for loading sets.
 *
 */
public class LoadSetsJob extends Job {
    public static final int PRIORITY = 3;
    private static final int TRUNK_SIZE = 20;

    private ArrayList<String> setIds;

    public LoadSetsJob(final ArrayList<String> setIds) {
        super(new Params(PRIORITY).requireNetwork().persist());
        this.setIds = setIds;
    }

    private void handleLoadSets(String loadSets) {
        if( StrUtils.isValid(loadSets) ) {
            // Each id is added with a trailing comma, so the last character is cut before the URL
            // is built; "4,9," becomes "4,9".
            loadSets = loadSets.substring(0, loadSets.length() - 1);
            final String url = UrlBuilder.getViewMultiSetsByIdsUrl(loadSets);
            AppLog.dJob("Load Set: " + url);
            
            final String onlineSetJson = HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, url);
            // Only a valid reply that starts with '[' is parsed; any other reply is dropped
            // without a retry.
            if( StrUtils.isValid(onlineSetJson) && onlineSetJson.charAt(0) == '[' ) {
                Parser.getInstance().prepSetData(onlineSetJson);
            }
        }
    }
    
    @Override
    public void onAdded() {
    }

    @Override
    public void onRun() {
        SharedPrefs.getInstance().putBoolean("cramall.sets.html", true);
        String loadSets = "";
        for( int count = 0; count < setIds.size(); count++ ) {
            // The batch is sent before every 20th id except the first. With 45 ids, requests go
            // out at count 20 and count 40, and the last 5 ids are sent after the loop.
            if( count % TRUNK_SIZE == 0 && count / TRUNK_SIZE != 0 ) {
                handleLoadSets(loadSets);
                loadSets = "";
            }
            loadSets += setIds.get(count) + ',';
        }
        
        handleLoadSets(loadSets);
    }

    @Override
    protected void onCancel() {
    }

    @Override
    protected boolean shouldReRunOnThrowable(final Throwable throwable) {
        return false;
    }
}
