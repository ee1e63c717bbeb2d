package io.studymode.cram.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.studymode.cram.R;

import io.studymode.cram.prefs.SysPrefs;
import io.studymode.cram.util.GaTracker;

/**
 * An alert style dialog fragment, asking the user to rate this app.
 */
public class AppRateDialogFragment extends AppCompatDialogFragment {

    /**
     * Built in onCreateDialog and launched only by the positive button.
     */
    private Intent mTargetIntent;
    /**
     * Kept from onAttach. All strings and the store launch go through it.
     */
    private Activity activity;

    /**
     * Called when fragment is first attached to its context;
     * it is called before onCreate method.
     * @param activity - activity attached to this fragment
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Instantiate the field variable
            this.activity = activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnListener");
        }
    }

    /**
     * Do initial creation of fragment.
     * This is called after onAttach and before onCreateView.
     * @param savedInstanceState - Bundle of saved states
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // get package name (application id)
        String packageName = activity.getApplicationContext().getPackageName();

        // build FULL URL
        String appUrl = "https://play.google.com/store/apps/details?id=" + packageName;

        // app name
        String appName = activity.getString(R.string.app_name);

        // dialog text
        String title = activity.getString(R.string.rate_app_header);
        // rate_app_msg takes the app name as its format argument.
        String msg = activity.getString(R.string.rate_app_msg, appName);
        String yesBtn = activity.getString(R.string.rate_app_pos_str);
        String noBtn = activity.getString(R.string.rate_app_neg_str);
        String laterBtn = activity.getString(R.string.rate_app_later);

        // setup intent
        mTargetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));

        // create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // All three buttons reset "cram.rate.counter" to 0 and write "cram.rate.status". The
        // status becomes 0 after rating, 1 after declining, and 2, 3 or 1 after "later".
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesBtn, new DialogInterface.OnClickListener() {
                    // The preferences are written before startActivity, so the new status is
                    // already stored when the store opens.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss the dialog
                        dialog.dismiss();

                        // track this analytics
                        GaTracker.sendEvent(R.string.cat_features
                                , R.string.action_rate_app_yes
                                , 0);

                        // set the counter to be 0
                        SysPrefs.getInstance().putInt("cram.rate.counter", 0);

                        // set rate app status to be positive
                        SysPrefs.getInstance().putInt("cram.rate.status", 0);

                        // launch play store
                        activity.startActivity(mTargetIntent);
                    }
                })
                .setNeutralButton(laterBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss dialog
                        dialog.dismiss();

                        // track anaytics
                        GaTracker.sendEvent(R.string.cat_features
                                , R.string.action_rate_app_later
                                , 0);

                        // get current rate app ask status
                        int rateAppStatus = SysPrefs.getInstance().getInt("cram.rate.status", -1);

                        // calculate new ask status
                        int newRateAppStatus = rateAppStatus;

                        // The "later" state machine works like this. -1 (never answered) goes to 2
                        // with a 3-day wait. 2 goes to 3 with a 7-day wait. 3 goes to 1, the same
                        // as declining. 1 stays 1. A status of 0 or any other value hits default
                        // and is written back unchanged.
                        switch (rateAppStatus) {
                            case -1:
                                // current status uninitialized - set next ask interval to 3 days
                                SysPrefs.getInstance().putLong("cram.rate.time"
                                        , System.currentTimeMillis() + 259200000L);
                                // 259200000 ms = 3 × 24 × 60 × 60 × 1000. "cram.rate.time" holds
                                // an absolute wall-clock time in ms, not an interval.
                                newRateAppStatus = 2; // ask again in 3 days
                                break;
                            case 1:
                                // user said no - status unchanged
                                newRateAppStatus = 1;
                                break;
                            case 2:
                                // user said later once - ask again in a week
                                SysPrefs.getInstance().putLong("cram.rate.time"
                                        , System.currentTimeMillis() + 604800000L);
                                // 604800000 ms = 7 × 86400000, one week from now.
                                newRateAppStatus = 3; // set status to be later 2
                                break;
                            case 3:
                                // user has said later twice already
                                newRateAppStatus = 1;
                                break;
                            default: break;
                        }

                        // reset the counter upon this action
                        SysPrefs.getInstance().putInt("cram.rate.counter", 0);

                        // update rate app status
                        SysPrefs.getInstance().putInt("cram.rate.status", newRateAppStatus);
                    }
                })
                .setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss dialog
                        dialog.dismiss();

                        // track anaytics
                        GaTracker.sendEvent(R.string.cat_features
                                , R.string.action_rate_app_no
                                , 0);

                        // reset the counter upon this action
                        SysPrefs.getInstance().putInt("cram.rate.counter", 0);

                        // set rate app status to NO
                        SysPrefs.getInstance().putInt("cram.rate.status", 1);
                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
