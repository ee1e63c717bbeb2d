/*
 * Drives the sign-in, join and forgot-password screens under Robolectric against the server that
 * AppRun.start() brings up. Each test checks outcomes through that server's recorded requests and
 * users, the latest toast, dialogs found by fragment tag, and the user id and access token kept in
 * SharedPrefs. Each test holds its AppRun in try-with-resources, so the run is closed when the
 * test ends. Most tests follow one shape: fill fields with type, submit with a click or an Enter
 * key, wait with until for the asynchronous reply, then assert.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.dialog;
import static io.studymode.cram.AppRun.message;
import static io.studymode.cram.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.text.Spanned;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.view.ClickSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Signing in and joining: password login, the social stand-ins, join, forgot password, terms. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist before any
     * findViewById.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * setText replaces the field's whole text, so typing into the same field again overwrites the
     * earlier input.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only a key-down for Enter is sent; the join and forgot-password tests assert results right
     * after it, so a key-down alone must submit the form.
     */
    private static void enter(Activity a, int id) {
        a.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * The field is looked up in the dialog's own view tree, then the positive button submits what
     * was typed.
     */
    private static void answer(AlertDialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Each call opens a new LoginActivity, so a test that logs in twice gets two screens, and the
     * first stays open.
     */
    private static LoginActivity login(String name, String password) {
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.sub_login_username_et, name);
        type(login, R.id.sub_login_password_et, password);
        login.findViewById(R.id.sub_login_sign_in_btn).performClick();
        return login;
    }

    /** The screen closed with RESULT_OK and the server's user is the one signed in. */
    private static void assertSignedIn(AppRun run, Activity screen, String name) {
        // Sign-in ends asynchronously and the result code is set as the screen finishes, so
        // waiting comes before the result code and prefs are read.
        until(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(run.server.user(name).id, SharedPrefs.getInstance().getUserId());
        // The default is empty, so a missing token fails this check just as an empty one would.
        assertFalse(SharedPrefs.getInstance().getString("cram.access.token", "").isEmpty());
    }

    @Test
    public void loginWithRightAndWrongPassword() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.account("ann");
            // The wrong password goes first, so the failure can be checked on a screen that is
            // still open.
            LoginActivity wrong = login("ann", "wrong-pass");
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Incorrect username or password", ShadowToast.getTextOfLatestToast());
            assertFalse(wrong.isFinishing());
            // The pixel request is already recorded after the failed attempt alone.
            assertTrue(run.server.requests.contains("GET /crm/pixel.gif"));
            assertSignedIn(run, login("ann", AppRun.PASSWORD), "ann");
            // After a good login, the user's profile is fetched by the id the server gave.
            assertTrue(run.server.requests.contains("GET /v2/users/" + run.server.user("ann").id));
        }
    }

    @Test
    public void loginChecksItsFieldsBeforeSending() throws Exception {
        try (AppRun run = AppRun.start()) {
            // The inputs are trimmed before checking: " " is empty, " an " becomes "an" (2
            // characters, under 3), and " short " becomes "short" (5, under 6). Each case gets its
            // own message.
            assertEquals("Please enter your username and password.", message(dialog(login(" ", "secret1"), "SimpleDialogFragment")));
            assertEquals("Username must be at least 3 characters.", message(dialog(login(" an ", "secret1"), "SimpleDialogFragment")));
            assertEquals("Password must be at least 6 characters.", message(dialog(login("ann", " short "), "SimpleDialogFragment")));
            // None of the three rejected forms reaches the server.
            assertTrue(run.server.requests.isEmpty());
        }
    }

    @Test
    public void facebookLogin() throws Exception {
        try (AppRun run = AppRun.start()) {
            Context app = RuntimeEnvironment.getApplication();
            // With the email set to empty in these preferences, the Facebook button shows a toast
            // and sends nothing.
            app.getSharedPreferences("facebook_standin", 0).edit().putString("email", "").commit();
            LoginActivity noEmail = open(LoginActivity.class);
            noEmail.findViewById(R.id.sub_login_facebook_btn).performClick();
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your Facebook account has no email"));
            assertTrue(run.server.requests.isEmpty());

            // Clearing the preferences brings back the default account, which joins as faybrook
            // with social id 100001.
            app.getSharedPreferences("facebook_standin", 0).edit().clear().commit();
            LoginActivity login = open(LoginActivity.class);
            login.findViewById(R.id.sub_login_facebook_btn).performClick();
            assertSignedIn(run, login, "faybrook");
            assertEquals("facebook:100001", run.server.user("faybrook").social);
        }
    }

    @Test
    public void googleLogin() throws Exception {
        try (AppRun run = AppRun.start()) {
            LoginActivity login = open(LoginActivity.class);
            login.findViewById(R.id.sub_login_google_plus_btn).performClick();
            assertSignedIn(run, login, "gusfield");
            assertEquals("gus.field@example.com", run.server.user("gusfield").email);
        }
    }

    /** Twitter shares no email: the server answers status 3 and the email dialog asks for one. */
    @Test
    public void twitterLoginAsksForTheEmail() throws Exception {
        try (AppRun run = AppRun.start()) {
            LoginActivity login = open(LoginActivity.class);
            // The Twitter button starts another activity. The test builds it from the next started
            // intent and hands its result back to the login screen with receiveResult.
            login.findViewById(R.id.sub_login_twitter_btn).performClick();
            ActivityController<Activity> twitter = AppRun.next();
            Activity t = twitter.setup().get();
            shadowOf(login).receiveResult(twitter.getIntent(), shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
            // A malformed address brings the same dialog back with an error in its description.
            answer(dialog(login, "GetEmailDialogFragment"), R.id.dialog_fragment_email_et, "not-an-email");
            AlertDialog again = dialog(login, "GetEmailDialogFragment");
            assertEquals("Your current email is not correct.", ((TextView) again.findViewById(R.id.dialog_fragment_email_description_tv)).getText());
            answer(again, R.id.dialog_fragment_email_et, "tess@mail.test");
            assertSignedIn(run, login, "tess_bird");
            assertEquals("twitter:300001", run.server.user("tess_bird").social);
        }
    }

    /** A taken name (status 4) opens the username dialog; the chosen name goes to the server. */
    @Test
    public void joinWithTakenSocialNameAsksForAnother() throws Exception {
        try (AppRun run = AppRun.start()) {
            // Creating faybrook first makes the Facebook join's name clash.
            run.account("faybrook");
            JoinActivity join = open(JoinActivity.class);
            join.findViewById(R.id.join_facebook_btn).performClick();
            AlertDialog d = dialog(join, "GetUserNameDialogFragment");
            assertEquals("'faybrook' That username is taken.",
                    ((TextView) d.findViewById(R.id.dialog_fragment_username_description_tv)).getText().toString());
            // The name typed into the dialog replaces the taken one, and the join finishes under
            // it.
            answer(d, R.id.dialog_fragment_username_et, "fay_b");
            assertSignedIn(run, join, "fay_b");
            assertEquals("facebook:100001", run.server.user("fay_b").social);
        }
    }

    @Test
    public void joinWithItsFieldChecks() throws Exception {
        try (AppRun run = AppRun.start()) {
            JoinActivity join = open(JoinActivity.class);
            // Enter on the empty email field submits the form with every field blank.
            enter(join, R.id.join_email_address_et);
            assertEquals("Please fill in all fields.", message(dialog(join, "SimpleDialogFragment")));
            // " bob " trims to "bob", 3 characters, under join's minimum of 4 (login allows 3).
            type(join, R.id.join_username_et, " bob ");
            type(join, R.id.join_password_et, "secret1");
            type(join, R.id.join_email_address_et, "bob@mail.test");
            enter(join, R.id.join_email_address_et);
            assertEquals("Username must be at least 4 characters.", message(dialog(join, "SimpleDialogFragment")));
            type(join, R.id.join_username_et, "bobby");
            // "bob@mail" is refused as an email, showing that a domain without a dot fails the
            // check.
            type(join, R.id.join_email_address_et, "bob@mail");
            enter(join, R.id.join_email_address_et);
            assertEquals("Please enter a valid email address.", message(dialog(join, "SimpleDialogFragment")));
            assertTrue(run.server.requests.isEmpty());

            // The account is created only after the local checks, so the next submit reaches the
            // server and is refused there, with a toast whose text ends in a newline.
            run.account("bobby");
            type(join, R.id.join_email_address_et, "bob@mail.test");
            enter(join, R.id.join_email_address_et);
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("This username is already taken\n", ShadowToast.getTextOfLatestToast());
            // Only the username changes; the password and email typed before are sent again.
            type(join, R.id.join_username_et, "bobby2");
            enter(join, R.id.join_email_address_et);
            assertSignedIn(run, join, "bobby2");
            assertEquals("bob@mail.test", run.server.user("bobby2").email);
        }
    }

    @Test
    public void forgotPasswordFromLogin() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.account("ann");
            open(LoginActivity.class).findViewById(R.id.sub_login_forgot_password_tv).performClick();
            ForgotPasswordActivity forgot = AppRun.<ForgotPasswordActivity>next().setup().get();
            // "ann@mail" fails the format check locally, before any request.
            type(forgot, R.id.forgot_password_email_address_et, "ann@mail");
            enter(forgot, R.id.forgot_password_email_address_et);
            assertEquals("Please enter a valid email address.", message(dialog(forgot, "SimpleDialogFragment")));
            // A well-formed address with no account is refused by the server through a toast.
            type(forgot, R.id.forgot_password_email_address_et, "nobody@mail.test");
            enter(forgot, R.id.forgot_password_email_address_et);
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("No account uses this email address", ShadowToast.getTextOfLatestToast());
            // The padded address still matches ann's account, so spaces are trimmed before
            // sending.
            type(forgot, R.id.forgot_password_email_address_et, " ann@mail.test ");
            enter(forgot, R.id.forgot_password_email_address_et);
            // The reply is asynchronous, so the test polls until the success message replaces the
            // earlier dialog.
            until(() -> "Check your email for a link to reset your password.".equals(message(dialog(forgot, "SimpleDialogFragment"))));
            assertTrue(run.server.requests.contains("POST /v2/user/forgot-password"));
        }
    }

    @Test
    public void termsAndPolicyFromJoinsLinks() throws Exception {
        try (AppRun run = AppRun.start()) {
            JoinActivity join = open(JoinActivity.class);
            TextView links = join.findViewById(R.id.join_term_policy_tv);
            // Both links sit as ClickSpans in one TextView, so their text is read back from each
            // span's start and end.
            ClickSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickSpan.class);
            Spanned text = (Spanned) links.getText();
            assertEquals(2, spans.length);
            for (ClickSpan span : spans) {
                String link = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
                // Each click starts a web screen; it is taken with AppRun.next, and its WebView
                // must have loaded the path that the link text chooses.
                span.onClick(links);
                WebView page = AppRun.next().setup().get().findViewById(R.id.web_view_layout);
                assertTrue(shadowOf(page).getLastLoadedUrl().endsWith(
                        link.equals("Terms of Service") ? "/terms?mobile=1" : "/privacy?mobile=1"));
            }
        }
    }
}
