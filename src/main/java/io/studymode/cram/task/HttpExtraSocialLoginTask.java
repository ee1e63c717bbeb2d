/*
 * Completes a social sign-up by posting the provider data saved earlier together with the chosen
 * user name, then routes on the parsed reply. A reply with an access token counts as a login: on a
 * conflict with the stored user, UserUtils clears the old data and the profile task is chained;
 * otherwise the listener opens the main screen directly. Any other reply becomes a toast that
 * prefers the server's own message.
 */
package io.studymode.cram.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.studymode.cram.R;

import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.model.SocialLoginResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UserUtils;
import io.studymode.cram.util.UrlBuilder;

/**
 * Http task that repeats the social login saved by HttpSocialLoginTask with the user name the user
 * chose. A login for another user first loads the new user's profile
 * (HttpRetrieveUserProfileAllDataTask, so the context must implement its listener too); an error
 * is toasted.
 */
public class HttpExtraSocialLoginTask extends AsyncTask<String, Integer, String> {

    private Context context;
    private ProgressDialog progressDialog;
    private String userName;
    private OnListener onListener;

    //constructor
    public HttpExtraSocialLoginTask(Context context, String userName) {
        this.context = context;
        this.onListener = (OnListener) context;
        this.userName = userName;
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
        SharedPrefs prefs = SharedPrefs.getInstance();
        return HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, urls[0],
                "first_name", prefs.getString("cram.social.login.first.name", ""),
                "last_name", prefs.getString("cram.social.login.last.name", ""),
                "id", prefs.getString("cram.social.login.id", ""),
                "provider", prefs.getString("cram.social.login.provider", ""),
                "email", prefs.getString("cram.social.login.email", ""),
                "username", userName,
                "client_id", "YOUR_CLIENT_ID"
        );
    }

    @Override
    protected void onPostExecute(String response) {
        progressDialog.dismiss();
        AuthLoginResponse authResponse = Parser.getInstance().getAuthLoginResponse(response);
        // Success needs both a parsed reply and a token; a reply that parses but has no
        // access_token falls through to the error handling below.
        if (authResponse != null && authResponse.access_token != null) {
            if (UserUtils.clearUserDataIfConflict(authResponse)) {
                // The chained task shows its own progress dialog and ends in onStartMainActivity
                // or in its own failure callback.
                new HttpRetrieveUserProfileAllDataTask(context)
                        .execute(UrlBuilder.getRetrieveUserProfileUrl(authResponse.user_id));
            } else {
                onListener.onStartMainActivity();
            }
            // Returning here keeps a successful login from also reaching the error toast below.
            return;
        }
        // a taken user name carries its message, other errors an error text
        SocialLoginResponse socialResponse = Parser.getInstance().getSocialLoginResponse(response);
        // The social reply's message is used only when StrUtils.isValid accepts it; otherwise the
        // generic error text parsed from the reply is tried.
        String msg = socialResponse != null && StrUtils.isValid(socialResponse.message)
                ? socialResponse.message : Parser.getInstance().getErrorMsg(response);
        // When neither source yields any text, the default error toast is shown, so a failed login
        // never ends silently.
        if (msg != null) {
            ToastUtils.toastMsg(msg);
        } else {
            ToastUtils.toastDefaultErrorMsg();
        }
    }

    public interface OnListener {
        void onStartMainActivity();
    }
}
