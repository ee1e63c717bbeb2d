package io.studymode.cram.fragment.study;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.activity.HouseOfCardsActivity;
import io.studymode.cram.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowViewAnimator;
import org.robolectric.util.reflector.ForType;

/** Test support for the study tabs: a set opened from a link, taps, typed answers, what the card shows. */
final class Study {
    /**
     * Lets the card flipper run ViewAnimator's own code: Robolectric's stand-in keeps the shown
     * child apart from the real field, so removeViews would move it to child 0 (the front) after
     * every next card. Registered for ViewFlipper, so a run of other tests keeps its own stand-in.
     */
    @Implements(ViewFlipper.class)
    public static class RealViewFlipper extends ShadowViewAnimator {
        @Override
        protected int getDisplayedChild() {
            return reflector(Direct.class, realView).getDisplayedChild();
        }

        @Override
        protected void setDisplayedChild(int whichChild) {
            reflector(Direct.class, realView).setDisplayedChild(whichChild);
        }

        @Override
        protected View getCurrentView() {
            return reflector(Direct.class, realView).getCurrentView();
        }

        @ForType(ViewAnimator.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct int getDisplayedChild();
            @org.robolectric.util.reflector.Direct void setDisplayedChild(int whichChild);
            @org.robolectric.util.reflector.Direct View getCurrentView();
        }
    }

    /** Opens the set from a link as MainActivity does, then the tab (1 memorize, 2 cram) from the tabs menu. */
    static ActivityController<HouseOfCardsActivity> open(String setId, int tab) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studydeck.example/flashcards/set-" + setId));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AppRun.until(() -> {
            Intent i = app.peekNextStartedActivity();
            if (i == null) return false;
            if (i.getComponent().getClassName().equals(HouseOfCardsActivity.class.getName())) return true;
            return app.getNextStartedActivity() == null;
        });
        ActivityController<HouseOfCardsActivity> house = AppRun.<HouseOfCardsActivity>next().setup();
        tap(house.get(), R.id.action_bar_menu_tabs_title_btn);
        tap(house.get(), tab == 1 ? R.id.menu_tabs_memorize_btn : R.id.menu_tabs_cram_btn);
        return house;
    }

    /** Turns the device to landscape; the activity is made anew, as Android does. */
    static HouseOfCardsActivity rotate(ActivityController<HouseOfCardsActivity> house) {
        RuntimeEnvironment.setQualifiers("+land");
        house.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
        AppRun.until(() -> true);
        return house.get();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        AppRun.until(() -> true);
    }

    /** Taps the right side (true) or the left side of a switch in the panel. */
    static void toggle(Activity a, int switchId, boolean right) {
        a.findViewById(switchId).findViewById(right ? R.id.right_btn : R.id.left_btn).performClick();
        AppRun.until(() -> true);
    }

    static void mark(Activity a, boolean... answers) {
        for (boolean right : answers) tap(a, right ? R.id.memorize_yes_check_iv : R.id.memorize_no_check_iv);
    }

    static void type(Activity a, String answer) {
        EditText input = a.findViewById(R.id.memorize_text_input);
        input.setText(answer);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRun.until(() -> true);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text on the side of the card that is shown. */
    static String card(Activity a) {
        return shown(a.findViewById(R.id.memorize_card_view_layout));
    }

    private static String shown(View v) {
        if (!v.isShown()) return null;
        if (v.getId() == R.id.memorize_card_title) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = shown(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    static DialogFragment dialog(HouseOfCardsActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Confirms the start-over dialog that the panel's start-over button opens. */
    static void startOver(HouseOfCardsActivity a) {
        tap(a, R.id.view_control_panel_start_over_btn);
        ((AlertDialog) dialog(a, "AlertDialogFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> true);
    }
}
