/*
 * Signs a user in through a social provider. The constructor reads five values from args, saves
 * each into SharedPrefs and keeps them for the request. onPreExecute shows a blocking dialog, and
 * doInBackground POSTs the values to the URL given as execute's first argument. onPostExecute
 * closes the dialog and passes the raw response to onFinishHttpLoginTask.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.prefs.SharedPrefs;

import java.util.Arrays;

//http task to handle social login
public class HttpSocialLoginTask extends AsyncTask<String, Integer, String> {
    private String TAG = "HttpSocialLoginTask";
    private Context context;
    private ProgressDialog progressDialog;
    private String firstName;
    private String lastName;
    private String id;
    private String provider;
    private String email;
    private OnListener onListener;

    //constructor with arguments
    public HttpSocialLoginTask(Context context, String[] args) {

        //get attribute value
        Log.d(TAG, "HttpSocialLoginTask: args " + Arrays.toString(args));
        // The context must implement OnListener, or this cast throws ClassCastException.
        this.onListener = (OnListener) context;
        this.context = context;


        // args is read by position: first name, last name, id, provider, email. With fewer than
        // five entries the constructor throws partway, after saving the entries it already read.
        this.firstName = args[0];
        // Prefs are written at construction, before any request, so they hold these values even if
        // the login later fails.
        SharedPrefs.getInstance().putString("cram.social.login.first.name", firstName);

        this.lastName = args[1];
        SharedPrefs.getInstance().putString("cram.social.login.last.name", lastName);

        this.id = args[2];
        SharedPrefs.getInstance().putString("cram.social.login.id", id);

        this.provider = args[3];
        SharedPrefs.getInstance().putString("cram.social.login.provider", provider);

        this.email = args[4];
        SharedPrefs.getInstance().putString("cram.social.login.email", email);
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
        // urls[0] is the endpoint; each field name is paired with the value after it.
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, urls[0],
                "first_name", firstName,
                "last_name", lastName,
                "id", id,
                "provider", provider,
                "email", email,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        Log.d(TAG, "onPostExecute: result" + response);
        progressDialog.dismiss();
        onListener.onFinishHttpLoginTask(response);
    }


    public interface OnListener {
        void onFinishHttpLoginTask(String response);
    }
}
