package io.studymode.cram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.studymode.cram.R;

import io.studymode.cram.activity.LoginActivity;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.util.UrlBuilder;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Test support: the program as it starts, with the stub server on a free loopback port that
 * cram.api.url points at, a user signed in through LoginActivity, and waits that run the main
 * looper while the app's background tasks and jobs finish.
 */
public final class AppRun implements AutoCloseable {
    public static final String PASSWORD = "secret1";
    public final StubServer server;

    private AppRun(StubServer server) {
        this.server = server;
    }

    public static AppRun start() throws IOException {
        TestState.reset();
        StubServer server = StubServer.start(0);
        System.setProperty("cram.api.url", server.url());
        return new AppRun(server);
    }

    @Override
    public void close() {
        System.clearProperty("cram.api.url");
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity the app started last, with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * With @Config(shadows = AppRun.Up.class), navigating up (NavUtils) starts the parent screen and
     * finishes this one, as the system does; next() then builds the parent.
     */
    @Implements(Activity.class)
    public static class Up extends ShadowActivity {
        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            realActivity.startActivity(upIntent);
            realActivity.finish();
            return true;
        }
    }

    /** The dialog of the screen's dialog fragment with this tag (the last one shown), once it shows. */
    public static AlertDialog dialog(FragmentActivity screen, String tag) {
        until(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
                && ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The simple class name of the screen the app started last (taken off the list); null for none. */
    public static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName().replaceFirst(".*\\.", "");
    }

    /** The message a dialog shows. */
    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Makes an account on the server, as JoinActivity's request does. */
    public void account(String name) {
        HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, UrlBuilder.SIGN_UP_URL, "username", name,
                "password", PASSWORD, "email", name + "@mail.test", "client_id", "YOUR_CLIENT_ID");
    }

    /** Makes the account and signs in with it on the login screen; returns when the screen closes. */
    public void signIn(String name) {
        account(name);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.sub_login_username_et)).setText(name);
        ((EditText) login.findViewById(R.id.sub_login_password_et)).setText(PASSWORD);
        login.findViewById(R.id.sub_login_sign_in_btn).performClick();
        until(login::isFinishing);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }
}
