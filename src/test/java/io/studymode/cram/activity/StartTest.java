/*
 * Checks how MainActivity and HomeActivity route the program's start under Robolectric, each test
 * against its own AppRun server. The tests set SharedPrefs and SysPrefs values first and then
 * build MainActivity, since the routing depends on those stored values. They cover whether the
 * splash or home opens, how a set link opens that set, how expired tokens are refreshed or
 * cleared, and when the rating dialog shows. Started activities are read in order, through
 * started() for their names or AppRun.next() to build them.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.started;
import static io.studymode.cram.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SysPrefs;
import io.studymode.cram.util.App;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The program's start: routing, the splash, set links, the signed-out home, tokens, the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400_000L;

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * A null intent gives a plain start with no link.
     */
    private static MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void signedOutStartGoesHome() throws Exception {
        try (AppRun run = AppRun.start()) {
            // Only create() runs, yet a signed-out MainActivity finishes at once and starts the
            // splash and then home, in that order.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
            assertTrue(main.isFinishing());
            assertEquals("SplashScreenActivity", started());
            assertEquals("HomeActivity", started());
        }
    }

    @Test
    public void splashShowsOncePerNewVersion() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            // A stored version code one below the current one counts as a new version.
            SysPrefs.getInstance().putInt("cram.app.version.code", App.getInstance().getAppVersionCode() - 1);
            main(null);
            // The splash gets window focus and the clock is advanced 1500 ms. After that it has
            // finished and has stored the current version code.
            Activity splash = AppRun.next().setup().windowFocusChanged(true).get();
            assertTrue(splash instanceof SplashScreenActivity);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(splash.isFinishing());
            assertEquals(App.getInstance().getAppVersionCode(), SysPrefs.getInstance().getInt("cram.app.version.code", 0));
            // the rating prompt is not even scheduled on the start that shows the splash
            assertEquals(0, SysPrefs.getInstance().getLong("cram.rate.time", 0));
            // With the version now stored, a second start opens nothing.
            main(null);
            assertNull(started());
        }
    }

    @Test
    public void setLinkOpensThatSet() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            // The set id is taken from the number that ends the link's path, so
            // "the-planets-3534460" gives "3534460".
            main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studydeck.example/flashcards/the-planets-3534460")));
            until(() -> "HouseOfCardsActivity".equals(started()));
            assertEquals("3534460", SharedPrefs.getInstance().getString("cram.current.studying.set.id", ""));
            assertEquals("The planets", DatabaseHandler.getInstance().getSetData("3534460").getTitle());
            assertTrue(run.server.requests.contains("GET /v2/sets/3534460"));
        }
    }

    @Test
    public void signedOutHomeRoutes() throws Exception {
        try (AppRun run = AppRun.start()) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.login_find_card_btn).performClick();
            assertEquals("NoAuthSearchSetActivity", started());
            home.findViewById(R.id.login_join_btn).performClick();
            assertEquals("JoinActivity", started());
            home.findViewById(R.id.login_sign_in_btn).performClick();
            // The intent is taken rather than just named, so it can be handed back with each
            // result.
            Intent login = app().getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // a cancelled sign-in stays here
            shadowOf(home).receiveResult(login, Activity.RESULT_CANCELED, null);
            assertNull(app().peekNextStartedActivity());
            assertFalse(home.isFinishing());
            // Only RESULT_OK restarts MainActivity and closes home.
            shadowOf(home).receiveResult(login, Activity.RESULT_OK, new Intent());
            assertEquals("MainActivity", started());
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void sampleSetOpensSignedOut() throws Exception {
        try (AppRun run = AppRun.start()) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            home.findViewById(R.id.what_is_cram_tv).performClick();
            until(() -> app().peekNextStartedActivity() != null);
            Activity set = AppRun.next().setup().get();
            assertTrue(set instanceof NoAuthHouseOfCardsActivity);
            ListView cards = set.findViewById(R.id.fragment_cards_list);
            // The cards load asynchronously, so the test waits until the adapter holds all five.
            until(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 5);
            TextView front = cards.getAdapter().getView(0, null, cards).findViewById(R.id.card_ui_front_tv);
            assertEquals("Mercury", front.getText().toString().trim());
            // stored with status 0, the sample opens again from the database, without a download
            home.findViewById(R.id.what_is_cram_tv).performClick();
            assertEquals("NoAuthHouseOfCardsActivity", started());
            // The count runs on a copy of the requests. One download of the set means the second
            // open read it from the database.
            assertEquals(1, new ArrayList<>(run.server.requests).stream().filter(r -> r.equals("GET /v2/sets/3534460")).count());
        }
    }

    @Test
    public void expiredTokenIsRefreshedOrSignsOut() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            SharedPrefs prefs = SharedPrefs.getInstance();
            String token = prefs.getString("cram.access.token", "");
            // The member-type check is marked as just done, and the access token expires one
            // second in the past.
            prefs.putLong("cram.last.time.check.member.type", System.currentTimeMillis());
            prefs.putLong("cram.access.token.expired.time", System.currentTimeMillis() - 1000);
            // Clearing the requests makes the refresh the first one recorded.
            run.server.requests.clear();
            main(null);
            until(() -> !prefs.getString("cram.access.token", "").equals(token));
            assertEquals("POST /oauth2/token", run.server.requests.get(0));
            assertTrue(prefs.getLong("cram.access.token.expired.time", 0) > System.currentTimeMillis());

            // Once the refresh token has also expired, the start signs out: it goes home, empties
            // the access token and keeps the user id.
            prefs.putLong("cram.refresh.token.expired.time", System.currentTimeMillis() - 1000);
            MainActivity main = main(null);
            assertTrue(main.isFinishing());
            assertEquals("HomeActivity", started());
            assertEquals("", prefs.getString("cram.access.token", ""));
            assertEquals(run.server.user("ann").id, prefs.getUserId());
        }
    }

    @Test
    public void ratingPromptRules() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            SysPrefs sys = SysPrefs.getInstance();
            // Storing the current version skips the splash, so this start schedules the rating
            // prompt instead.
            sys.putInt("cram.app.version.code", App.getInstance().getAppVersionCode());
            MainActivity main = main(null);
            long time = sys.getLong("cram.rate.time", 0);
            // The next prompt is at least three days ahead, less one minute of slack for the
            // test's own run time.
            assertTrue(time > System.currentTimeMillis() + 3 * DAY - 60_000);
            assertNull(main.getSupportFragmentManager().findFragmentByTag("AppRateDialogFragment"));

            // Time 1 is long past and the counter is 7. A start through a set link raises the
            // counter to 8 but shows no dialog.
            sys.putLong("cram.rate.time", 1);
            sys.putInt("cram.rate.counter", 7);
            main = main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studydeck.example/flashcards/the-planets-3534460")));
            assertNull(main.getSupportFragmentManager().findFragmentByTag("AppRateDialogFragment"));
            until(() -> "HouseOfCardsActivity".equals(started()));
            assertEquals(8, sys.getInt("cram.rate.counter", 0));

            // A plain start with the time passed and the counter at 8 shows the dialog.
            main = main(null);
            AlertDialog rate = AppRun.dialog(main, "AppRateDialogFragment");
            assertEquals("If you enjoy Cram, please take a moment to rate it.", AppRun.message(rate));
            // The neutral button sets status 2, resets the counter to 0 and moves the next prompt
            // three days ahead.
            rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            until(() -> !rate.isShowing());
            assertEquals(2, sys.getInt("cram.rate.status", -1));
            assertEquals(0, sys.getInt("cram.rate.counter", -1));
            assertTrue(sys.getLong("cram.rate.time", 0) > System.currentTimeMillis() + 3 * DAY - 60_000);
        }
    }
}
