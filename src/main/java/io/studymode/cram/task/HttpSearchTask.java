package io.studymode.cram.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import io.studymode.cram.conn.HttpConnection;

/**
 * Http task for a search URL from UrlBuilder.getSearchForSetByTermUrl. Built with a query, it is
 * a new search and ends in onFinishSearchTask(json, query); built without one, it loads the next
 * page and ends in onFinishSearchAddPageTask(json, page). The request type only tags the caller's
 * request.
 */
public class HttpSearchTask extends AsyncTask<String, Integer, String> {

    private String query;
    private int page;
    private OnListener onListener;

    //constructor for the next page of the current search
    public HttpSearchTask(Context context, int requestType) {
        this(context, requestType, null);
    }

    //constructor for a new search
    public HttpSearchTask(Context context, int requestType, String query) {
        this.onListener = (OnListener) context;
        this.query = query;
    }

    @Override
    protected String doInBackground(String... urls) {
        page = Integer.parseInt(Uri.parse(urls[0]).getQueryParameter("page"));
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, urls[0]);
    }

    @Override
    protected void onPostExecute(String json) {
        if (query != null) {
            onListener.onFinishSearchTask(json, query);
        } else {
            onListener.onFinishSearchAddPageTask(json, page);
        }
    }

    public interface OnListener {
        void onFinishSearchTask(String json, String query);

        void onFinishSearchAddPageTask(String json, int page);
    }
}
