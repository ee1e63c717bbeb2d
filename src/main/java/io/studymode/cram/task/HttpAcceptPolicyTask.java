/*
 * Sends a POST that records the user's acceptance of the terms and privacy policy, shows a
 * blocking progress dialog while it runs, and hands the raw reply to the context's listener, which
 * decides what the reply means.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.prefs.SharedPrefs;

//http task to accept the terms and privacy policy
public class HttpAcceptPolicyTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private OnListener onListener;

    //constructor
    public HttpAcceptPolicyTask(Context context) {
        this.context = context;
        // The context itself must implement OnListener; any other context makes this cast throw
        // ClassCastException when the task is built.
        this.onListener = (OnListener) context;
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
        // The user id comes from the shared preferences; the given default is sent when none is
        // stored.
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, urls[0],
                "user_id", userId,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        onListener.onFinishHttpAcceptPolicyTask(response);
    }

    public interface OnListener {
        void onFinishHttpAcceptPolicyTask(String response);
    }
}
