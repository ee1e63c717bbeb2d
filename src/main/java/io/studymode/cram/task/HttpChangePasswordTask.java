/*
 * Sends a PUT with the stored user id and the old and new passwords behind a non-cancelable
 * progress dialog, then passes the unparsed reply to the context's listener.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.prefs.SharedPrefs;

//http task to handle change password
public class HttpChangePasswordTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String oldPassword;
    private String newPassword;
    private OnListener onListener;

    //constructor
    public HttpChangePasswordTask(Context context, String oldPassword, String newPassword) {
        this.context = context;
        // The context must implement OnListener, or this cast throws ClassCastException when the
        // task is built.
        this.onListener = (OnListener) context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_updating_str));
        // Back cannot dismiss the dialog, so it stays up for the whole request and is closed only
        // in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected String doInBackground(String... urls) {
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_PUT, urls[0],
                "user_id", userId,
                "old_password", oldPassword,
                "new_password", newPassword,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        // This runs on the UI thread after doInBackground returns; the dialog is already gone when
        // the listener reacts to the reply, whether it holds a success, an error body or null.
        progressDialog.dismiss();
        onListener.onFinishHttpUpdatePasswordTask(response);
    }

    public interface OnListener {
        void onFinishHttpUpdatePasswordTask(String response);
    }
}
