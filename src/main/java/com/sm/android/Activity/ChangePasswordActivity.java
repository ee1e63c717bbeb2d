/*
 * Screen that sends a password change request. onCreate wires the Enter key in the new-password
 * field to handleChangePasswordRequest. That method checks that both trimmed passwords have at
 * least six characters and that the network is up, then starts HttpChangePasswordTask. The task
 * reports back through onFinishHttpUpdatePasswordTask, which reads the JSON status and either
 * shows a success dialog or joins the server's error messages into one toast. The action bar up
 * button returns to the parent screen.
 */
package com.sm.android.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.GsonWrapper.MultiErrorResponse;
import com.sm.android.GsonWrapper.UpdateRequestResponse;
import com.sm.android.Task.HttpChangePasswordTask;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppWindow;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansEditText;
import com.studymode.cram.R;

public class ChangePasswordActivity extends FragmentActivity implements HttpChangePasswordTask.OnListener {
    /**
     * Both fields are read only when Enter is pressed in the new-password field.
     */
    private OpenSansEditText oldPasswordEt;
    private OpenSansEditText newPasswordEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(getResources().getString(
                R.string.fragment_account_settings_change_password_str));
        AppWindow.setActionBarTitleFont(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        oldPasswordEt = (OpenSansEditText) findViewById(R.id.update_password_old_password_et);
        newPasswordEt = (OpenSansEditText) findViewById(R.id.update_password_new_password_et);
        newPasswordEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, android.view.KeyEvent keyEvent) {
                // Only the key-down of Enter submits, and returning true consumes it; every other
                // key returns false so typing carries on normally.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Both fields sit in the same window, so the old-password field's token closes
                    // the keyboard as well.
                    imm.hideSoftInputFromWindow(oldPasswordEt.getWindowToken(), 0);
                    handleChangePasswordRequest();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //back button on action bar
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void handleChangePasswordRequest() {
        String oldPassword = oldPasswordEt.getText().toString().trim();
        String newPassword = newPasswordEt.getText().toString().trim();
        // Both values are trimmed first, so leading or trailing spaces don't count toward the
        // six-character minimum; a five-character new password shows the error dialog and sends
        // nothing.
        if (newPassword.length() < 6 || oldPassword.length() < 6) {
            FragmentHandler.getSimpleDialogFragmentInstance(0,
                    "", getResources().getString(R.string
                    .activity_change_password_password_less_than_six_str))
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
            return;
        }
        // The check shows its own toast when offline, so this method just stops.
        if (!HttpTask.isNetworkAvailableWithToast(this)) {
            return;
        }
        // This activity is passed as the listener, so the task's result comes back in
        // onFinishHttpUpdatePasswordTask.
        new HttpChangePasswordTask(this, oldPassword, newPassword).execute(
                "https://api.flashcards.example/v2/user/change-password");
    }

    @Override
    public void onFinishHttpUpdatePasswordTask(String result) {
        // A null result counts as a failed request and gets the app's default error toast.
        if (result == null) {
            ToastUtils.toastDefaultErrorMsg();
        } else {
            Gson gSon = new GsonBuilder().create();
            UpdateRequestResponse updateRequestResponse = gSon.fromJson(result,
                    UpdateRequestResponse.class);
            // Status 1 means success; any other value makes the same body get parsed again as an
            // error response.
            if (updateRequestResponse.status == 1) { //success
                FragmentHandler.getSimpleDialogFragmentInstance(1,
                        "", getResources().getString(R.string
                        .activity_change_password_successful_request_str))
                        .show(getSupportFragmentManager(), "SimpleDialogFragment");
            } else {  //error_description is read as an array of messages
                MultiErrorResponse errorResponse = gSon.fromJson(result, MultiErrorResponse.class);
                String errorMsg = "";
                if (errorResponse.error_description != null) { //it's array
                    // Adds a separator after each message: for ["too short", "wrong"], errorMsg
                    // builds to "too short, wrong, " and the cut below leaves "too short, wrong".
                    // An empty list leaves errorMsg empty, so the default error text is used
                    // instead.
                    for (String s : errorResponse.error_description) {
                        errorMsg += s + ", ";
                    }
                    //remove the last ", "
                    errorMsg = errorMsg.isEmpty()
                            ? getResources().getString(R.string.app_default_error_msg_str)
                            : errorMsg.substring(0, errorMsg.length() - 2);
                } else {
                    // No error list at all also falls back to the default error text.
                    errorMsg = getResources().getString(R.string.app_default_error_msg_str);
                }
                ToastUtils.toastMsg(errorMsg);
            }
        }
    }
}
