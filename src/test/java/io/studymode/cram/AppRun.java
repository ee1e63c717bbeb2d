package io.studymode.cram;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.studymode.cram.R;

import io.studymode.cram.activity.LoginActivity;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.util.UrlBuilder;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
