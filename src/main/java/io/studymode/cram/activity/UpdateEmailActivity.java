/*
 * Lets the user replace the account email. The stored email fills the old-email field. Pressing
 * Enter in the new-email field validates the input and starts HttpUpdateEmailTask, which reports
 * back through onFinishHttpUpdateEmailTask. On success the new address is saved to preferences and
 * a dialog confirms it. On failure the server's error descriptions appear in a toast.
 */
package io.studymode.cram.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.model.MultiErrorResponse;
import io.studymode.cram.model.UpdateRequestResponse;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpUpdateEmailTask;
import io.studymode.cram.util.AppWindow;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.OpenSansEditText;

public class UpdateEmailActivity extends AppCompatActivity implements
		HttpUpdateEmailTask.OnListener {

	private OpenSansEditText oldEmailEt;
	private OpenSansEditText newEmailEt;
	
	/**
	 * Read once in onCreate from preferences and sent to the task alongside the new address.
	 */
	private String oldEmailAddress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_email);
		setTitle(getResources().getString(R.string.fragment_account_settings_update_email_str));
		AppWindow.setActionBarTitleFont(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(
			    Activity.INPUT_METHOD_SERVICE);
		
		oldEmailEt = (OpenSansEditText) findViewById(R.id.update_email_old_email_et);
		newEmailEt = (OpenSansEditText) findViewById(R.id.update_email_new_email_et);
		
		oldEmailAddress = SharedPrefs.getInstance().getString("cram.user.email", "");
		oldEmailEt.setText(oldEmailAddress);
		
		newEmailEt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isHandled = false;
				// Only a key-down Enter is consumed. Returning false for other keys lets the field
				// handle typing normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						imm.hideSoftInputFromWindow(oldEmailEt.getWindowToken(), 0);
						handleChangeEmailRequest();
						isHandled = true;
						break;
					}
				}
				return isHandled;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            		NavUtils.navigateUpFromSameTask(this);
            		return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void handleChangeEmailRequest() {
		// The input is trimmed first, so surrounding spaces do not fail validation. An empty or
		// badly formed address shows an alert instead of sending a request.
		String newEmailAddress = newEmailEt.getText().toString().trim();
		
		if (!newEmailAddress.isEmpty() && StrUtils.isValidEmail(newEmailAddress)) {
			// With no network available, the method returns without sending anything.
			if (NetworkManager.isNetworkAvailableWithToast(UpdateEmailActivity.this)) {
				HttpUpdateEmailTask updateEmailTask = new HttpUpdateEmailTask(
						UpdateEmailActivity.this, 
						oldEmailAddress, 
						newEmailAddress);
				
				updateEmailTask.execute(new String[]{"https://api.flashcards.example/v2/user/change-email"});
			}
		} else {
			SimpleDialogFragment
					.getInstance(
							0,
							"",
							getResources()
									.getString(
											R.string.activity_update_email_new_email_not_form_str))
					.show(getSupportFragmentManager(), "SimpleDialogFragment");
		}
	}

	@Override
	public void onFinishHttpUpdateEmailTask(String result, String email) {
		// A null result is treated as a failed request and shows the default error toast.
		if (result == null) {
			ToastUtils.toastDefaultErrorMsg();
		} else {
			Gson gSon = new GsonBuilder().create();
			// The body is parsed twice: first as UpdateRequestResponse to read the status, and,
			// when the status is not 1, again as MultiErrorResponse for the messages.
			UpdateRequestResponse response =
					gSon.fromJson(result, UpdateRequestResponse.class);
			
			// success
			if (response.status == 1) {
				// email is the address the task hands back, stored as the user's current email.
				SharedPrefs.getInstance().putString("cram.user.email",
						email); // using new email address
				
				SimpleDialogFragment.getInstance(
								1,
								"",
								getResources().getString(
										R.string.activity_update_email_successful_request_str))
						.show(getSupportFragmentManager(), "SimpleDialogFragment");
			} else { // failure
				MultiErrorResponse errorResponse =
						gSon.fromJson(result, MultiErrorResponse.class);
				
				// Messages are joined with ", " and the trailing separator is cut off. For
				// example, ["a","b"] builds "a, b, " and becomes "a, b". An empty list or a null
				// array falls back to the default error message.
				String toastString = "";
				if (errorResponse.error_description != null) {
					for (String errorString : errorResponse.error_description) {
						toastString += errorString + ", ";
					}
					
					toastString = toastString.isEmpty()
							? getResources().getString(R.string.app_default_error_msg_str)
							: toastString.substring(0, toastString.length() -2);
				} else {
					toastString = getResources().getString(R.string.app_default_error_msg_str);
				}
				
				ToastUtils.toastMsg(toastString);
			}
		}
	}
}
