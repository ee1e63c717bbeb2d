/*
 * Drives the set search screens under Robolectric and checks both what the result list shows and
 * which search requests reached AppRun's server. The type helper stands in for typing and waits
 * for the progress spinner to go away. The searches helper counts search requests in the server's
 * request log. Because that log keeps growing over a run, tests compare counts before and after an
 * action rather than absolute numbers. Each test runs inside its own AppRun, which is closed at
 * the end. The signed-in and signed-out flows differ in how the search screen is reached and which
 * set screen it opens.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.until;
import static io.studymode.cram.activity.DashboardTest.clickRow;
import static io.studymode.cram.activity.DashboardTest.createSet;
import static io.studymode.cram.activity.DashboardTest.dashboard;
import static io.studymode.cram.activity.DashboardTest.db;
import static io.studymode.cram.activity.DashboardTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.prefs.SearchPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Searching for sets, signed in and signed out, and opening a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Types into the search field, as the user does, and waits for the list to settle. */
    static void type(Activity search, String text) {
        // The field is looked up by id on every call, so waiting for it first keeps the cast and
        // setText below from acting on a null view while the search widget is not yet built.
        until(() -> search.findViewById(R.id.search_src_text) != null);
        ((EditText) search.findViewById(R.id.search_src_text)).setText(text);
        // Waits for the progress spinner to stop being visible, so callers read the list only
        // after the reply is handled; a search that never shows the spinner lets this return at
        // once.
        until(() -> search.findViewById(R.id.search_set_progress_spinner).getVisibility() != View.VISIBLE);
    }

    static long searches(AppRun app) {
        // Streams a copy of the request log, so the count is taken over a snapshot; only entries
        // equal to exactly this text count, and the total covers the whole run, which is why tests
        // compare it with a saved value.
        return new ArrayList<>(app.server.requests).stream().filter(r -> r.equals("GET /v2/search/sets")).count();
    }

    @Test
    public void signedInSearchOpensAResult() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            MainActivity main = dashboard();
            // Signed in, search is reached through the dashboard's menu item.
            shadowOf(main).clickMenuItem(R.id.search);
            SearchSetActivity search = AppRun.<SearchSetActivity>next().setup().get();
            type(search, "planets");
            ListView results = search.findViewById(R.id.list_search_set);
            assertEquals(List.of("The planets"), shown(results));
            clickRow(results, "The planets");
            // Choosing a result closes the search screen before the set screen is built from the
            // next started activity.
            until(search::isFinishing);
            HouseOfCardsActivity house = AppRun.<HouseOfCardsActivity>next().setup().get();
            until(() -> true);
            // Opening the result fetched the set from the server and stored its five cards
            // locally.
            assertTrue(app.server.requests.contains("GET /v2/sets/" + DashboardTest.SAMPLE));
            assertEquals(5, db().getAllCardDataBySetId(DashboardTest.SAMPLE).size());
            assertTrue(shown(house.findViewById(R.id.fragment_cards_list)).contains("Mercury"));
        }
    }

    @Test
    public void signedOutSearchOpensAResult() throws Exception {
        try (AppRun app = AppRun.start()) {
            // Signed out, the main screen leads on to HomeActivity, whose find-cards button opens
            // the search that needs no account.
            Robolectric.buildActivity(MainActivity.class).setup();
            ActivityController<HomeActivity> start = AppRun.next();
            // Clears the record of started activities once the home screen's controller is taken,
            // so later lookups see only activities started by the clicks that follow.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            start.setup().get().findViewById(R.id.login_find_card_btn).performClick();
            NoAuthSearchSetActivity search = AppRun.<NoAuthSearchSetActivity>next().setup().get();
            type(search, "planets");
            ListView results = search.findViewById(R.id.list_search_set);
            assertEquals(List.of("The planets"), shown(results));
            clickRow(results, "The planets");
            until(search::isFinishing);
            // The chosen set's cards are stored locally even without signing in.
            assertEquals(5, db().getAllCardDataBySetId(DashboardTest.SAMPLE).size());
            HouseOfCardsActivity house = AppRun.<NoAuthHouseOfCardsActivity>next().setup().get();
            until(() -> true);
            // The signed-out set screen hides its quick return bar; tapping a card there opens the
            // signed-out viewer on that card.
            assertEquals(View.GONE, house.findViewById(R.id.quick_return_bar).getVisibility());
            ListView cards = house.findViewById(R.id.fragment_cards_list);
            clickRow(cards, "Venus");
            NoAuthViewCardActivity viewer = AppRun.<NoAuthViewCardActivity>next().setup().get();
            assertEquals(List.of("Venus"), SetViewTest.card(viewer));
        }
    }

    /**
     * On both search screens: a failed search does not block the next; more results load as the
     * list nears its end; an unknown term says so; a reply for an older term gives way to the
     * current one; a term ending in a space is not sent and keeps the results as they are; the term
     * and results come back with the screen; an empty term clears the list.
     */
    @Test
    public void searchRules() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            // Twenty-five sets, Bird 1 to Bird 25, one card each, so a bird search has more
            // results than the first page holds.
            for (int i = 1; i <= 25; i++) createSet("Bird " + i, "robin");
            for (Class<? extends Activity> screen : List.of(SearchSetActivity.class, NoAuthSearchSetActivity.class)) {
                // Clearing the saved search state keeps the second screen from starting with the
                // term and results the first one left behind.
                SearchPrefs.getInstance().clear();
                ActivityController<? extends Activity> run = Robolectric.buildActivity(screen).setup();
                Activity search = run.get();
                ListView results = search.findViewById(R.id.list_search_set);
                View none = search.findViewById(R.id.search_set_no_results_tv);
                // a search the server does not answer does not stop the next one
                String api = System.getProperty("cram.api.url");
                // The API URL property is saved before the server is made unreachable and put back
                // right after the failed search, so the searches that follow reach the server
                // again.
                DashboardTest.unreachable();
                type(search, "zebr");
                System.setProperty("cram.api.url", api);
                // Counting starts after the failed search; each later total is checked relative to
                // sent.
                long sent = searches(app);
                type(search, "zebra");
                assertTrue(none.isShown());
                assertFalse(results.isShown());

                ((EditText) search.findViewById(R.id.search_src_text)).setText("owl");
                // Owl was set just before without waiting, and bird follows at once: both are
                // sent, so the total is three past sent, yet only bird's rows show, with Bird 1
                // and Bird 2 first.
                type(search, "bird");
                assertEquals(sent + 3, searches(app));
                assertFalse(none.isShown());
                assertEquals(List.of("Bird 1", "Bird 2"), shown(results).subList(0, 2));
                // The first page holds twenty rows; selecting row 15 nears the end and loads more,
                // until all 25 show and two more requests have gone out.
                assertEquals(20, results.getCount());
                results.setSelection(15);
                until(() -> results.getCount() == 25 && searches(app) == sent + 5);

                // With a trailing space nothing is sent: scrolling near the top or the end
                // afterwards adds no request, and the list stays at 25 rows.
                type(search, "bird ");
                results.setSelection(5);
                until(() -> true);
                results.setSelection(20);
                until(() -> true);
                assertEquals(sent + 5, searches(app));
                assertEquals(25, results.getCount());

                // Destroying and rebuilding the screen brings back the last term that was sent,
                // bird without the space, together with its 25 rows, and sends no new request.
                run.pause().stop().destroy();
                search = Robolectric.buildActivity(screen).setup().get();
                until(() -> true);
                assertEquals("bird", ((EditText) search.findViewById(R.id.search_src_text)).getText().toString());
                assertEquals(25, ((ListView) search.findViewById(R.id.list_search_set)).getCount());
                assertEquals(sent + 5, searches(app));
                // An empty term empties the list and hides it.
                type(search, "");
                assertEquals(0, ((ListView) search.findViewById(R.id.list_search_set)).getCount());
                assertFalse(search.findViewById(R.id.list_search_set).isShown());
            }
        }
    }
}
