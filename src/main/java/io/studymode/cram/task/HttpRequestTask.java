package io.studymode.cram.task;

import android.content.Context;
import android.os.AsyncTask;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.model.RetrieveUserProfileResponse;
import io.studymode.cram.util.Parser;

/**
 * Http GET task of the signed-in user. Type 2 is the profile: it is merged into the database and
 * the listener gets the comma-separated online ids of the sets to reload (null when the request
 * failed). Type 1 is those sets: their data is kept as temp data and the listener gets the reply.
 */
public class HttpRequestTask extends AsyncTask<String, Integer, String> {

    private int requestType;
    private OnListener onListener;

    //constructor
    public HttpRequestTask(Context context, int requestType) {
        this.onListener = (OnListener) context;
        this.requestType = requestType;
    }

    @Override
    protected String doInBackground(String... urls) {
        String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, urls[0]);
        if (requestType == 2) {
            RetrieveUserProfileResponse profile = Parser.getInstance().getTypeResponse(response,
                    RetrieveUserProfileResponse.class);
            return profile != null && profile.meta != null ? DbHelper.updateUserData(response) : null;
        }
        if (requestType == 1 && response != null && response.startsWith("[")) {
            Parser.getInstance().prepSetData(response);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        onListener.onFinishHttpTask(result, requestType);
    }

    public interface OnListener {
        void onFinishHttpTask(String result, int requestType);
    }
}
