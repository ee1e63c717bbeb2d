package io.studymode.cram.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.model.UpdateRequestResponse;
import io.studymode.cram.task.HttpForgotPasswordTask;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.OpenSansEditText;

/**
 * Sends a reset-password request for the entered email. The reply is handled in
 * onFinishHttpForgotPasswordTask.
 */
public class ForgotPasswordActivity extends RootActivity implements
        HttpForgotPasswordTask.OnListener {
    private OpenSansEditText emailAddressEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // Get the text fields
        emailAddressEt = (OpenSansEditText) findViewById(R.id.forgot_password_email_address_et);

        // Set the enter key listeners for the text fields
        emailAddressEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only a key-down Enter triggers sending. Returning true consumes it so the field
                // does not insert a newline.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    imm.hideSoftInputFromWindow(emailAddressEt.getWindowToken(), 0);
                    handleSendEmailAddress();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * An empty address is rejected before isValidEmail is called. Nothing is sent unless the
     * network check passes.
     */
    private void handleSendEmailAddress() {
        // 1. Get the email address
        String emailAddress = emailAddressEt.getText().toString().trim();
        // 2. Validate the email address
        if (emailAddress.isEmpty() || !StrUtils.isValidEmail(emailAddress)) {
            // Notify user that email is invalid
            SimpleDialogFragment.getInstance(0, "",
                    getResources().getString(R.string.activity_forgot_password_email_not_form_str))
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
        } else {
            // Check for connection before sending the http request to reset password
            if (NetworkManager.isNetworkAvailableWithToast(this)) {
                // Send an HTTP POST request with the email
                HttpForgotPasswordTask httpForgotPasswordTask = new HttpForgotPasswordTask(this, emailAddress);
                httpForgotPasswordTask.execute("https://api.flashcards.example/v2/user/forgot-password");
            }
        }
    }

    @Override
    public void onFinishHttpForgotPasswordTask(String message) {
        // If there is no connection
        if (message == null) {
            //notify user of connection error
            ToastUtils.toastDefaultErrorMsg();
        } else {
            // Parse JSON message for a possible successful/unsuccessful request
            UpdateRequestResponse updateRequestResponse = Parser.getInstance()
                    .getUpdateRequestResponse(message);
            if (updateRequestResponse != null) {
                // Status 1 is the only success. On other statuses this screen reads a single
                // ErrorResponse, unlike the change-password screen, which uses the multi-error
                // parser.
                if (updateRequestResponse.status == 1) {
                    // Notify user that reset password email was sent successfully
                    SimpleDialogFragment.getInstance(1, "",
                            getResources().getString(R.string.activity_forgot_password_successful_request_str))
                            .show(getSupportFragmentManager(), "SimpleDialogFragment");
                } else {
                    // If error response is returned from server
                    // Parse JSON message for error message
                    ErrorResponse errorResponse = Parser.getInstance().getErrorResponse(message);
                    // If the error body does not parse either, the generic toast is shown instead.
                    if (errorResponse != null) {
                        ToastUtils.toastMsg(errorResponse.error_description);
                    } else {
                        ToastUtils.toastDefaultErrorMsg();
                    }
                }
            } else {
                // A reply that is not an update response at all also gets the generic toast.
                ToastUtils.toastDefaultErrorMsg();
            }
        }
    }
}
