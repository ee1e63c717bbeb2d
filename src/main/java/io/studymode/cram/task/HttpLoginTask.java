/*
 * Posts a user name and password as a login request behind a blocking progress dialog and passes
 * the server's unparsed reply to the context's listener; this task neither parses nor stores
 * tokens.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;

//http task to handle login with user name and password
public class HttpLoginTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String userName;
    private String password;
    private OnListener onListener;

    //constructor
    public HttpLoginTask(Context context, String userName, String password) {
        this.context = context;
        // The context must implement OnListener, or this cast throws ClassCastException.
        this.onListener = (OnListener) context;
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_signing_in_str));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        // This runs off the UI thread with the credentials captured at construction, so later
        // edits of the input fields do not change this request.
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, urls[0],
                "username", userName,
                "password", password,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        onListener.onFinishHttpLoginTask(response);
    }

    public interface OnListener {
        void onFinishHttpLoginTask(String response);
    }
}
