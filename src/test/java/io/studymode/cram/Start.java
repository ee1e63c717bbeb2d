/*
 * Starts the stub server and points the app at it through the cram.api.url system property, then
 * builds MainActivity under Robolectric. It reads back the activity MainActivity started, builds
 * that screen from the same intent and prints the screen's visible texts. The check passes only
 * when that screen is HomeActivity with the sign-in button shown. The property is cleared and the
 * server stopped in finally, so a failed check leaves neither behind.
 */
package io.studymode.cram;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.studymode.cram.R;

import io.studymode.cram.activity.HomeActivity;
import io.studymode.cram.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The program's start: the stub server, then the launcher activity, followed to the screen it
 * routes to; prints what that screen holds. Also runs as a plain JUnit class (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Singletons left from an earlier test in the same JVM would still hold that test's
        // application and database, so they are dropped before anything uses them.
        TestState.reset();
        StubServer server = StubServer.start(0);
        // Set before any activity is built, so the app's requests reach the stub server.
        System.setProperty("cram.api.url", server.url());
        try {
            System.out.println("Stub server at " + server.url());
            Robolectric.buildActivity(MainActivity.class).setup();
            // MainActivity routes by starting another activity; Robolectric records that intent
            // instead of launching it, so it is read back here.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("MainActivity started " + next.getComponent().getShortClassName());
            // The class comes from the intent's component name, so whichever screen MainActivity
            // picks is built with that intent and its extras.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("First screen: " + type.getSimpleName());
            print(screen.getWindow().getDecorView());
            assertTrue(screen instanceof HomeActivity
                    && screen.findViewById(R.id.login_sign_in_btn).isShown());
        } finally {
            System.clearProperty("cram.api.url");
            server.stop();
        }
    }

    /** Prints the shown texts of the view tree, buttons and clickable texts marked as such. */
    private static void print(View view) {
        // Hidden subtrees are skipped whole, so texts of gone or invisible views never print.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Any clickable TextView is marked as a button, not only Button subclasses.
            boolean button = view instanceof Button || view.isClickable();
            System.out.println((button ? "  [button] " : "  ") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
