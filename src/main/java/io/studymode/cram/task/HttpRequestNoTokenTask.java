/*
 * Builds the view-set url from the id and fetches it with GET. For an array reply, it writes the
 * set to the database, syncs the studying process and records the id as the current set, all on
 * the background thread. The UI thread then closes the dialog and hands the reply to the listener.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.studyprocess.StudyHelper;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.UrlBuilder;

/**
 * Http task that downloads a public set without a user token. A set reply (a JSON array) is
 * loaded into the database and becomes the current studying set; the listener gets the raw reply.
 */
public class HttpRequestNoTokenTask extends AsyncTask<Void, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String setId;
    private OnListener onListener;

    //constructor
    public HttpRequestNoTokenTask(Context context, String setId) {
        this.context = context;
        this.onListener = (OnListener) context;
        // The same id builds the request url and becomes the stored current set id, so both refer
        // to one set.
        this.setId = setId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_loading_str));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(Void... args) {
        String response = HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET,
                UrlBuilder.getViewSetByIdUrl(setId));
        // A null reply, or one not starting with "[" such as an error object, skips all three
        // storage steps and leaves the database and the current set unchanged.
        if (response != null && response.startsWith("[")) {
            Parser.getInstance().loadSetResponseToDb(response);
            StudyHelper.syncStudyingProcess(setId);
            SharedPrefs.getInstance().putString("cram.current.studying.set.id", setId);
        }
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        onListener.onFinishHttpTask(response);
    }

    public interface OnListener {
        void onFinishHttpTask(String response);
    }
}
