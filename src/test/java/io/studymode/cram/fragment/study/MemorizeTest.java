/*
 * Drives the memorize tab (tab 1) of the sample set. Each round repeats only the cards missed in
 * the round before. The results screen shows counts, a percent, a pie chart and a list of rounds
 * that can be replayed. Other tests cover back-first display, the alphabetize and shuffle
 * switches, and progress and order kept across reopening and rotation until start over. Typed
 * answers are checked against the back of the card. The last test calls StrUtils.areStringsEqual
 * directly to show what each of its four flags lets through.
 */
package io.studymode.cram.fragment.study;

import static io.studymode.cram.fragment.study.Study.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.activity.HouseOfCardsActivity;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.RoundResultView;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Memorize mode on the sample set (Mercury, Venus, Earth, Mars, Jupiter), opened from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Study.RealViewFlipper.class)
public class MemorizeTest {

    @Test
    public void roundsRepeatTheMissedCardsAndResultsListThem() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            HouseOfCardsActivity h = open("3534460", 1).get();
            int requests = app.server.requests.size();
            assertNotNull(dialog(h, "SimpleDialogAutoSize"));
            // Opening the tab is enough to mark the set as studied.
            assertTrue(DatabaseHandler.getInstance().getSetData("3534460").getStudiedStatus() > 0);
            assertEquals("Mercury", card(h));
            // Shows the card's position within the current round, out of the cards in that round.
            assertEquals("1 of 5", text(h, R.id.view_progress_right_wrong_tv));
            // Right, wrong, right, wrong, right gives 3 right and 2 wrong. The percent is 3 / 5 ×
            // 100 = 60.
            mark(h, true, false, true, false, true);

            assertEquals("End of round 1", text(h, R.id.textview_right_wrong_round_num));
            assertEquals("3", text(h, R.id.layout_right_result_tv));
            assertEquals("2", text(h, R.id.layout_wrong_result_tv));
            assertEquals("60", text(h, R.id.textview_right_percent));
            // The pie chart is an achartengine GraphicalView added as the first child of this
            // layout.
            assertTrue(((ViewGroup) h.findViewById(R.id.pie_chart_right_wrong)).getChildAt(0) instanceof GraphicalView);
            tap(h, R.id.button_next_round);

            // Round 2 holds only the two missed cards, Venus and Mars, so it starts at "1 of 2".
            assertEquals("Venus", card(h));
            assertEquals("1 of 2", text(h, R.id.view_progress_right_wrong_tv));
            mark(h, true, true);

            ListView rounds = h.findViewById(R.id.listview_studymode_results);
            // The results list has one row per round. Row 1 is round 2.
            assertEquals(2, rounds.getAdapter().getCount());
            RoundResultView second = (RoundResultView) ((ViewGroup) rounds.getAdapter().getView(1, null, rounds))
                    .findViewById(R.id.listview_round_results_view);
            assertEquals("Round 2", ((TextView) second.findViewById(R.id.view_round_number_tv)).getText().toString());
            // Clicking a round's row replays that round from its first card, Venus.
            rounds.performItemClick(null, 1, 1);
            AppRun.until(() -> true);
            assertEquals("Venus", card(h));
            assertEquals("1 of 2", text(h, R.id.view_progress_right_wrong_tv));
            // studying sends nothing (the member-type check of the start may still come in)
            assertTrue(new ArrayList<>(app.server.requests).stream().skip(requests)
                    .allMatch(r -> r.startsWith("GET /v2/users/")));
        }
    }

    @Test
    public void backFirstOrderAndProgressSurviveLeavingUntilStartOver() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            ActivityController<HouseOfCardsActivity> house = open("3534460", 1);
            HouseOfCardsActivity h = house.get();
            toggle(h, R.id.memorize_display_type_toggle_btn, true);
            assertEquals("The planet closest to the sun", card(h));
            // Wrong on Mercury and right on Venus bring up the third card, Earth, shown by its
            // back.
            mark(h, false, true);
            assertEquals("The planet we live on", card(h));
            toggle(h, R.id.memorize_study_mode_toggle_btn, true); // alphabetize the cards still to come, by their backs
            // The cards still to come (Earth, Mars, Jupiter) sort by their backs as "The largest
            // planet" < "The planet we live on" < "The red planet", so Jupiter comes next.
            assertEquals("The largest planet", card(h));
            house.pause().stop().destroy();

            h = open("3534460", 1).get();
            assertNull(dialog(h, "SimpleDialogAutoSize")); // shown once only
            // After reopening, the round goes on at card 3 of 5 in the same alphabetized order.
            assertEquals("3 of 5", text(h, R.id.view_progress_right_wrong_tv));
            assertEquals("The largest planet", card(h));
            mark(h, true);
            assertEquals("The planet we live on", card(h));
            // With shuffle on, the two cards left may come in either order, so they are gathered
            // and sorted before the compare.
            tap(h, R.id.view_control_panel_shuffle_btn);
            List<String> rest = new ArrayList<>(Arrays.asList(card(h)));
            mark(h, true);
            rest.add(card(h));
            Collections.sort(rest);
            assertEquals(Arrays.asList("The planet we live on", "The red planet"), rest);
            mark(h, true);
            // Right marks for Venus, Jupiter, Earth and Mars make 4. Only Mercury was missed, so
            // round 2 holds just its back.
            assertEquals("4", text(h, R.id.layout_right_result_tv));

            tap(h, R.id.button_next_round);
            assertEquals("The planet closest to the sun", card(h));
            tap(h, R.id.view_control_panel_shuffle_btn); // shuffle off: back to A to Z
            // Start over begins a new round of all five. Alphabetize is still on, and "The hottest
            // planet" (Venus) sorts first among the five backs.
            startOver(h);
            assertEquals("1 of 5", text(h, R.id.view_progress_right_wrong_tv));
            assertEquals("The hottest planet", card(h));
        }
    }

    @Test
    public void typedAnswersAreCheckedAsTheChecksSay() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            HouseOfCardsActivity h = open("3534460", 1).get();
            toggle(h, R.id.memorize_study_type_toggle_btn, true);
            assertTrue(h.findViewById(R.id.memorize_text_input_layout).isShown());
            // The front is shown and the typed text is checked against the back. Lowercase and the
            // trailing "!" still pass, so the round moves on to Venus.
            type(h, "the planet closest to the sun!"); // case and punctuation are ignored at first
            assertEquals("Your answer was correct", ShadowToast.getTextOfLatestToast());
            assertEquals("Venus", card(h));

            // With case counting, the lowercase answer fails. The result view shows what was
            // typed, and the zoom dialog shows the card text next to it.
            tap(h, R.id.memorize_case_choice_view); // case now counts
            type(h, "the hottest planet");
            assertTrue(h.findViewById(R.id.memorize_card_result_view_layout).isShown());
            assertEquals("the hottest planet", text(h, R.id.input_tv));
            tap(h, R.id.view_card_result_zoom_btn);
            Dialog zoom = ShadowDialog.getLatestDialog();
            assertEquals("The hottest planet", ((TextView) zoom.findViewById(R.id.dialog_fragment_card_view_text)).getText().toString());
            assertEquals("the hottest planet", ((TextView) zoom.findViewById(R.id.dialog_fragment_card_view_input_text)).getText().toString());
            zoom.dismiss();
            // Overrides the check, so Venus counts as right and Earth comes next.
            tap(h, R.id.i_was_right_btn);

            assertEquals("Earth", card(h));
            type(h, "The planetwe live on"); // spaces don't count
            assertEquals("Mars", card(h));
            type(h, "The red planet (Mars)"); // and stuff in parentheses
            assertEquals("Jupiter", card(h));
            // Giving up on Jupiter makes it the only wrong card: 4 right, 1 wrong.
            tap(h, R.id.text_input_give_up_btn);
            assertEquals("The largest planet", card(h));
            tap(h, R.id.memorize_give_up_next_card_btn);
            assertEquals("4", text(h, R.id.layout_right_result_tv));
            assertEquals("1", text(h, R.id.layout_wrong_result_tv));
        }
    }

    @Test
    public void theRoundGoesOnInLandscapeAndComesBackThere() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            ActivityController<HouseOfCardsActivity> house = open("3534460", 1);
            HouseOfCardsActivity h = house.get();
            toggle(h, R.id.memorize_display_type_toggle_btn, true);
            mark(h, true, false);
            toggle(h, R.id.memorize_study_mode_toggle_btn, true);
            // Rotation comes after two marks and after alphabetizing, and the landscape screen
            // must show the same next card, Jupiter.
            h = rotate(house);
            assertNotNull(h.findViewById(R.id.panel_menu)); // the landscape screen
            assertEquals("The largest planet", card(h));
            house.pause().stop().destroy();

            h = open("3534460", 1).get();
            assertEquals("3 of 5", text(h, R.id.view_progress_right_wrong_tv));
            assertEquals("The largest planet", card(h));
            // Jupiter right, Earth wrong and Mars right, added to Mercury right and Venus wrong
            // from before reopening, make 3 right and 2 wrong.
            mark(h, true, false, true);
            assertEquals("3", text(h, R.id.layout_right_result_tv));
            assertEquals("2", text(h, R.id.layout_wrong_result_tv));
        }
    }

    @Test
    public void answerChecksIgnoreWhatIsTicked() {
        String card = "<b>Hello</b>, World (greeting)";
        assertTrue(StrUtils.areStringsEqual("hello world", card, true, true, true, true));
        // Case now counts, so "hello" no longer matches "Hello".
        assertFalse(StrUtils.areStringsEqual("hello world", card, false, true, true, true));
        assertFalse(StrUtils.areStringsEqual("Hello World", card, false, false, true, true));
        // Punctuation counts now, but spaces and the "(greeting)" part are still ignored, so
        // "Hello,World" matches.
        assertTrue(StrUtils.areStringsEqual("Hello,World", card, false, false, true, true));
        // Parentheses count now, so "(greeting)" must be typed.
        assertFalse(StrUtils.areStringsEqual("Hello, World", card, false, false, true, false));
        assertTrue(StrUtils.areStringsEqual("Hello, World (greeting)", card, false, false, false, false));
        // Spaces count too, so the missing space before "(greeting)" fails.
        assertFalse(StrUtils.areStringsEqual("Hello, World(greeting)", card, false, false, false, false));
    }
}
