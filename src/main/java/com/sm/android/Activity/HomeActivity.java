/*
 * Entry screen that offers set search, sign-in, joining and a sample set. Sign-in and join are
 * started for a result, and any RESULT_OK from them clears the search prefs and replaces this
 * screen with MainActivity. Tapping the sample-set text runs handleWhatIsCram, which either
 * studies the locally stored set or fetches it through HttpRequestNoTokenTask; the fetch's reply
 * arrives in onFinishHttpTask. Every time the screen resumes it clears the current set state, and
 * it closes the database when destroyed.
 */
package com.sm.android.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.GsonWrapper.ErrorResponse;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SearchPrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpRequestNoTokenTask;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class HomeActivity extends FragmentActivity implements HttpRequestNoTokenTask.OnListener {
    /**
     * Request codes for the two screens that return a result; onActivityResult treats both the
     * same.
     */
    public static final int SUB_LOGIN_ACTIVITY = 0;
    public static final int JOIN_IN_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        OpenSansTextView signInBtn = (OpenSansTextView) findViewById(R.id.login_sign_in_btn);
        OpenSansTextView joinBtn = (OpenSansTextView) findViewById(R.id.login_join_btn);
        OpenSansTextView whatIsCramTv = (OpenSansTextView) findViewById(R.id.what_is_cram_tv);
        final OpenSansTextView findFlashCardsBtn = (OpenSansTextView) findViewById(R.id.login_find_card_btn);
        String appName = getString(R.string.app_name);
        // The app name is fed into the string resource, so this text follows R.string.app_name.
        String whatIsCramStr = getString(R.string.activity_login_what_is_cram_str, appName);
        whatIsCramTv.setText(whatIsCramStr);
        findFlashCardsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this,
                        LoginSearchSetActivity.class);
                HomeActivity.this.startActivity(intent);
            }
        });

        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this,
                        LoginActivity.class);
                // Started for a result, so a successful sign-in lands in onActivityResult.
                HomeActivity.this.startActivityForResult(intent, SUB_LOGIN_ACTIVITY);
            }
        });

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this,
                        JoinActivity.class);
                HomeActivity.this.startActivityForResult(intent, JOIN_IN_ACTIVITY);
            }
        });

        whatIsCramTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixed id of the set opened by this link; handleWhatIsCram decides whether it
                // must be downloaded first.
                String setId = "3534460";
                handleWhatIsCram(setId);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so no set chosen earlier stays as the current one.
        SharedPrefs.getInstance().clearCurrentSetState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DatabaseHandler.getInstance().closeDb();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from login or join, whatever the request code, clears search prefs
        // and replaces this screen with MainActivity.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        SearchPrefs.getInstance().clear();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish takes this screen off the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this screen, so it
        // stays in place when the app is reopened.
        moveTaskToBack(true);
    }

    @Override
    public void onFinishHttpTask(String result) {
        Gson gSon = new GsonBuilder().create();
        // A null result counts as a failed request and gets the default error toast.
        if (result == null) {
            ToastUtils.toastDefaultErrorMsg();
            return;
        }
        //a response starting with [ is the loaded set, anything else is an ErrorResponse
        if (result.charAt(0) != '[') {
            ErrorResponse errorResponse = gSon.fromJson(result, ErrorResponse.class);
            ToastUtils.toastMsg(errorResponse.error_description);
        } else {
            //success
            ModePrefs.getInstance().setDefault();
            // Study mode prefs go back to their defaults before the downloaded set is opened.
            final Intent intent = new Intent(this,
                    LoginHouseOfCardsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Used for a set already stored locally: it resets the mode prefs and stores setId under the
     * current-studying key before starting LoginHouseOfCardsActivity.
     */
    private void startLoginHouseOfCardActivity(String setId) {
        ModePrefs.getInstance().setDefault();
        SharedPrefs.getInstance().putString("cram.current.studying.set.id", setId);
        final Intent intent = new Intent(this,
                LoginHouseOfCardsActivity.class);
        startActivity(intent);
    }

    //if the set is not in the local db, load it from the server;
    //if its status is 0, just study the local copy;
    //if its status is 1, load it from the server again
    private void handleWhatIsCram(String setId) {
        // Three outcomes: with no local copy, or with status 1, the set is fetched from the server
        // if online; status 0 opens the local copy; any other status does nothing.
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
        SetData setData = databaseHandler.getSetData(setId);
        if (setData == null) {
            if (!HttpTask.isNetworkAvailableWithToast(this)) {
                return;
            }
            // The server's reply comes back in onFinishHttpTask on this activity.
            new HttpRequestNoTokenTask(this, setId).execute();
            return;
        }
        if (setData.getSetStatus() == 0) {
            startLoginHouseOfCardActivity(setId);
        } else if (setData.getSetStatus() == 1) {
            if (!HttpTask.isNetworkAvailableWithToast(this)) {
                return;
            }
            new HttpRequestNoTokenTask(this, setId).execute();
        }
    }
}
