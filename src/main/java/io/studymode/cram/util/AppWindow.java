/*
 * Helpers for measuring the window and screen, plus two small one-time UI actions. The measurement
 * helpers resolve the action bar size from the theme and read pixel sizes from the default
 * display. showAutoSizeDialogIfNeeded uses a preference flag so its dialog appears only once.
 * setActionBarTitleFont restyles the title views of the action bar.
 */
package io.studymode.cram.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.studymode.cram.R;

import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SysPrefs;

public class AppWindow {

    /**
     * Resolves actionBarSize from the application context's theme. It returns 0 when the attribute
     * cannot be resolved.
     */
    public static int getActionBarHeight() {
        Context context = App.getInstance().getApplicationContext();
        final TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Returns the usable height: the display height minus the action bar and status bar heights.
     * For example, 1920 - 168 - 72 = 1680 pixels.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        int actionBarHeight = activity.getResources().getDimensionPixelSize(typedValue.resourceId);

        //status bar height
        int statusBarHeight = 0;
        // The status bar height is looked up by name among the framework dimensions. When no such
        // resource exists, it stays 0 and nothing is subtracted for it.
        int resourceId = activity.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }

        // display height
        return displayMetrics.heightPixels - actionBarHeight - statusBarHeight;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * The "cram.not.show.auto.size" flag defaults to true and is set to false before the dialog is
     * shown. As a result, the dialog appears only the first time auto-size is found to be on.
     */
    public static void showAutoSizeDialogIfNeeded(FragmentActivity activity) {
        if (SysPrefs.getInstance().getBoolean("cram.not.show.auto.size", true) &&
                SharedPrefs.getInstance().isAutoSizeOn()) {
            SysPrefs.getInstance().putBoolean("cram.not.show.auto.size", false);
            SimpleDialogFragment.getInstance(3,
                    activity.getString(R.string.auto_size_header),
                    activity.getString(R.string.auto_size_msg))
                    .show(activity.getSupportFragmentManager(), "SimpleDialogAutoSize");
        }
    }

    /**
     * Puts Open Sans on the title views of the window's action bar; an activity without one is
     * left as it is.
     */
    public static void setActionBarTitleFont(Activity activity) {
        View actionBar = activity.findViewById(R.id.action_bar);
        // The instanceof test also rejects null, so an activity with no action_bar view returns
        // here.
        if (!(actionBar instanceof ViewGroup)) return;
        ViewGroup bar = (ViewGroup) actionBar;
        // Only direct children that are TextViews are restyled. Each one gets a newly created
        // Regular typeface.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                FontHelper.setTypeface((TextView) bar.getChildAt(i),
                        FontHelper.getOpenSansFont(activity, FontHelper.TF_REGULAR));
            }
        }
    }
}
