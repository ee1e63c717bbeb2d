/*
 * Screen that asks the server to start a password reset for an email address. Pressing Enter in
 * the email field hides the keyboard and runs handleSendEmailAddress. That method rejects empty or
 * badly formed addresses with a dialog, checks the network, then starts HttpForgotPasswordTask.
 * The task's result arrives in onFinishHttpForgotPasswordTask, which shows a success dialog when
 * the JSON status is 1 and otherwise toasts the server's single error message. The action bar up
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
import com.sm.android.GsonWrapper.ErrorResponse;
import com.sm.android.GsonWrapper.UpdateRequestResponse;
import com.sm.android.Task.HttpForgotPasswordTask;
import com.sm.android.Task.HttpTask;
import com.sm.android.Utils.AppWindow;
import com.sm.android.Utils.StrUtils;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansEditText;
import com.studymode.cram.R;

public class ForgotPasswordActivity extends FragmentActivity implements HttpForgotPasswordTask.OnListener {
    private OpenSansEditText emailAddressEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        AppWindow.setActionBarTitleFont(this);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        final InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        emailAddressEt = (OpenSansEditText) findViewById(R.id.forgot_password_email_address_et);
        emailAddressEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Acts only on the key-down of Enter and consumes it; every other key returns
                // false so the field handles it.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    imm.hideSoftInputFromWindow(emailAddressEt.getWindowToken(), 0);
                    handleSendEmailAddress();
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

    private void handleSendEmailAddress() {
        // Trimmed so spaces around a pasted address neither fail the format check nor reach the
        // server.
        String emailAddress = emailAddressEt.getText().toString().trim();
        // The empty check runs first, so an empty field gets the same format dialog without
        // calling StrUtils.isValidEmail.
        if (emailAddress.isEmpty() || !StrUtils.isValidEmail(emailAddress)) {
            FragmentHandler.getSimpleDialogFragmentInstance(0,
                    "", getResources().getString(R.string.activity_forgot_password_email_not_form_str))
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
            return;
        }
        // The check shows its own toast when offline, so this method just stops.
        if (!HttpTask.isNetworkAvailableWithToast(this)) {
            return;
        }
        // This activity is passed as the listener, so the task calls
        // onFinishHttpForgotPasswordTask when the request finishes.
        new HttpForgotPasswordTask(this, emailAddress).execute(
                "https://api.flashcards.example/v2/user/forgot-password");
    }

    @Override
    public void onFinishHttpForgotPasswordTask(String result) {
        // A null result counts as a failed request and gets the default error toast.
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
                        "", getResources().getString(R.string.activity_forgot_password_successful_request_str))
                        .show(getSupportFragmentManager(), "SimpleDialogFragment");
            } else {
                // Here error_description is read as one string and toasted as it is, unlike the
                // list of messages on the change-password screen.
                ErrorResponse errorResponse = gSon.fromJson(result, ErrorResponse.class);
                ToastUtils.toastMsg(errorResponse.error_description);
            }
        }
    }
}
