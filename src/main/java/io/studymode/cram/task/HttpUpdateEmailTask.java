/*
 * Changes the account email on the server. The constructor keeps the old and new addresses and
 * casts the context to the listener. doInBackground reads the stored user id and sends a PUT to
 * the URL given as execute's first argument. onPostExecute closes the dialog and reports the
 * response together with the new address.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.prefs.SharedPrefs;

/**
 * Http task to handle update email
 */

public class HttpUpdateEmailTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String oldEmailAddress;
    private String newEmailAddress;
    private OnListener onListener;

    //constructor
    public HttpUpdateEmailTask(Context context, String oldEmailAddress, String newEmailAddress) {

        this.context = context;
        // The context must implement OnListener, or this cast throws ClassCastException.
        this.onListener = (OnListener) context;
        this.oldEmailAddress = oldEmailAddress;
        this.newEmailAddress = newEmailAddress;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //create progress dialog
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_view_updating_str));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    @Override
    protected String doInBackground(String... args) {
        //get user id
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
        // The user id is read on the background thread when the task runs, not when it is built;
        // args[0] is the endpoint.
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_PUT, args[0],
                "user_id", userId,
                "old_email", oldEmailAddress,
                "email", newEmailAddress,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        // The new address goes back with the response; this task itself writes nothing to prefs.
        onListener.onFinishHttpUpdateEmailTask(response, newEmailAddress);
    }

    public interface OnListener {

        void onFinishHttpUpdateEmailTask(String response, String newEmail);
    }
}
