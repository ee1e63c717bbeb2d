/*
 * Start screen for users who are not signed in. It opens the search, login and join screens, and
 * the what-is text opens a sample set. handleWhatIsCram looks the set up in the local database and
 * either opens it directly or downloads it with HttpRequestNoTokenTask, whose reply comes back
 * through onFinishHttpTask. A successful result from login or join moves on to MainActivity and
 * finishes this screen. Back sends the task to the background, and the database is closed when
 * this activity is destroyed.
 */
package io.studymode.cram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpRequestNoTokenTask;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.OpenSansTextView;

public class HomeActivity extends FragmentActivity implements HttpRequestNoTokenTask.OnListener {
    public static final int SUB_LOGIN_ACTIVITY = 0;
    public static final int JOIN_IN_ACTIVITY = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        final OpenSansTextView loginSignInBtn = findViewById(R.id.login_sign_in_btn);
        final OpenSansTextView loginJoinBtn = findViewById(R.id.login_join_btn);
        final OpenSansTextView whatIsCramTv = findViewById(R.id.what_is_cram_tv);
        final OpenSansTextView loginFindCardBtn = findViewById(R.id.login_find_card_btn);

        // The app name is formatted into the prompt string rather than written into it.
        whatIsCramTv.setText(getString(R.string.activity_login_what_is_cram_str, getString(R.string.app_name)));

        loginFindCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, NoAuthSearchSetActivity.class);
                startActivity(intent);
            }
        });

        loginSignInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                // Both request codes lead to the same handling, because onActivityResult checks
                // only the result, not the code.
                startActivityForResult(intent, SUB_LOGIN_ACTIVITY);
            }
        });

        loginJoinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, JoinActivity.class);
                startActivityForResult(intent, JOIN_IN_ACTIVITY);
            }
        });

        whatIsCramTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sample set is identified by the fixed set id passed here.
                handleWhatIsCram("3534460");
            }
        });
    }

    /**
     * A stored status of 0 opens the set without using the network, status 1 downloads it again,
     * and any other stored status does nothing. With no network, isNetworkAvailableWithToast shows
     * its own toast and no task starts.
     */
    private void handleWhatIsCram(String sampleSetId) {
        final SetData setData = DatabaseHandler.getInstance().getSetData(sampleSetId);
        if (setData == null) {
            // set data is not in database, download cards
            if (NetworkManager.isNetworkAvailableWithToast(this)) {
                HttpRequestNoTokenTask httpDownloadPublicSet = new HttpRequestNoTokenTask(
                        HomeActivity.this, sampleSetId);
                httpDownloadPublicSet.execute();
            }
        } else {
            if (setData.getSetStatus() == 0) {
                startLoginHouseOfCardActivity(sampleSetId);
            } else if (setData.getSetStatus() == 1) {
                // Re-download the cards
                if (NetworkManager.isNetworkAvailableWithToast(this)) {
                    HttpRequestNoTokenTask httpDownloadPublicSet = new HttpRequestNoTokenTask(
                            this, sampleSetId);
                    httpDownloadPublicSet.execute();
                }
            }
        }
    }

    /**
     * A null or empty response is treated as a connection failure. A reply whose first character
     * is '[' is taken as the card list. Anything else is parsed as an error object, with the
     * generic toast as the fallback when that parse fails.
     */
    @Override
    public void onFinishHttpTask(String responseMessage) {
        // If there is no connection
        if (responseMessage == null || responseMessage.isEmpty()) {
            //notify user of connection error
            ToastUtils.toastDefaultErrorMsg();
        } else {
            // If cards were returned properly
            if (responseMessage.charAt(0) == '[') {
                // Start the HouseOfCardsActivity
                ModePrefs.getInstance().setDefault();
                // Mode preferences were just reset to defaults, as on the local path in
                // startLoginHouseOfCardActivity.
                Intent startHouseOfCardsIntent = new Intent(this, NoAuthHouseOfCardsActivity.class);
                startActivity(startHouseOfCardsIntent);
            } else {
                // If error response is returned from server
                // Parse JSON message for error message
                ErrorResponse errorResponse = Parser.getInstance().getErrorResponse(responseMessage);
                if (errorResponse != null) {
                    ToastUtils.toastMsg(errorResponse.error_description);
                } else {
                    ToastUtils.toastDefaultErrorMsg();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from login or join clears search and moves on to MainActivity.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Clear the search so that search results reflect the logged-in user
        SearchPrefs.getInstance().clear();
        Intent intentMainActivity = new Intent(this, MainActivity.class);
        startActivity(intentMainActivity);
        finish();
    }

    private void startLoginHouseOfCardActivity(String setId) {
        ModePrefs.getInstance().setDefault();
        // The study screen learns which set to show from this preference, which is written before
        // that screen starts.
        SharedPrefs.getInstance().putString("cram.current.studying.set.id", setId);
        Intent startHouseOfCardsIntent = new Intent(this, NoAuthHouseOfCardsActivity.class);
        startActivity(startHouseOfCardsIntent);
    }

    @Override
    public void onBackPressed() {
        // Back keeps this activity alive in the background instead of finishing it, so the home
        // screen stays in the task.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database handler is closed when this screen is destroyed, including after the
        // finish() call in onActivityResult.
        DatabaseHandler.getInstance().closeDb();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the current set state each time this screen returns to the front, so state from a
        // set studied before returning is not carried over.
        SharedPrefs.getInstance().clearCurrentSetState();
    }
}
