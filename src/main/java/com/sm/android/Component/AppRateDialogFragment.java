/*
 * Asks the user to rate the app and records the answer in SysPrefs, with cram.rate.status holding
 * the state and cram.rate.time holding when to ask next. Each of the three buttons dismisses the
 * dialog, sends an analytics event through GaTracker and resets cram.rate.counter to 0; the
 * positive button also opens the app's Play Store page. Status -1 means unset, 2 and 3 mark one or
 * two postponements, 1 is written on refusal or the third postponement, and 0 is written on
 * acceptance.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;

import com.sm.android.Prefs.SysPrefs;
import com.sm.android.Utils.GaTracker;
import com.studymode.cram.R;

public class AppRateDialogFragment extends DialogFragment {

    /**
     * Stored in onAttach and used for strings, the store intent and startActivity, so
     * onCreateDialog depends on onAttach having run first.
     */
    private Activity activity;
    private Intent mTargetIntent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Builds the store link from the running package name, so it follows whatever application
        // ID the build uses.
        String targetUri = "https://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName();
        String appName = activity.getString(R.string.app_name);
        String header = activity.getString(R.string.rate_app_header);
        String msg = activity.getString(R.string.rate_app_msg, appName);
        String posStr = activity.getString(R.string.rate_app_pos_str);
        String neuStr = activity.getString(R.string.rate_app_later);
        String negStr = activity.getString(R.string.rate_app_neg_str);

        // The intent is created once per dialog and fired only by the positive button.
        mTargetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUri));

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(header)
                .setMessage(msg)
                .setPositiveButton(posStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        GaTracker.sendEvent(R.string.cat_features, R.string.action_rate_app_yes, 0);
                        // Counter and status are both cleared before the store page opens.
                        SysPrefs.getInstance().putInt("cram.rate.counter", 0);
                        SysPrefs.getInstance().putInt("cram.rate.status", 0);
                        activity.startActivity(mTargetIntent);
                    }
                })
                .setNeutralButton(neuStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        GaTracker.sendEvent(R.string.cat_features, R.string.action_rate_app_later, 0);
                        int status = SysPrefs.getInstance().getInt("cram.rate.status", -1);
                        // Postpone the next request: first by 3 days, then by 7 days, then stop asking
                        switch (status) {
                            // For example, a first "later" with no stored status moves -1 to 2 and
                            // sets the next time to now plus 3 days. A second moves 2 to 3 with
                            // now plus 7 days. A third moves 3 to 1 and leaves cram.rate.time
                            // unchanged. Any other status, such as 0 or 1, matches no case and is
                            // written back unchanged.
                            case -1:
                                status = 2;
                                SysPrefs.getInstance().putLong("cram.rate.time",
                                        System.currentTimeMillis() + 3 * DateUtils.DAY_IN_MILLIS);
                                break;

                            case 2:
                                status = 3;
                                SysPrefs.getInstance().putLong("cram.rate.time",
                                        System.currentTimeMillis() + 7 * DateUtils.DAY_IN_MILLIS);
                                break;

                            case 3:
                                status = 1;
                                break;
                        }
                        // The counter is reset on every "later" answer, whatever happens to the
                        // status.
                        SysPrefs.getInstance().putInt("cram.rate.counter", 0);
                        SysPrefs.getInstance().putInt("cram.rate.status", status);
                    }
                })
                .setNegativeButton(negStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        GaTracker.sendEvent(R.string.cat_features, R.string.action_rate_app_no, 0);
                        SysPrefs.getInstance().putInt("cram.rate.counter", 0);
                        // Declining sets status 1 directly and skips the postponement steps.
                        SysPrefs.getInstance().putInt("cram.rate.status", 1);
                    }
                });

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Only keeps the host activity for onCreateDialog and the button handlers; unlike the
            // other dialogs, this one requires the host to implement no interface.
            this.activity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }
}
