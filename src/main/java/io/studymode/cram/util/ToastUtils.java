/*
 * Shows long or short toasts through the application context held by the App singleton. On SDK
 * versions below 30, both display methods restyle the platform toast view to white text on black.
 * toastMsgInShort also pins its toast to the top, pushed below the action bar. The other entry
 * points resolve a string and pass it to toastMsg, so they share that styling.
 * toastUnSyncedMsgIfNeeded limits the offline notice with a timestamp kept in SharedPrefs.
 */
package io.studymode.cram.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.prefs.SharedPrefs;

public class ToastUtils {
    public static void toastMsg(String msg) {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            if (Build.VERSION.SDK_INT < 30) {
                View toastView = toast.getView();
                toastView.setBackgroundColor(Color.BLACK);
                // android.R.id.message is the text view inside the platform's default toast
                // layout, found so its color can be changed.
                TextView textView = (TextView) toastView.findViewById(android.R.id.message);
                textView.setTextColor(Color.WHITE);
            }
            toast.show();
        }
    }

    public static void toastMsgInShort(String msg) {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            // The y offset equals the action bar height, so the toast sits directly under the bar
            // instead of over it.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, AppWindow.getActionBarHeight());
            if (Build.VERSION.SDK_INT < 30) {
                View toastView = toast.getView();
                toastView.setBackgroundColor(Color.BLACK);
                TextView textView = (TextView) toastView.findViewById(android.R.id.message);
                textView.setTextColor(Color.WHITE);
            }
            toast.show();
        }
    }

    /**
     * Resolves the resource string first, so the toast looks the same as one made with
     * toastMsg(String).
     */
    public static void toastMsg(int resId) {
        Context context = App.getInstance().getApplicationContext();
        toastMsg(context.getString(resId));
    }

    public static void toastDefaultErrorMsg() {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            String defaultErrorMsg = context.getString(R.string.app_default_error_msg_str);
            toastMsg(defaultErrorMsg);
        }
    }

    /**
     * Acts only when no network is available, and formats the app name into the unsynced message.
     */
    public static void toastUnSyncedMsgIfNeeded() {
        Context context = App.getInstance().getApplicationContext();
        if (context != null) {
            if (!NetworkManager.isNetworkAvailable(context)) {
                long lastTimeToastUnSynced = SharedPrefs.getInstance().getLong("cram.last.time.toast.un.synced", 0);
                long curTime = System.currentTimeMillis();
                String unSyncedMsg = context.getString(R.string.un_synced_msg, context.getString(R.string.app_name));
                // Shows the notice if it was never shown (stored 0) or if more than 86,400,000 ms
                // have passed. A call 23 hours after the last display is skipped. The timestamp is
                // written only when the notice shows, so the day counts from the last display.
                if (lastTimeToastUnSynced == 0 || ((curTime - lastTimeToastUnSynced) > (1000 * 60 * 60 * 24))) { // 1 day
                    toastMsg(unSyncedMsg);
                    SharedPrefs.getInstance().putLong("cram.last.time.toast.un.synced", curTime);
                }
            }
        }
    }
}
