/*
 * Runs a sign-up request off the UI thread. The constructor keeps the credentials and the
 * listener. onPreExecute shows a blocking progress dialog, and doInBackground POSTs the fields to
 * the URL given as the first execute argument. onPostExecute then closes the dialog and hands the
 * raw response to the listener.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;

//http task to handle sign up
public class HttpSignUpTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String userName;
    private String password;
    private String emailAddress;
    private OnListener onListener;

    //constructor
    public HttpSignUpTask(Context context, String userName, String password,
                          String emailAddress) {
        this.context = context;
        // The context must implement OnListener, or this cast throws ClassCastException when the
        // task is built.
        this.onListener = (OnListener) context;
        this.userName = userName;
        this.password = password;
        this.emailAddress = emailAddress;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_submitting_your_request_str));
        // Not cancelable, so the user cannot close it while the request runs; only onPostExecute
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    @Override
    protected String doInBackground(String... args) {
        // args[0] is the endpoint; the values after it are sent as name/value pairs in the order
        // shown.
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, args[0],
                "username", userName,
                "password", password,
                "email", emailAddress,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        // The response is passed on unparsed; the listener decides what it means.
        onListener.onFinishHttpSignUpTask(response);
    }

    public interface OnListener {
        void onFinishHttpSignUpTask(String response);
    }
}
