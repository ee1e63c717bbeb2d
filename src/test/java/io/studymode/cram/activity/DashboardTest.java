/*
 * Robolectric tests that drive MainActivity's dashboard against the AppRun test server. Each test
 * signs in first, then usually makes data on the server through HttpConnection as if from another
 * device, opens the dashboard, and taps its refresh menu item. It then checks three things: the
 * texts the expandable list shows, what DatabaseHandler and the prefs hold, and which requests the
 * server logged. The row helpers lay the list out at a fixed size before searching children by
 * visible text. Swipes are built from synthetic touch events. Tests that change "cram.api.url" to
 * a port with nothing answering simulate a missing server, and point it back at app.server.url()
 * before the app must reach it again.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.prefs.SetPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.Parser;
import io.studymode.cram.util.UrlBuilder;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard: refresh, the policy sheet, the member type, deleting a set and the offline sync. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Id of a set the test server already holds; viewing it and marking it favourite is what puts
     * it under Recently Studied and My Favorite Sets in the refresh test, whose rows then show
     * "The planets".
     */
    static final String SAMPLE = "3534460";

    /**
     * Shortcut to the app's single database handler, read after background work has had time to
     * write it.
     */
    static DatabaseHandler db() {
        return DatabaseHandler.getInstance();
    }

    /** Makes a set on the server as the signed-in user (elsewhere); "owl:night" gives a hint. Returns its id. */
    static String createSet(String title, String... fronts) {
        // Flat key/value list sent as request varargs; each front adds one front/back/hint triple,
        // so "owl:night" gives front "owl", back "owl back", hint "night", and "robin" gives hint
        // "".
        List<String> kv = new ArrayList<>(List.of("title", title, "access", "public", "html", "1"));
        for (String f : fronts) {
            String[] fh = f.split(":");
            kv.addAll(List.of("front[]", fh[0], "back[]", fh[0] + " back", "hint[]", fh.length > 1 ? fh[1] : ""));
        }
        String r = HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, UrlBuilder.getAddSetUrl(), kv.toArray(new String[0]));
        // Keeps only the digits of "set_id" from the response; if the pattern does not match,
        // replaceAll leaves the whole response as the returned id.
        return r.replaceAll(".*\"set_id\":\"(\\d+)\".*", "$1");
    }

    /** The launcher, signed in: the dashboard (the splash it starts on a first run is left aside). */
    static MainActivity dashboard() {
        // setup() runs the create, start and resume steps; clearing the queued intents afterwards
        // means a later peek at started activities only sees ones the test itself caused.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** Points the app at a closed port: its requests fail as with no server (AppRun.close resets it). */
    static void unreachable() throws Exception {
        // Port 0 lets the OS pick a free port; the socket closes when the try block ends, so
        // nothing listens there and connections are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("cram.api.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    static ExpandableListView list(MainActivity main) {
        return main.findViewById(R.id.dashboard_expandable_list_view);
    }

    static void refresh(AppRun app, MainActivity main) {
        // Only requests logged after this count are searched, so a GET /v2/sets from an earlier
        // refresh cannot satisfy the wait; the list is copied before streaming because requests
        // may still be arriving.
        int before = app.server.requests.size();
        shadowOf(main).clickMenuItem(R.id.refresh);
        until(() -> new ArrayList<>(app.server.requests).stream().skip(before).anyMatch("GET /v2/sets"::equals));
    }

    /** The texts shown under the view. */
    static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        // Hidden views add nothing, nor do any of their children, so collapsed or gone parts of
        // the list drop out; texts come in depth-first child order.
        if (!v.isShown()) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The list's row showing the text (the list laid out first, as a frame would). */
    static View row(AbsListView list, String text) {
        until(() -> true);
        // Only the children this 480x800 layout creates are searched, so a row below that height
        // is not found and the error lists what is shown instead.
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) if (shown(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        throw new AssertionError(text + " not in " + shown(list));
    }

    static void clickRow(AbsListView list, String text) {
        View row = row(list, text);
        // The position comes from the list itself; on an ExpandableListView a click on a group row
        // toggles that group, which is how the tests open "My Flashcards" and the other groups.
        list.performItemClick(row, list.getPositionForView(row), 0);
        until(() -> true);
    }

    /** Drags the row sideways across most of the screen and lets go. */
    static void swipe(AbsListView list, View row) {
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The drag starts 60px inside the row's left edge at its vertical middle. It moves right
        // 13% of the list width per step over five steps, then lifts at 65%. On a 480px list that
        // is 62.4px steps, with the lift 312px to the right, all within 300ms.
        float x = at[0] + 60, y = at[1] + row.getHeight() / 2f;
        // Events go to the root view so that any parent which intercepts horizontal drags receives
        // them as a real gesture would.
        View root = list.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int s = 1; s <= 5; s++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * s, MotionEvent.ACTION_MOVE, x + list.getWidth() * 0.13f * s, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + list.getWidth() * 0.65f, y, 0));
        // A second of main-looper time lets the swipe animation finish before rows are read again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps Delete on the swiped row and answers the dialog: OK (negative slot) or Cancel. */
    static void confirm(ExpandableListView list, int button) {
        // The Delete button is looked up on whichever row now shows "Delete", which is the row the
        // swipe revealed.
        row(list, "Delete").findViewById(R.id.dashboard_delete_set_btn).performClick();
        AppRun.dialog((MainActivity) list.getContext(), "DeleteSetDialogFragment").getButton(button).performClick();
        until(() -> true);
    }

    /** Swipes the set's row, taps Delete and confirms. */
    static void delete(ExpandableListView list, String title) {
        swipe(list, row(list, title));
        confirm(list, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void refreshLoadsTheProfileAndItsSets() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            // elsewhere, ann makes a set, studies the sample set and marks it favourite
            String birds = createSet("Birds", "robin", "crow");
            // This GET, made while signed in, counts as studying the sample set, as the Recently
            // Studied count of 1 after refresh shows.
            HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, UrlBuilder.getViewSetByIdUrl(SAMPLE));
            HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST,
                    UrlBuilder.getModifyFavoriteSetUrl(SharedPrefs.getInstance().getUserId(), SAMPLE));
            MainActivity main = dashboard();
            ExpandableListView list = list(main);
            // Before a refresh every group counts 0: opening the dashboard does not load these
            // sets.
            assertEquals(List.of("Create Flashcards", "My Flashcards", "0", "Recently Studied", "0",
                    "My Favorite Sets", "0", "Account Settings"), shown(list));

            refresh(app, main);
            // The refresh is done for Birds once its card texts are stored in the set's temp data.
            until(() -> SetPrefs.getInstance().getSetTempData(birds).contains("robin"));
            assertTrue(app.server.requests.contains("GET /v2/users/" + SharedPrefs.getInstance().getUserId()));
            // Expanding the group inserts the Birds row right after its count, as the list below
            // shows.
            clickRow(list, "My Flashcards");
            assertEquals(List.of("Create Flashcards", "My Flashcards", "1", "Birds", "Recently Studied", "1",
                    "My Favorite Sets", "1", "Account Settings"), shown(list));
            clickRow(list, "Recently Studied");
            assertTrue(shown(list).contains("The planets"));
            // The favourite is stored locally as well as shown.
            assertEquals(SAMPLE, db().getAllFavSetData().get(0).getSetId());
        }
    }

    /** The sheet shows while no agreement is stored; Accept records it, and the sheet then closes. */
    @Test
    public void policySheetAcceptRecordsTheAgreement() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            dashboard();
            // With no agreement stored, the first dialog shown on opening the dashboard is the
            // policy sheet.
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            assertTrue(((TextView) sheet.findViewById(R.id.policy_description)).getText().length() > 0);
            sheet.findViewById(R.id.accept_button).performClick();
            // Accept writes the agreement date to the prefs; the server's copy of the user gets
            // one too.
            until(() -> !SharedPrefs.getInstance().getString("cram.user.meta.agreementDate", "").isEmpty());
            assertFalse(app.server.user("ann").agreementDate.isEmpty());
            // The sheet stays open right after the date is saved and closes only after two seconds
            // of main-looper time pass.
            assertTrue(sheet.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(sheet.isShowing());
            // Opening a second dashboard shows no new dialog, because the agreement is now stored.
            int shown = ShadowDialog.getShownDialogs().size();
            dashboard();
            assertEquals(shown, ShadowDialog.getShownDialogs().size());
        }
    }

    @Test
    public void memberTypeIsFetchedOnStart() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            dashboard();
            // The stored login is the sign that the start-up profile fetch has finished; the
            // member type it brings for ann is 1.
            until(() -> "ann".equals(SharedPrefs.getInstance().getString("cram.user.login", "")));
            assertEquals(1, SharedPrefs.getInstance().getInt("cram.user.type", 0));
        }
    }

    @Test
    public void deletingASetReachesTheServer() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow");
            MainActivity main = dashboard();
            // The refresh is what puts the server's set into the local database, where delete can
            // find it.
            refresh(app, main);
            ExpandableListView list = list(main);
            clickRow(list, "My Flashcards");
            delete(list, "Birds");
            until(() -> db().getSetData(birds) == null);
            assertTrue(app.server.requests.contains("DELETE /v2/sets/" + birds));
            // The row is gone only after the local set is removed and the DELETE is logged.
            assertFalse(shown(list).contains("Birds"));
        }
    }

    @Test
    public void deleteMadeOfflineReachesTheServerOnceItAnswers() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow");
            MainActivity main = dashboard();
            refresh(app, main);
            ExpandableListView list = list(main);
            clickRow(list, "My Flashcards");
            // The server is cut off only after the refresh, so Birds is already stored locally
            // when the delete runs.
            unreachable();
            delete(list, "Birds");
            // DeleteSetJob gives up after its retries and leaves the set to be deleted later
            until(() -> db().getSetData(birds).getSetStatus() == 2);
            // No DELETE was logged while the server could not be reached.
            assertFalse(app.server.requests.contains("DELETE /v2/sets/" + birds));

            // With the address restored, a plain refresh makes the app send the pending delete and
            // then drop the local set.
            System.setProperty("cram.api.url", app.server.url());
            shadowOf(main).clickMenuItem(R.id.refresh);
            until(() -> db().getSetData(birds) == null);
            assertTrue(app.server.requests.contains("DELETE /v2/sets/" + birds));
        }
    }

    /** The front texts of the set's cards on the server. */
    static List<String> fronts(String setId) throws Exception {
        // The set endpoint answers with an array whose first element holds the set; fronts are
        // read in the server's card order.
        JSONArray cards = new JSONArray(HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, UrlBuilder.getViewSetByIdUrl(setId)))
                .getJSONObject(0).getJSONArray("cards");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) out.add(cards.getJSONObject(i).getString("front"));
        return out;
    }

    /**
     * A refresh re-queues set info and cards that failed to sync, keeping the unsent info edit; the
     * set stays loaded while its info is sent; a card of a set the server has not accepted yet waits.
     */
    @Test
    public void refreshRequeuesWhatFailedToSync() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow", "owl");
            // The set is stored locally as a fetch would store it, so local edits below start from
            // the server's state.
            Parser.getInstance().loadSetResponseToDb(
                    HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, UrlBuilder.getViewSetByIdUrl(birds)));
            SetData set = db().getSetData(birds);
            // An info edit that is marked unsent: the refresh must send it, and the set must stay
            // loaded meanwhile.
            set.setTitle("Garden birds");
            set.setSetInfoStatus(DbHelper.STATUS_SET_INFO_NOT_SYNCED);
            db().updateSetData(set);
            List<CardData> cards = db().getAllCardDataBySetId(birds);
            // The first card is edited and marked for sending; the second is marked for deletion.
            cards.get(0).setFrontStr("robin!");
            cards.get(0).setCardStatus(DbHelper.STATUS_EDIT);
            db().updateCardData(cards.get(0));
            db().setCardStatus(cards.get(1).getCardKeyId(), DbHelper.STATUS_DELETE);
            // A set that exists only on the device, queued as new, with a card marked to add; the
            // server has not accepted that set, so the card must wait.
            String queued = db().createNewOffLineSet(new SetData());
            db().updateSetStatus(queued, DbHelper.STATUS_SET_NEW_IN_QUEUE);
            String waiting = db().getAllCardDataBySetId(queued).get(0).getCardKeyId();
            db().setCardStatus(waiting, DbHelper.STATUS_ADD);

            MainActivity main = dashboard();
            shadowOf(main).clickMenuItem(R.id.refresh);
            // Info status 0 together with isSetSynced means the info edit and both card changes
            // went through.
            until(() -> db().getSetData(birds).getSetInfoStatus() == 0 && db().isSetSynced(birds));
            clickRow(list(main), "My Flashcards");
            assertTrue(shown(list(main)).contains("Garden birds"));
            assertEquals("Garden birds", new JSONArray(HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET,
                    UrlBuilder.getViewSetByIdUrl(birds))).getJSONObject(0).getString("title"));
            // Crow is gone and Robin carries the edit, in server order.
            assertEquals(List.of("robin!", "owl"), fronts(birds));
            assertEquals(DbHelper.STATUS_SET_LOADED, db().getSetData(birds).getSetStatus());
            // The card marked for deletion is also removed locally, leaving two.
            assertEquals(2, db().getAllCardDataBySetId(birds).size());
            assertEquals(DbHelper.STATUS_ADD, db().getCardData(waiting).getCardStatus());
        }
    }

    /**
     * Cancel keeps a set; a draft is deleted on the device alone; a deleted set leaves the
     * favourites too; only my sets can be swiped.
     */
    @Test
    public void dashboardDeleteRules() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow");
            // Birds is marked favourite so that its deletion must clear it from My Favorite Sets
            // too.
            HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST,
                    UrlBuilder.getModifyFavoriteSetUrl(SharedPrefs.getInstance().getUserId(), birds));
            SetData info = new SetData();
            info.setTitle("Fish");
            // The draft Fish is made only in the local database, so the server never learns of it.
            String draft = db().createNewOffLineSet(info);
            MainActivity main = dashboard();
            refresh(app, main);
            ExpandableListView list = list(main);
            clickRow(list, "My Favorite Sets");
            swipe(list, row(list, "Birds"));
            // In the favourites group the swipe reveals no Delete, because only rows under My
            // Flashcards can be swiped.
            assertFalse(shown(list).contains("Delete"));
            clickRow(list, "My Flashcards");
            // A set that exists only on the device is labelled "Draft".
            assertEquals(List.of("Fish", "Draft"), shown(row(list, "Fish")));

            swipe(list, row(list, "Birds"));
            // The positive slot is Cancel: Birds stays and is not left marked as being deleted.
            confirm(list, DialogInterface.BUTTON_POSITIVE);
            until(() -> shown(list).contains("Birds"));
            assertTrue(db().getAllSetDataWithStatus(DbHelper.STATUS_SET_DELETING).isEmpty());

            delete(list, "Fish");
            until(() -> db().getSetData(draft) == null);
            // Deleting the draft also removes its cards locally.
            assertTrue(db().getAllCardDataBySetId(draft).isEmpty());
            delete(list, "Birds");
            until(() -> db().getSetData(birds) == null);
            assertEquals(List.of("Create Flashcards", "My Flashcards", "0", "Recently Studied", "0",
                    "My Favorite Sets", "0", "Account Settings"), shown(list));
            // Only Birds sent a DELETE; the draft's deletion stayed on the device.
            assertEquals(1, new ArrayList<>(app.server.requests).stream().filter(r -> r.startsWith("DELETE")).count());
        }
    }

    /** A refresh the server does not answer leaves the dashboard as it was, and can be tried again. */
    @Test
    public void failedRefreshCanBeRetried() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            createSet("Birds", "robin");
            MainActivity main = dashboard();
            Toolbar bar = main.findViewById(R.id.main_toolbar);
            // This socket stays open and listening, so the app connects but gets no answer until
            // the connection is closed.
            try (ServerSocket silent = new ServerSocket(0)) {
                System.setProperty("cram.api.url", "http://127.0.0.1:" + silent.getLocalPort());
                shadowOf(main).clickMenuItem(R.id.refresh);
                // accept() blocks until the refresh connects; closing at once without a reply
                // makes the request fail.
                silent.accept().close();
                // A non-null action view on the refresh item shows a refresh in progress.
                until(() -> bar.getMenu().findItem(R.id.refresh).getActionView() != null);
            }
            // Once the socket is gone the refresh ends, its action view is cleared, and no set was
            // stored.
            until(() -> bar.getMenu().findItem(R.id.refresh).getActionView() == null);
            assertTrue(db().getAllSetData().isEmpty());

            System.setProperty("cram.api.url", app.server.url());
            refresh(app, main);
            assertEquals("Birds", db().getAllMineSetData().get(0).getTitle());
        }
    }
}
