/*
 * Sends a password change request after checking the input locally, then reports the server's
 * answer. Pressing Enter in the new-password field hides the keyboard and calls
 * handleChangePasswordRequest. That method rejects either password if it is shorter than six
 * characters, checks connectivity and starts HttpChangePasswordTask. The task calls back
 * onFinishHttpUpdatePasswordTask with the raw response, which is parsed to choose between a
 * success dialog and an error toast.
 */
package io.studymode.cram.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.model.UpdateRequestResponse;
import io.studymode.cram.task.HttpChangePasswordTask;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.OpenSansEditText;

public class ChangePasswordActivity extends RootActivity implements HttpChangePasswordTask.OnListener {
    private OpenSansEditText oldPasswordEt;
    private OpenSansEditText newPasswordEt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(getResources().getString(R.string.fragment_account_settings_change_password_str));

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        oldPasswordEt = (OpenSansEditText) findViewById(R.id.update_password_old_password_et);
        newPasswordEt = (OpenSansEditText) findViewById(R.id.update_password_new_password_et);

        newPasswordEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, so the matching key-up does not send a
                // second request; other keys return false and reach the field normally.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    imm.hideSoftInputFromWindow(oldPasswordEt.getWindowToken(), 0);
                    handleChangePasswordRequest();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Length is measured after trimming, so "  abc12 " counts as five characters and is rejected.
     * No request is sent when the network check fails, and that check shows its own toast.
     */
    private void handleChangePasswordRequest() {
        // 1. Get the old password
        String oldPassword = oldPasswordEt.getText().toString().trim();
        // 2. Get the new password
        String newPassword = newPasswordEt.getText().toString().trim();
        // 3. If any of the passwords aren't at least six characters
        if (oldPassword.length() < 6 || newPassword.length() < 6) {
            // then notify user that password must be at least six characters
            SimpleDialogFragment.getInstance(0, "",
                    getResources().getString(R.string.activity_change_password_password_less_than_six_str))
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
        // 4. Otherwise
        } else {
            // Check for connection before sending the http request to update the password
            if (NetworkManager.isNetworkAvailableWithToast(this)) {
                // Send HTTP request for updating the password
                HttpChangePasswordTask httpUpdatePasswordTask = new HttpChangePasswordTask(this, oldPassword, newPassword);
                httpUpdatePasswordTask.execute("https://api.flashcards.example/v2/user/change-password");
            }
        }
    }

    @Override
    public void onFinishHttpUpdatePasswordTask(String message) {
        // A null message means the task got no response, so only the generic error toast is shown.
        if (message == null) {
            ToastUtils.toastDefaultErrorMsg();
        } else {
            UpdateRequestResponse updateRequestResponse = Parser.getInstance()
                    .getUpdateRequestResponse(message);
            if (updateRequestResponse != null) {
                // Status 1 is the only success value. Any other status goes to the multi-error
                // parser, which reads the raw message again rather than the parsed object.
                if (updateRequestResponse.status == 1) {
                    SimpleDialogFragment.getInstance(1, "",
                            getResources().getString(R.string.activity_change_password_successful_request_str))
                            .show(getSupportFragmentManager(), "SimpleDialogFragment");
                } else {
                    ToastUtils.toastMsg(Parser.getInstance().getMultiErrorResponseMsg(this, message));
                }
            } else {
                // The message could not be parsed as an update response, so only the generic error
                // is shown.
                ToastUtils.toastDefaultErrorMsg();
            }
        }
    }
}
