/*
 * Sets up the app's custom toolbars and link-style text on screens that already have their layout.
 * Both toolbar helpers install a toolbar from the activity's layout as its support action bar and
 * hide the default up arrow and title. They then attach the caller's listeners to buttons inside
 * that toolbar. setTextClickable turns part of a text view's current text into a tinted tappable
 * link, and startContactUsActivity launches a send-to intent built from a string resource.
 */
package io.studymode.cram.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.studymode.cram.R;

import io.studymode.cram.view.ClickSpan;
import io.studymode.cram.view.OpenSansTextView;

public class ActivityUtils {

    /**
     * Looks the toolbar up in the activity's current view tree, so the activity's content view
     * must already contain R.id.card_edit_toolbar before this is called.
     */
    public static Toolbar initEditCardToolbar(AppCompatActivity activity,
                                              View.OnClickListener cancelClick,
                                              View.OnClickListener doneClick) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.card_edit_toolbar);
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        // getSupportActionBar may return null, so the title and up-arrow tweaks are applied only
        // when an action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.findViewById(R.id.action_bar_card_edit_cancel_btn).setOnClickListener(cancelClick);
        toolbar.findViewById(R.id.action_bar_card_edit_done_btn).setOnClickListener(doneClick);
        return toolbar;
    }

    /**
     * The three int arguments are string resource ids for the title, cancel and save labels; the
     * toolbar must already be in the activity's layout.
     */
    public static Toolbar initEditSetToolbar(AppCompatActivity activity, View.OnClickListener cancelClick,
                                             View.OnClickListener saveClick, int titleStrResId,
                                             int cancelStrResId, int saveStrResId) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.set_edit_toolbar);

        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        OpenSansTextView titleTv = (OpenSansTextView)
                toolbar.findViewById(R.id.action_bar_set_edit_title_tv);
        titleTv.setText(titleStrResId);

        OpenSansTextView cancelSetEditTv = (OpenSansTextView) toolbar.findViewById
                (R.id.action_bar_set_edit_cancel_btn);
        cancelSetEditTv.setOnClickListener(cancelClick);
        cancelSetEditTv.setText(cancelStrResId);

        OpenSansTextView saveSetEditTv = (OpenSansTextView) toolbar.findViewById
                (R.id.action_bar_set_edit_save_btn);
        saveSetEditTv.setOnClickListener(saveClick);
        saveSetEditTv.setText(saveStrResId);

        return toolbar;
    }

    /**
     * Only the first occurrence of needToClick is linked. For example, with text "Read terms and
     * terms" and needToClick "terms", start is 5 and end is 10, so only the first "terms" gets the
     * spans.
     */
    public static void setTextClickable(OpenSansTextView tv, String needToClick,
                                        ClickSpan.OnClickListener clickListener) {
        CharSequence text = tv.getText();
        String string = text.toString();

        ClickSpan clickSpan = new ClickSpan(clickListener);

        int start = string.indexOf(needToClick);
        int end = start + needToClick.length();
        // When the substring is absent, indexOf gives -1 and the method returns before adding any
        // span, leaving the text unchanged.
        if (start == -1) return;

        int linkColor = ContextCompat.getColor(tv.getContext(), R.color.app_primary);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(linkColor);

        // Text that is already Spannable is changed in place; any other text is copied into a
        // SpannableString, which then has to be set back on the view.
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            spannable.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(clickSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            s.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(s);
        }

        // A ClickableSpan only receives taps when the view uses LinkMovementMethod, so it is
        // installed unless one is already set.
        MovementMethod movementMethod = tv.getMovementMethod();
        if ((movementMethod == null) || !(movementMethod instanceof LinkMovementMethod)) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The target address comes from the contact_us_email string resource, and NEW_TASK starts the
     * chosen app in its own task.
     */
    public static void startContactUsActivity(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse(activity.getString(R.string.contact_us_email)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
