package io.studymode.cram.task;

import android.content.Context;

/**
 * HttpSearchTask for a signed-out user: the app identifies itself with its client id instead of a
 * token. Its OnListener is HttpSearchTask.OnListener.
 */
public class HttpSearchNoTokenTask extends HttpSearchTask {

    public HttpSearchNoTokenTask(Context context, int requestType) {
        super(context, requestType);
    }

    public HttpSearchNoTokenTask(Context context, int requestType, String query) {
        super(context, requestType, query);
    }

    @Override
    protected String doInBackground(String... urls) {
        return super.doInBackground(urls[0] + "&client_id=YOUR_CLIENT_ID");
    }
}
