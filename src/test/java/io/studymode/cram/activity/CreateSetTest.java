/*
 * Robolectric tests of creating a set. Drawer item 0 starts NewSetInfoActivity, whose Done creates
 * a local set and starts NewSetEditActivity. Its card list opens NewMultiCardsEditActivity, a
 * ViewPager of CardEditFragment pages. Done there starts a fresh list screen, whose Save hands the
 * set to AddSetJob. The static helpers drive that chain and read back the local database, the
 * stored current-set id and the stub server's copy; CardEditTest imports them. A set status of 0
 * is awaited as "on the server"; a failed upload leaves 7 with cards at 1, and a refused save
 * leaves 5.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.CardEditFragment;
import io.studymode.cram.job.AddSetJob;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.UrlBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating a set: the drawer's entry, set info with the language picker, the card list and editor, reorder, AddSetJob. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Up.class)
public class CreateSetTest {
    static DatabaseHandler db() {
        // The app's database singleton, looked up on each call rather than kept.
        return DatabaseHandler.getInstance();
    }

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building MainActivity can start other activities; clearing the record means a later
        // next() returns only what the test's own clicks start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return main;
    }

    /** Builds the screen the app started last. */
    static <T extends Activity> T next() {
        // Takes the intent the app started last and creates, starts and resumes its activity.
        return AppRun.<T>next().setup().get();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void type(Activity a, int id, String text) {
        // Searches the whole window, so fields inside fragments are found too.
        type(a.getWindow().getDecorView(), id, text);
    }

    /** Types front, back, hint into the pages of the multi-card editor (null leaves a side alone). */
    static void fill(Activity multi, String[]... cards) {
        ViewPager pager = multi.findViewById(R.id.pager);
        for (int i = 0; i < cards.length; i++) {
            // The last page is the add page; when the card to fill has reached it, add is pressed
            // to put a card page before it. E.g. a new set opens with three card pages and the add
            // page, so filling four cards presses add once, at i = 3.
            if (i == pager.getAdapter().getCount() - 1) {
                pager.setCurrentItem(i, false);
                // An always-true condition is used with until, here and in the other helpers, to
                // let pending work finish before views are looked up.
                until(() -> true);
                multi.findViewById(R.id.add_card_btn).performClick();
            }
            pager.setCurrentItem(i, false);
            until(() -> true);
            View page = null;
            for (Fragment f : ((FragmentActivity) multi).getSupportFragmentManager().getFragments())
                if (f instanceof CardEditFragment && f.getArguments().getInt(CardEditFragment.EDIT_CARD_POS) == i + 1) page = f.getView();
            int[] ids = {R.id.front_et, R.id.back_et, R.id.hint_et};
            // A null entry leaves that field untouched; e.g. {"Pine", null, null} changes only the
            // front.
            for (int s = 0; s < 3; s++) if (cards[i][s] != null) type(page, ids[s], cards[i][s]);
        }
    }

    static AlertDialog dialog() {
        until(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        AlertDialog d = dialog();
        // Null unless the latest dialog is showing, so a dismissed dialog's old message is not
        // reported.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        until(() -> true);
    }

    /** From the signed-in dashboard: the drawer's create entry, the info screen with this title, the new set's card list. */
    static NewSetEditActivity newSet(String title) {
        // A fresh MainActivity is built, and drawer item 0 is the create entry.
        shadowOf((ListView) main().findViewById(R.id.left_drawer)).performItemClick(0);
        NewSetInfoActivity info = next();
        type(info, R.id.set_info_title_et, title);
        info.findViewById(R.id.action_bar_set_edit_info_done_btn).performClick();
        return next();
    }

    /** Opens the multi-card editor on the first card of the list. */
    static <T extends MultiCardsEditActivity> T editCards(Activity list) {
        ListView cards = list.findViewById(R.id.set_edit_cards_list);
        until(() -> true);
        cards.getChildAt(0).findViewById(R.id.set_edit_front_layout).performClick();
        return next();
    }

    /** Makes a set with these cards through the program's create screens and saves it; returns its local id. */
    static String saveNewSet(String title, String[]... cards) {
        NewSetEditActivity edit = newSet(title);
        // The new set's local id is read from the current-set preference, which the info screen's
        // Done has set.
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        NewMultiCardsEditActivity multi = editCards(edit);
        fill(multi, cards);
        multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
        // Done in the multi editor starts a fresh list screen, and that one's Save is pressed.
        NewSetEditActivity list = next();
        list.findViewById(R.id.action_bar_set_edit_save_btn).performClick();
        return setId;
    }

    /** As saveNewSet, then waits until the server has the set. */
    static String createSet(String title, String[]... cards) {
        String setId = saveNewSet(title, cards);
        // Status 0 marks the set as on the server; saveNewSet returns without waiting for
        // AddSetJob.
        until(() -> db().getSetData(setId).getSetStatus() == 0);
        return setId;
    }

    static String[][] cards(String... fronts) {
        String[][] out = new String[fronts.length][];
        // Each card gets the front as given, a back of the front plus " back", and no hint; e.g.
        // "Oak" gives {"Oak", "Oak back", null}.
        for (int i = 0; i < fronts.length; i++) out[i] = new String[]{fronts[i], fronts[i] + " back", null};
        return out;
    }

    static int[] statuses(String setId) {
        // Card statuses in the database's order for the set, compared against arrays such as {0,
        // 0, 0}.
        return db().getAllCardDataBySetId(setId).stream().mapToInt(CardData::getCardStatus).toArray();
    }

    /** The texts shown under the view. */
    static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        // Hidden views and their children add nothing.
        if (!v.isShown()) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shown(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The set as the server serves it, fetched through the app's HTTP layer. */
    static JSONObject onServer(String localSetId) throws Exception {
        // The online id comes from the mapping the app stores for the local set; the request goes
        // through the app's own HTTP code, so it uses the current cram.api.url.
        String id = SharedPrefs.getInstance().getSetOnlineId(localSetId);
        return new JSONArray(HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, UrlBuilder.getViewSetByIdUrl(id)))
                .getJSONObject(0);
    }

    /** One side of every card on the server, tags dropped. */
    static List<String> sides(JSONObject set, String side) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray cards = set.getJSONArray("cards");
        // Tags are stripped with a simple regex, so "<p>Jay</p>" compares as "Jay".
        for (int i = 0; i < cards.length(); i++) out.add(cards.getJSONObject(i).getString(side).replaceAll("<[^>]*>", ""));
        return out;
    }

    @Test
    public void createSetFromTheDrawer() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            shadowOf((ListView) main().findViewById(R.id.left_drawer)).performItemClick(0);
            ActivityController<NewSetInfoActivity> info = AppRun.next();
            info.setup();
            type(info.get(), R.id.set_info_title_et, "Birds");
            type(info.get(), R.id.set_info_subject_et, "Nature");
            info.get().findViewById(R.id.right_btn).performClick();
            info.get().findViewById(R.id.front_lang_btn).performClick();
            LangPickerActivity picker = next();
            // Position 4 of the language list is French, which the set stores as "fr".
            shadowOf((ListView) picker.findViewById(R.id.lang_picker_list_view)).performItemClick(4);
            assertTrue(picker.isFinishing());
            // Pausing and resuming the info screen makes it show the language the picker chose.
            info.pause().resume();
            assertEquals("French", ((TextView) info.get().findViewById(R.id.front_lang_tv)).getText().toString());
            info.get().findViewById(R.id.action_bar_set_edit_info_done_btn).performClick();

            NewMultiCardsEditActivity multi = editCards(next());
            fill(multi, new String[]{"Robin", "Red breast", null}, new String[]{"Crow", "Black", "caw"},
                    new String[]{"Owl", "Night", null});
            multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            NewSetEditActivity list = next();
            until(() -> true);
            // The list shows hints until the hints button hides them.
            assertTrue(shown(list.findViewById(R.id.set_edit_cards_list)).contains("caw"));
            list.findViewById(R.id.set_edit_hints_btn).performClick();
            until(() -> true);
            assertFalse(shown(list.findViewById(R.id.set_edit_cards_list)).contains("caw"));
            list.findViewById(R.id.action_bar_set_edit_save_btn).performClick();

            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            until(() -> db().getSetData(setId).getSetStatus() == 0);
            JSONObject set = onServer(setId);
            assertEquals("Birds", set.getString("title"));
            assertEquals("Nature", set.getString("subject"));
            // With no access chosen, the set is stored on the server as private.
            assertEquals("private", set.getString("access"));
            assertEquals("fr", set.getString("lang_front"));
            assertEquals(List.of("Robin", "Crow", "Owl"), sides(set, "front"));
            assertEquals(List.of("", "caw", ""), sides(set, "hint"));
        }
    }

    /** AddSetJob can't reach the server: it gives up (set 7, cards 1); the dashboard's next refresh runs ScheduleJobTask, which sends the set. */
    @Test
    public void setSavedOfflineIsSentOnTheNextRefresh() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String api = System.getProperty("cram.api.url");
            // The loopback address on port 1 has nothing listening, so the app's requests fail
            // while the property points there.
            System.setProperty("cram.api.url", "http://127.0.0.1:1");
            String setId = saveNewSet("Fish", cards("Trout", "Pike", "Carp"));
            // Statuses are awaited because AddSetJob runs after Save returns.
            until(() -> Arrays.equals(new int[]{1, 1, 1}, statuses(setId)));
            assertEquals(7, db().getSetData(setId).getSetStatus());
            assertEquals(1, db().getSetData(setId).getSetInfoStatus());

            System.setProperty("cram.api.url", api);
            // With the real URL back, a refresh from a new main screen sends the pending set and
            // brings every status to 0.
            shadowOf(main()).clickMenuItem(R.id.refresh);
            until(() -> db().getSetData(setId).getSetStatus() == 0
                    && Arrays.equals(new int[]{0, 0, 0}, statuses(setId)));
            assertEquals(List.of("Trout", "Pike", "Carp"), sides(onServer(setId), "front"));
        }
    }

    /** A run of AddSetJob that fails marks the cards running; the retry still sends them. */
    @Test
    public void retriedAddSetJobSendsTheCards() throws Throwable {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            SetData info = new SetData();
            info.setTitle("Fish");
            String setId = db().createNewOffLineSet(info);
            for (CardData card : db().getAllCardDataBySetId(setId)) {
                card.setFrontStr("Fish " + card.getCardOrder());
                card.setBackStr("Fin");
                card.setCardStatus(3);
                db().updateCardData(card);
            }
            // onRun is called directly, so only these two runs happen; the first must throw while
            // the server is unreachable.
            AddSetJob job = new AddSetJob(setId);
            String api = System.getProperty("cram.api.url");
            System.setProperty("cram.api.url", "http://127.0.0.1:1");
            Throwable failed = null;
            try {
                job.onRun();
            } catch (Throwable t) {
                failed = t;
            }
            assertNotNull(failed);
            System.setProperty("cram.api.url", api);
            job.onRun();
            // The second run, with the URL restored, sends the three cards in card order and
            // leaves each at status 0.
            assertEquals(List.of("Fish 0", "Fish 1", "Fish 2"), sides(onServer(setId), "front"));
            assertArrayEquals(new int[]{0, 0, 0}, statuses(setId));
        }
    }

    /** Set info refuses an empty title; the list refuses to save while a card is empty; leaving without saving drops the draft. */
    @Test
    public void emptyTitleAndEmptyCardsAreRefused() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            shadowOf((ListView) main().findViewById(R.id.left_drawer)).performItemClick(0);
            NewSetInfoActivity info = next();
            info.findViewById(R.id.action_bar_set_edit_info_done_btn).performClick();
            assertEquals(info.getString(R.string.simple_alert_empty_set_title_str), message());
            assertFalse(info.isFinishing());
            // A refused title creates no local set.
            assertTrue(db().getAllSetData().isEmpty());

            type(info, R.id.set_info_title_et, "Trees");
            info.findViewById(R.id.action_bar_set_edit_info_done_btn).performClick();
            NewSetEditActivity edit = next();
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            edit.findViewById(R.id.action_bar_set_edit_save_btn).performClick();
            assertEquals(edit.getString(R.string.common_fill_all_cards_str), message());
            // Save with empty cards is refused, and the set stays at status 5.
            assertEquals(5, db().getSetData(setId).getSetStatus());

            edit.onBackPressed();
            // Back, answered with the negative button, discards the draft: the set and its cards
            // leave the database and nothing was posted.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(edit.isFinishing());
            assertNull(db().getSetData(setId));
            assertEquals(0, statuses(setId).length);
            assertFalse(run.server.requests.contains("POST /v2/sets/"));
        }
    }

    /**
     * The multi-card editor: the add page adds a card; Done refuses an unfilled card and shows it;
     * delete is offered only above three cards; cancel puts back the cards as they were.
     */
    @Test
    public void multiCardEditorAddsDeletesAndCancels() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            NewMultiCardsEditActivity multi = editCards(newSet("Trees"));
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            View delete = multi.findViewById(R.id.action_bar_card_edit_delete_btn);
            ViewPager pager = multi.findViewById(R.id.pager);
            // A new set's three cards hide delete; it shows once fill adds a fourth.
            assertEquals(View.GONE, delete.getVisibility());
            fill(multi, new String[]{"Oak", "Acorn", null}, new String[]{"Ash", "Keys", null}, new String[]{null, null, null},
                    new String[]{"Elm", "Tall", null});
            assertEquals(View.VISIBLE, delete.getVisibility());
            multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            // The third card was left blank, so Done names card 3 in a toast and moves the pager
            // to index 2, its page.
            assertEquals(multi.getString(R.string.card_filled_in, "3"), ShadowToast.getTextOfLatestToast());
            assertEquals(2, pager.getCurrentItem());
            assertFalse(multi.isFinishing());

            // Deleting the current, blank card leaves three, so delete is hidden again.
            delete.performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(View.GONE, delete.getVisibility());
            multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            NewSetEditActivity list = next();
            assertEquals(List.of("Oak", "Ash", "Elm"), fronts(setId));

            NewMultiCardsEditActivity again = editCards(list);
            fill(again, new String[]{"Pine", null, null}, new String[]{null, null, null});
            // Edits reach the database at once, so the front changes before Done or cancel.
            assertEquals(List.of("Pine", "Ash", "Elm"), fronts(setId));
            // Cancel, confirmed, puts back the cards as they were when the editor opened.
            again.findViewById(R.id.action_bar_card_edit_cancel_btn).performClick();
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(again.isFinishing());
            assertEquals(List.of("Oak", "Ash", "Elm"), fronts(setId));
        }
    }

    /** NewCardReorderActivity: a card dragged onto another swaps places; Done keeps the order, which AddSetJob sends. */
    @Test
    public void reorderedCardsAreSentInTheNewOrder() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            NewSetEditActivity edit = newSet("Fruit");
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            NewMultiCardsEditActivity multi = editCards(edit);
            fill(multi, cards("Apple", "Banana", "Cherry"));
            multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            next().findViewById(R.id.set_edit_reorder_btn).performClick();
            NewCardReorderActivity reorder = next();
            // Dragging cell 0 onto cell 2 swaps the first and third cards, so the order becomes
            // Cherry, Banana, Apple.
            drag(reorder.findViewById(R.id.card_reorder_grid_view), 0, 2);
            reorder.findViewById(R.id.action_bar_reorder_done_btn).performClick();
            NewSetEditActivity list = next();
            assertEquals(List.of("Cherry", "Banana", "Apple"), fronts(setId));
            list.findViewById(R.id.action_bar_set_edit_save_btn).performClick();
            until(() -> db().getSetData(setId).getSetStatus() == 0);
            assertEquals(List.of("Cherry", "Banana", "Apple"), sides(onServer(setId), "front"));
        }
    }

    static List<String> fronts(String setId) {
        List<String> out = new ArrayList<>();
        for (CardData c : db().getAllCardDataBySetId(setId)) out.add(String.valueOf(c.getFrontStr()).replaceAll("<[^>]*>", ""));
        return out;
    }

    /** Long-presses a cell of the 2-column, 4-row reorder grid and drags it over another. */
    static void drag(View grid, int from, int to) {
        // Cell centres come from splitting the grid into 2 columns and 4 rows, cell i in column i
        // % 2 and row i / 2; e.g. on a 480 by 800 grid, cell 2's centre is at (120, 300).
        float w = grid.getWidth() / 2f, h = grid.getHeight() / 4f;
        float x = (from % 2 + .5f) * w, y = (from / 2 + .5f) * h, tx = (to % 2 + .5f) * w, ty = (to / 2 + .5f) * h;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper's clock is advanced past the long-press timeout, so the grid has begun
        // its drag before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        // Every event keeps the down time t, which ties them into one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, tx, ty, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tx, ty, 0));
    }
}
