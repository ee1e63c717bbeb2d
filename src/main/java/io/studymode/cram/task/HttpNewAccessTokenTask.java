package io.studymode.cram.task;

import android.os.AsyncTask;

import io.studymode.cram.conn.HttpConnection;

/**
 * Http task that swaps the stored refresh token for a new token pair off the UI thread. A failed
 * refresh leaves the stored tokens as they were.
 */
public class HttpNewAccessTokenTask extends AsyncTask<Void, Integer, Void> {

    @Override
    protected Void doInBackground(Void... args) {
        HttpConnection.getNewAccessToken();
        return null;
    }
}
