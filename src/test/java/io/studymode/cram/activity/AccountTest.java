/*
 * Robolectric tests of the signed-in main screen. Each test opens an AppRun in try-with-resources,
 * signs a user in, builds MainActivity and clicks a drawer position. It then checks the fragment,
 * started intent, dialog, toast or preference that results. The positions used are 0 for create
 * set, 2 for the dashboard, 4 for account settings, 5 for contact and 6 for sign out. Account
 * settings rows start further activities, which are built from the recorded intent via
 * AppRun.next(). Work that finishes later is awaited with AppRun.until.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.dialog;
import static io.studymode.cram.AppRun.message;
import static io.studymode.cram.AppRun.started;
import static io.studymode.cram.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.fragment.AccountSettingsFragment;
import io.studymode.cram.fragment.DashBoardFragment;
import io.studymode.cram.prefs.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The main screen's drawer and the account: settings, password, email, flashcard options, sign out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Robolectric's shadow of the application, which records the activities the app starts.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Signs in, starts the main screen (the member type known) and picks a drawer item. */
    private static MainActivity mainWithItem(AppRun run, int item) {
        run.signIn("ann");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The member type is stored only once the account has loaded after MainActivity starts; a
        // non-zero value means the drawer can be clicked without racing that load.
        until(() -> SharedPrefs.getInstance().getInt("cram.user.type", 0) != 0);
        shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(item);
        // Idling the main looper runs the work the drawer click posted, so the chosen page is in
        // place when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static Fragment page(MainActivity main) {
        // The fragment currently in the content frame, which each drawer page replaces.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen that a row of the account settings opens. */
    private static <T extends Activity> ActivityController<T> fromSettingsRow(AppRun run, int row) {
        // Position 4 shows the account settings page; clicking a row starts an activity, which is
        // then created, started and resumed from the recorded intent.
        mainWithItem(run, 4).findViewById(row).performClick();
        return AppRun.<T>next().setup();
    }

    private static void typeAndEnter(Activity a, int id, String text) {
        // Toasts are reset first, so toast() reports only what this submission produced.
        ShadowToast.reset();
        ((EditText) a.findViewById(id)).setText(text);
        // Pressing Enter in the field submits the form, so no separate button is clicked.
        a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String toast() {
        // The toast appears only after the request's answer, so the text is waited for rather than
        // read at once.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void drawerItemsRouteWhereMainActivitySays() throws Exception {
        try (AppRun run = AppRun.start()) {
            MainActivity main = mainWithItem(run, 2);
            ListView drawer = main.findViewById(R.id.left_drawer);
            assertTrue(page(main) instanceof DashBoardFragment);
            // The current-page preference follows the drawer: 2 for the dashboard, then 4 for
            // settings.
            assertEquals(2, SharedPrefs.getInstance().getInt("cram.app.current.page", 0));
            shadowOf(drawer).performItemClick(4);
            until(() -> page(main) instanceof AccountSettingsFragment);
            assertEquals(4, SharedPrefs.getInstance().getInt("cram.app.current.page", 0));
            // Back from settings returns to the dashboard and stores page 0, not 2; the default of
            // -1 shows that 0 was actually written.
            main.onBackPressed();
            until(() -> page(main) instanceof DashBoardFragment);
            assertEquals(0, SharedPrefs.getInstance().getInt("cram.app.current.page", -1));
            shadowOf(drawer).performItemClick(0);
            // Item 0 starts an activity instead of swapping a fragment.
            assertEquals("NewSetInfoActivity", started());
        }
    }

    @Test
    public void contactUsWritesAnEmail() throws Exception {
        try (AppRun run = AppRun.start()) {
            mainWithItem(run, 5);
            // Contact hands off to a mail app through a SENDTO intent with a mailto URI rather
            // than opening a screen of the app.
            Intent mail = app().getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto", mail.getData().getScheme());
        }
    }

    @Test
    public void signOutGoesHome() throws Exception {
        try (AppRun run = AppRun.start()) {
            MainActivity main = mainWithItem(run, 6);
            AlertDialog ask = dialog(main, "AlertDialogFragment");
            assertEquals("Are you sure you want to sign out?", message(ask));
            // Confirming finishes the main screen, starts HomeActivity and blanks the token and
            // user id; the default "x" makes an unwritten token fail the check.
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(main::isFinishing);
            assertEquals("HomeActivity", started());
            assertEquals("", SharedPrefs.getInstance().getString("cram.access.token", "x"));
            assertEquals("", SharedPrefs.getInstance().getUserId());
        }
    }

    @Test
    public void accountSettingsShowTheAccount() throws Exception {
        try (AppRun run = AppRun.start()) {
            MainActivity main = mainWithItem(run, 4);
            // The settings page shows the account's user id, its member type as text and the app
            // version.
            assertEquals("ann", ((TextView) main.findViewById(R.id.account_settings_user_id_tv)).getText().toString());
            assertEquals("Free Member", ((TextView) main.findViewById(R.id.account_settings_member_type_tv)).getText().toString());
            assertEquals("Version 1.6.17", ((TextView) main.findViewById(R.id.app_version_tv)).getText().toString());
        }
    }

    @Test
    public void changePassword() throws Exception {
        try (AppRun run = AppRun.start()) {
            ChangePasswordActivity screen = AccountTest.<ChangePasswordActivity>fromSettingsRow(run, R.id.account_settings_change_password_rl).get();
            ((EditText) screen.findViewById(R.id.update_password_old_password_et)).setText(AppRun.PASSWORD);
            // A five-character new password is refused locally with a dialog.
            typeAndEnter(screen, R.id.update_password_new_password_et, "short");
            assertEquals("Password must be at least 6 characters.", message(dialog(screen, "SimpleDialogFragment")));
            ((EditText) screen.findViewById(R.id.update_password_old_password_et)).setText("wrong-pass");
            typeAndEnter(screen, R.id.update_password_new_password_et, "secret2");
            // A wrong current password is refused by the server, and the refusal comes back as a
            // toast.
            assertEquals("The current password is not correct", toast());
            ((EditText) screen.findViewById(R.id.update_password_old_password_et)).setText(AppRun.PASSWORD);
            typeAndEnter(screen, R.id.update_password_new_password_et, "secret2");
            until(() -> "Your password has been changed.".equals(message(dialog(screen, "SimpleDialogFragment"))));
            // The stub server's own record shows the new password arrived.
            assertEquals("secret2", run.server.user("ann").password);
        }
    }

    @Test
    public void updateEmail() throws Exception {
        try (AppRun run = AppRun.start()) {
            // Registers a second account on the stub server, whose address below is the taken one.
            run.account("bob");
            UpdateEmailActivity screen = AccountTest.<UpdateEmailActivity>fromSettingsRow(run, R.id.account_settings_update_email_rl).get();
            assertEquals("ann@mail.test", ((TextView) screen.findViewById(R.id.update_email_old_email_et)).getText().toString());
            // An address with no dot after the @ is refused locally with a dialog.
            typeAndEnter(screen, R.id.update_email_new_email_et, "ann@mail");
            assertEquals("Please enter a valid new email address.", message(dialog(screen, "SimpleDialogFragment")));
            typeAndEnter(screen, R.id.update_email_new_email_et, "bob@mail.test");
            assertEquals("This email address is already registered", toast());
            typeAndEnter(screen, R.id.update_email_new_email_et, "ann@new.test");
            // Success is awaited through the stored email preference, which the app writes after
            // the change is accepted.
            until(() -> "ann@new.test".equals(SharedPrefs.getInstance().getString("cram.user.email", "")));
            assertEquals("ann@new.test", run.server.user("ann").email);
            assertEquals("Your email has been updated.", message(dialog(screen, "SimpleDialogFragment")));
        }
    }

    @Test
    public void flashcardOptionsWithTheAutoPlayTimer() throws Exception {
        try (AppRun run = AppRun.start()) {
            ActivityController<FlashcardOptionsActivity> options = fromSettingsRow(run, R.id.account_settings_flashcard_options);
            FlashcardOptionsActivity screen = options.get();
            TextView autoPlay = screen.findViewById(R.id.auto_play_btn);
            // Four seconds is the auto-play time shown before any change.
            assertEquals("Auto-play: 4 seconds", autoPlay.getText().toString());
            screen.findViewById(R.id.auto_size_switch).performClick();
            // Clicking the switch turns auto-size off.
            assertFalse(SharedPrefs.getInstance().isAutoSizeOn());

            autoPlay.performClick();
            AutoPlayTimerActivity timer = AppRun.<AutoPlayTimerActivity>next().setup().get();
            NumberPicker picker = timer.findViewById(R.id.auto_play_time_picker);
            assertEquals(4, picker.getValue());
            // The picker's listener is called directly, as a scroll from 4 to 7 would, and it
            // saves 7 under cramauto.play.time at once.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 4, 7);
            assertEquals(7, SharedPrefs.getInstance().getInt("cramauto.play.time", 0));
            assertEquals("Auto-play: 7 seconds", ((TextView) timer.findViewById(R.id.auto_play_time_tv)).getText().toString());
            // Pausing and resuming the options screen makes it reread the saved time, so its
            // button shows the timer screen's change.
            options.pause().resume();
            assertEquals("Auto-play: 7 seconds", autoPlay.getText().toString());
        }
    }
}
