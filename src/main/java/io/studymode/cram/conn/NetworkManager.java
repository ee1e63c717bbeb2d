package io.studymode.cram.conn;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.studymode.cram.R;

import io.studymode.cram.util.App;
import io.studymode.cram.util.ToastUtils;

/**
 * Network checks done before a request. The two Activity forms also tell the user when there is
 * no connection.
 */
public class NetworkManager {

    /**
     * Uses the application's connectivity check, whatever context is given.
     */
    public static boolean isNetworkAvailable(Context context) {
        return App.getInstance().isNetworkAvailable();
    }

    public static boolean isNetworkAvailableWithToast(Activity activity) {
        if (isNetworkAvailable(activity)) {
            return true;
        }
        ToastUtils.toastMsg(R.string.no_network_str);
        return false;
    }

    public static boolean isNetworkAvailableWithDialog(Activity activity) {
        if (isNetworkAvailable(activity)) {
            return true;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.no_network_str)
                .setPositiveButton("OK", null)
                .show();
        return false;
    }
}
