/*
 * Robolectric tests that open one of the user's sets from the dashboard and take it into
 * SetEditActivity. There each test changes the set's info, cards or card order and then saves or
 * cancels. Afterwards the tests check the test server's copy through onServer and sides, and check
 * the local database through the db helper. Helpers statically imported from CreateSetTest are
 * reused. Those used here are shown, main, next, type, fill, editCards, drag, press, createSet,
 * cards and fronts. Each test first signs in, and either makes a set on the server or makes one on
 * the device. openSet then refreshes the dashboard and opens the set, and editSet goes from its
 * Cards tab into the editor. Saving only finishes the editor: the tests then wait on requests
 * logged by the server or on sync flags before they check results.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.until;
import static io.studymode.cram.activity.CreateSetTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.util.UrlBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Editing a set: its info and its cards on a temp copy, saved through UpdateSetJob, AddEditJob, MultiDeleteJob and ReorderJob. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.Up.class)
public class EditSetTest {

    /** Makes a set on the server as the signed-in user (from another device); returns its id. */
    static String serverSet(String title, String... fronts) {
        // Each front adds a card whose back is the front plus " back" and whose hint is empty.
        List<String> kv = new ArrayList<>(List.of("title", title, "access", "public", "html", "1"));
        for (String f : fronts) kv.addAll(List.of("front[]", f, "back[]", f + " back", "hint[]", ""));
        String r = HttpConnection.handleHttpRequest(HttpConnection.HTTP_POST, UrlBuilder.getAddSetUrl(), kv.toArray(new String[0]));
        // Digits of "set_id" from the response; without a match the whole response comes back.
        return r.replaceAll(".*\"set_id\":\"(\\d+)\".*", "$1");
    }

    static void clickRow(AbsListView list, String text) {
        // The layout runs inside the wait, so the list is laid out at 480x800 before it is
        // searched, and only rows within that height can match.
        until(() -> { list.layout(0, 0, 480, 800); return true; });
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shown(row).contains(text)) {
                // The first child showing the text is clicked; on the dashboard's
                // ExpandableListView a click on a group row toggles that group.
                list.performItemClick(row, list.getPositionForView(row), 0);
                until(() -> true);
                return;
            }
        }
        throw new AssertionError(text + " not in " + shown(list));
    }

    /** The dashboard refreshed, then this set of mine opened: its Cards tab. */
    static HouseOfCardsActivity openSet(AppRun run, String title) {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.refresh);
        // Any GET /v2/sets logged since the run started satisfies this wait, not just one from
        // this refresh.
        until(() -> run.server.requests.contains("GET /v2/sets"));
        ExpandableListView list = main.findViewById(R.id.dashboard_expandable_list_view);
        clickRow(list, "My Flashcards");
        // Clicking the set's row starts HouseOfCardsActivity, which next() brings up once its
        // intent is queued.
        clickRow(list, title);
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next();
    }

    /** From the set's Cards tab: the edit button, PrepEditDataFragTask's temp copy, SetEditActivity. */
    static SetEditActivity editSet(HouseOfCardsActivity house) {
        house.findViewById(R.id.fragment_card_edit_btn).performClick();
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next();
    }

    static ListView cardList(Activity edit) {
        ListView list = edit.findViewById(R.id.set_edit_cards_list);
        // A 2000px height leaves room for every card row in these small sets.
        until(() -> { list.layout(0, 0, 480, 2000); return true; });
        return list;
    }

    /** Swipes the row that shows this text to the left, starting beside its sides. */
    static void swipe(ListView list, String text) {
        View row = null;
        // The loop does not stop at a match, so the last row showing the text is used; with no
        // match, row stays null and the next line throws.
        for (int i = 0; i < list.getChildCount(); i++) if (shown(list.getChildAt(i)).contains(text)) row = list.getChildAt(i);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The drag starts 10px inside the row's right edge and moves left 15% of the list width
        // per step over five steps, then lifts at 75%. On a 480px list that is 72px steps, with
        // the lift 360px to the left.
        float x = at[0] + row.getWidth() - 10, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int s = 1; s <= 5; s++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * s, MotionEvent.ACTION_MOVE, x - list.getWidth() * 0.15f * s, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x - list.getWidth() * 0.75f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is laid out again so the rows read next reflect the swipe.
        cardList((Activity) list.getContext());
    }

    static String cardOf(JSONObject set, String front) throws Exception {
        // The index of the front in server order selects the card; an absent front gives index -1,
        // and getJSONObject then throws.
        return set.getJSONArray("cards").getJSONObject(sides(set, "front").indexOf(front)).getString("card_id");
    }

    static void save(SetEditActivity edit) {
        edit.findViewById(R.id.action_bar_set_edit_save_btn).performClick();
        // The click must finish the editor at once; the server work happens afterwards, which is
        // why callers wait on requests or sync flags.
        assertTrue(edit.isFinishing());
    }

    /** Waits until the app has sent this request. */
    static void sent(AppRun run, String request) {
        until(() -> run.server.requests.contains(request));
    }

    @Test
    public void editSetInfo() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl");
            SetEditActivity edit = editSet(openSet(run, "Birds"));
            edit.findViewById(R.id.set_edit_info_btn).performClick();
            // The info screen is set up by hand so its pause and resume can be driven after the
            // language picker.
            ActivityController<SetEditInfoActivity> info = AppRun.next();
            info.setup();
            assertEquals("Birds", ((TextView) info.get().findViewById(R.id.set_info_title_et)).getText().toString());
            type(info.get(), R.id.set_info_title_et, "Garden birds");
            type(info.get(), R.id.set_info_description_et, "Seen at the feeder");
            // After this button the server's access for the set is expected to be "private".
            info.get().findViewById(R.id.right_btn).performClick();
            info.get().findViewById(R.id.back_lang_btn).performClick();
            LangPickerActivity picker = next();
            // Entry 5 of the picker is what the server later reports as lang_back "de".
            shadowOf((ListView) picker.findViewById(R.id.lang_picker_list_view)).performItemClick(5);
            // Pausing and resuming runs the info screen's resume path, as when returning to it
            // from the picker, before Done is pressed.
            info.pause().resume();
            info.get().findViewById(R.id.action_bar_set_edit_info_done_btn).performClick();
            assertTrue(info.get().isFinishing());
            save(edit);
            // Info status 0 means the saved info has been sent.
            until(() -> db().getSetData(id).getSetInfoStatus() == 0);

            JSONObject set = onServer(id);
            assertEquals("Garden birds", set.getString("title"));
            assertEquals("Seen at the feeder", set.getString("description"));
            assertEquals("private", set.getString("access"));
            assertEquals("de", set.getString("lang_back"));
            assertEquals(List.of("Robin", "Crow", "Owl"), sides(set, "front"));
        }
    }

    @Test
    public void editSetCards() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl", "Wren");
            // Owl's server card id is read before editing, because the DELETE request path uses
            // it.
            String owl = cardOf(onServer(id), "Owl");
            SetEditActivity edit = editSet(openSet(run, "Birds"));
            MultiCardsEditActivity multi = editCards(edit);
            // As the results show, the first array renames Robin, nulls leave fields alone, and
            // the last array adds Jay with back "Blue" and hint "loud".
            fill(multi, new String[]{"Robin redbreast", null, null}, new String[]{null, null, null},
                    new String[]{null, null, null}, new String[]{null, null, null}, new String[]{"Jay", "Blue", "loud"});
            multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            edit = next();
            swipe(cardList(edit), "Owl");
            // A removed card stays in the list as a "Card removed" row until the save.
            assertTrue(shown(cardList(edit)).contains("Card removed"));
            save(edit);
            // Removal is sent per card, under the set's multi_cards path.
            sent(run, "DELETE /v2/sets/" + id + "/multi_cards/" + owl);
            until(() -> db().isSetSynced(id));

            JSONObject set = onServer(id);
            assertEquals(List.of("Robin redbreast", "Crow", "Wren", "Jay"), sides(set, "front"));
            assertEquals("loud", sides(set, "hint").get(3));
        }
    }

    @Test
    public void reorderCards() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl");
            SetEditActivity edit = editSet(openSet(run, "Birds"));
            edit.findViewById(R.id.set_edit_reorder_btn).performClick();
            CardReorderActivity reorder = next();
            // Moving the first card into the third place gives Owl, Crow, Robin on the server.
            drag(reorder.findViewById(R.id.card_reorder_grid_view), 0, 2);
            reorder.findViewById(R.id.action_bar_reorder_done_btn).performClick();
            save(next());
            sent(run, "PUT /v2/sets/" + id);
            // Order status 0 in DbXml means the new order was sent.
            until(() -> DbXml.getInstance().getSetCardOrderStatus(id) == 0);
            assertEquals(List.of("Owl", "Crow", "Robin"), sides(onServer(id), "front"));
        }
    }

    /** MultiDeleteJob on a set made on this device: the cards removed in the editor leave the server's set. */
    @Test
    public void removedCardsLeaveASetMadeOnTheDevice() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String setId = createSet("Fish", cards("Trout", "Pike", "Carp", "Eel"));
            SetEditActivity edit = editSet(openSet(run, "Fish"));
            // Index 1 is Pike in local card order, taken before the swipe.
            String pike = db().getAllCardDataBySetId(setId).get(1).getCardKeyId();
            swipe(cardList(edit), "Pike");
            save(edit);
            // The wait ends on either the card being gone or its status being 5, but only removal
            // passes the assertion that follows.
            until(() -> {
                CardData card = db().getCardData(pike);
                return card == null || card.getCardStatus() == 5;
            });
            assertNull(db().getCardData(pike));
            assertEquals(List.of("Trout", "Carp", "Eel"), sides(onServer(setId), "front"));
        }
    }

    /** Cancel (no save) drops the temp copy: the set, its cards and the server stay as they were. */
    @Test
    public void cancelKeepsTheSetAsItWas() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String id = serverSet("Birds", "Robin", "Crow", "Owl", "Wren");
            SetEditActivity edit = editSet(openSet(run, "Birds"));
            MultiCardsEditActivity multi = editCards(edit);
            fill(multi, new String[]{"Jay", null, null}, new String[]{null, null, null});
            multi.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            edit = next();
            swipe(cardList(edit), "Owl");
            // Requests are counted before Cancel so any request the cancel sends would show up.
            int sent = run.server.requests.size();
            edit.findViewById(R.id.action_bar_set_edit_cancel_btn).performClick();
            // The negative slot of the confirm dialog discards the changes.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(edit.isFinishing());
            assertEquals(List.of("Robin", "Crow", "Owl", "Wren"), fronts(id));
            // The temp copy under getTempSetId holds no cards after the cancel.
            assertEquals(0, db().getNumOfCardsBySetId(DbHelper.getTempSetId(id)));
            // Real time passes so that any background job started by the cancel has time to reach
            // the server before the count is compared.
            Thread.sleep(300);
            assertEquals(sent, run.server.requests.size());
            assertEquals(List.of("Robin", "Crow", "Owl", "Wren"), sides(onServer(id), "front"));
        }
    }

    /**
     * A swipe removes a card only while more than three are left; undo brings it back. On a set made
     * on this device too, whose id keeps the offline form.
     */
    @Test
    public void swipeRemovesDownToThreeCardsAndUndoRestores() throws Exception {
        try (AppRun run = AppRun.start()) {
            run.signIn("ann");
            String setId = createSet("Fish", cards("Trout", "Pike", "Carp", "Eel"));
            SetEditActivity edit = editSet(openSet(run, "Fish"));
            ListView list = cardList(edit);
            swipe(list, "Pike");
            // The Pike swipe leaves three cards, so this swipe is refused and Carp stays.
            swipe(list, "Carp");
            assertEquals(List.of("Trout", "Card removed", "Carp", "Eel"), firstLines(cardList(edit)));
            // Undo on the removed row brings Pike back, so a fourth card exists again and Carp can
            // then be removed.
            cardList(edit).getChildAt(1).findViewById(R.id.undo_btn).performClick();
            swipe(cardList(edit), "Carp");
            assertEquals(List.of("Trout", "Pike", "Card removed", "Eel"), firstLines(cardList(edit)));
            save(edit);
            // Both conditions are needed: synced, and the server down to three fronts.
            until(() -> db().isSetSynced(setId) && fronts(setId).size() == 3);
            assertEquals(List.of("Trout", "Pike", "Eel"), sides(onServer(setId), "front"));
        }
    }

    static List<String> firstLines(ListView list) {
        List<String> out = new ArrayList<>();
        // Each row contributes its first visible text; a row with no visible text makes get(0)
        // throw.
        for (int i = 0; i < list.getChildCount(); i++) out.add(shown(list.getChildAt(i)).get(0));
        return out;
    }
}
