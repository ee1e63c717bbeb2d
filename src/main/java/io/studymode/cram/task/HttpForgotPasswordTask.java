/*
 * Posts an email address to request a password reset email behind a blocking progress dialog, and
 * hands the raw reply to the context's listener, which decides what it means.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;

//http task to ask for a reset password email
public class HttpForgotPasswordTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String emailAddress;
    private OnListener onListener;

    //constructor
    public HttpForgotPasswordTask(Context context, String emailAddress) {
        this.context = context;
        this.onListener = (OnListener) context;
        // The address is sent exactly as given, so any format check must happen before the task is
        // built.
        this.emailAddress = emailAddress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_submitting_your_request_str));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only urls[0] is used, so execute needs at least one url; a call with none throws
        // ArrayIndexOutOfBoundsException.
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, urls[0],
                "email", emailAddress,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        onListener.onFinishHttpForgotPasswordTask(response);
    }

    public interface OnListener {
        void onFinishHttpForgotPasswordTask(String response);
    }
}
