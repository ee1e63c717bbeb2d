/*
 * Drives the cram tab (tab 2) of the sample set through the Study helpers in an app started by
 * AppRun. Right marks move a card up one level and wrong marks leave it where it is. The tests
 * follow the five level counters, the results screen after each round, typed answers and giving
 * up, progress kept across reopening and rotation until start over, and the landscape layout. The
 * first test also checks that studying sends no request to the server other than the user lookup.
 */
package io.studymode.cram.fragment.study;

import static io.studymode.cram.fragment.study.Study.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.activity.HouseOfCardsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Cram mode on the sample set (Mercury, Venus, Earth, Mars, Jupiter), opened from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Study.RealViewFlipper.class)
public class CramTest {
    /**
     * The five level counters in level order. buckets() reads them in this order.
     */
    private static final int[] BUCKETS = {R.id.cram_bar_level_1_result_tv, R.id.cram_bar_level_2_result_tv,
            R.id.cram_bar_level_3_result_tv, R.id.cram_bar_level_4_result_tv, R.id.cram_bar_level_5_result_tv};

    /**
     * Joins the counters into a string such as "3 2 0 0 0", which means three cards at level 1 and
     * two at level 2.
     */
    static String buckets(HouseOfCardsActivity h) {
        StringBuilder s = new StringBuilder();
        for (int id : BUCKETS) s.append(text(h, id)).append(' ');
        return s.toString().trim();
    }

    @Test
    public void rightAnswersMoveCardsUpTheBucketsToTheEnd() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            HouseOfCardsActivity h = open("3534460", 2).get();
            // Counted after opening, so the check at the end covers only the requests made while
            // studying.
            int requests = app.server.requests.size();
            assertNotNull(dialog(h, "SimpleDialogAutoSize"));
            assertEquals("5 0 0 0 0", buckets(h));
            assertEquals("Mercury", card(h));
            // Right on Mercury and Earth and wrong on Venus: two of the five cards reach level 2,
            // so the counters read "3 2 0 0 0".
            mark(h, true, false, true);
            assertEquals("3 2 0 0 0", buckets(h));
            // Wrong on Mars and right on Jupiter end the level-1 round. That makes three promoted
            // and two (Venus and Mars) moved back.
            mark(h, false, true);

            assertEquals("Level 1 Results", text(h, R.id.textview_bucket_result_round_num));
            assertEquals("3", text(h, R.id.bucket_result_num_promoted_tv));
            assertEquals("Cards promoted to level 2", text(h, R.id.bucket_result_text_promoted_tv));
            assertEquals("2", text(h, R.id.bucket_result_num_moved_back_tv));
            assertEquals("Continue to level 1", text(h, R.id.next_round_tv));
            tap(h, R.id.button_next_round);

            // The next level-1 round holds only Venus and Mars. Two right marks lift every card to
            // level 2.
            assertEquals("2 3 0 0 0", buckets(h));
            assertEquals("Venus", card(h));
            mark(h, true, true);
            assertEquals("Continue to level 2", text(h, R.id.next_round_tv));
            // One all-right round at each of levels 2, 3 and 4 takes all five cards to level 5,
            // which finishes cram mode.
            for (int level = 2; level <= 4; level++) {
                tap(h, R.id.button_next_round);
                assertEquals("Mercury", card(h));
                mark(h, true, true, true, true, true);
            }
            assertEquals("You memorized 5 cards", text(h, R.id.cram_mode_finished_num_cards_tv));
            tap(h, R.id.button_start_over);
            assertEquals("5 0 0 0 0", buckets(h));
            // studying sends nothing (the member-type check of the start may still come in)
            assertTrue(new ArrayList<>(app.server.requests).stream().skip(requests)
                    .allMatch(r -> r.startsWith("GET /v2/users/")));
        }
    }

    @Test
    public void typedAnswersGiveUpAndProgressKeptUntilStartOver() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            ActivityController<HouseOfCardsActivity> house = open("3534460", 2);
            HouseOfCardsActivity h = house.get();
            // The right side of the first switch brings up the text input. The right side of the
            // second switch shows the back of each card first.
            toggle(h, R.id.memorize_study_type_toggle_btn, true);
            toggle(h, R.id.memorize_display_type_toggle_btn, true);
            assertEquals("The planet closest to the sun", card(h));
            // The lowercase front is accepted, so Mercury moves up: "4 1 0 0 0".
            type(h, "mercury");
            assertEquals("4 1 0 0 0", buckets(h));
            // A wrong answer for Venus opens the result view, which holds the real front and the
            // typed text. The counters do not change.
            type(h, "Mars");
            View result = h.findViewById(R.id.memorize_card_result_view_layout);
            assertEquals("Venus", ((TextView) result.findViewById(R.id.memorize_card_title)).getText().toString());
            assertEquals("Mars", text(h, R.id.input_tv));
            tap(h, R.id.memorize_next_card_btn);
            assertEquals("The planet we live on", card(h));
            tap(h, R.id.text_input_give_up_btn);
            assertEquals("Earth", card(h));
            tap(h, R.id.memorize_give_up_next_card_btn);
            assertEquals("4 1 0 0 0", buckets(h));
            // Destroys the activity, so the reopened one must get its counters and its place from
            // stored progress.
            house.pause().stop().destroy();

            h = open("3534460", 2).get();
            assertEquals("4 1 0 0 0", buckets(h));
            // The reopened round goes on at the card after Earth, which is Mars.
            assertEquals("The red planet", card(h));
            type(h, "mars");
            assertEquals("3 2 0 0 0", buckets(h));
            // Tapping a level's counter switches study to that level, where only Mercury sits.
            tap(h, R.id.cram_bar_level_2_result_tv); // study level 2 now
            assertEquals("The planet closest to the sun", card(h));
            startOver(h);
            assertEquals("5 0 0 0 0", buckets(h));
            assertEquals("The planet closest to the sun", card(h));
        }
    }

    @Test
    public void theLevelGoesOnInLandscape() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            ActivityController<HouseOfCardsActivity> house = open("3534460", 2);
            toggle(house.get(), R.id.memorize_display_type_toggle_btn, true);
            mark(house.get(), true);
            // Rotation rebuilds the activity, and the mark made before it must still show as "4 1
            // 0 0 0".
            HouseOfCardsActivity h = rotate(house);
            assertNotNull(h.findViewById(R.id.panel_menu)); // the landscape screen
            assertEquals("4 1 0 0 0", buckets(h));
            assertEquals("The hottest planet", card(h));
            tap(h, R.id.cram_bar_level_2_result_tv);
            assertEquals("The planet closest to the sun", card(h));
            // The level-2 round holds only Mercury, so one wrong mark ends it with 0 promoted and
            // 1 moved back.
            mark(h, false);
            assertEquals("Level 2 Results", text(h, R.id.textview_bucket_result_round_num));
            assertEquals("0", text(h, R.id.bucket_result_num_promoted_tv));
            assertEquals("1", text(h, R.id.bucket_result_num_moved_back_tv));
        }
    }
}
