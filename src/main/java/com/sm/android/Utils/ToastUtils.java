package com.sm.android.Utils;

import android.content.Context;
import android.view.Gravity;

import com.github.johnpersano.supertoasts.SuperToast;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpTask;
import com.studymode.cram.R;

/**
 * Toast helpers built on the application context. Each one does nothing when that context is null.
 */
public class ToastUtils {

    /**
     * Check the network availability of the current device, if network is NOT connected
     * and it's time to toast this msg, toast the 'un-synced' warning msg.
     */
    public static void toastUnSyncedMsgIfNeeded() {
        Context context = App.getInstance().getApplicationContext();

        // Only reached when the device is offline. 0 as the stored time means no toast has been
        // shown yet.
        if (context != null && !HttpTask.isNetworkAvailable(context)) {
            long lastTimeToastUnSynced = SharedPrefs.getInstance().getLong(
                    "cram.last.time.toast.un.synced", 0);
            long systemTime = System.currentTimeMillis();

            // Milliseconds since the last toast. The limit is 86400000 = 24 * 60 * 60 * 1000. If
            // the clock is set back before the stored time, the duration is negative and no toast
            // is shown.
            long duration = systemTime - lastTimeToastUnSynced;

            String appNameStr = context.getString(R.string.app_name);
            String msg = context.getString(R.string.un_synced_msg, appNameStr);

            // 1st time in the life cycle of the app,ignore last toast time, show the msg
            // or last time toast 'un-synced' msg is over 24 hours ago, need to toast the
            // 'un-synced' msg again
            if (lastTimeToastUnSynced == 0
                    || duration > 86400000L) {
                // The time is saved only when a toast is shown, so the 24 hours count from the
                // last toast, not the last check.
                toastMsg(msg);

                // update the cram last time toast un synced key using current system time
                SharedPrefs.getInstance().putLong(
                        "cram.last.time.toast.un.synced",
                        systemTime);
            }
        }
    }

    /**
     * Shows for 3500 ms at SuperToast's default position.
     */
    public static void toastMsg(String msg) {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            SuperToast superToast = new SuperToast(context);
            superToast.setAnimations(SuperToast.Animations.FADE);
            superToast.setBackground(SuperToast.Background.BLACK);
            superToast.setDuration(3500);
            superToast.setText(msg);
            superToast.show();
        }
    }

    /**
     * Same as toastMsg(String) but resolves the text from a string resource id.
     */
    public static void toastMsg(int msgId) {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            String msg = context.getString(msgId);
            SuperToast superToast = new SuperToast(context);
            superToast.setAnimations(SuperToast.Animations.FADE);
            superToast.setBackground(SuperToast.Background.BLACK);
            superToast.setDuration(3500);
            superToast.setText(msg);
            superToast.show();
        }
    }

    /**
     * Toast a msg to show for 2 seconds only, at the top below the action bar
     */
    public static void toastMsgInShort(String msg) {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            SuperToast superToast = new SuperToast(context);
            superToast.setAnimations(SuperToast.Animations.FADE);
            superToast.setBackground(SuperToast.Background.BLACK);
            // The y offset equals the action bar height, which places the toast just below the
            // bar.
            superToast.setDuration(2000);
            //noinspection ResourceType
            superToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                    AppWindow.getActionBarHeight());
            superToast.setText(msg);
            superToast.show();
        }
    }

    /**
     * Toast the default error msg
     */
    public static void toastDefaultErrorMsg() {
        Context context = App.getInstance().getApplicationContext();
        if (context != null)
            ToastUtils.toastMsg(context.getString(R.string.app_default_error_msg_str));
    }
}
