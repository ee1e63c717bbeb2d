/*
 * Drives opening a set and its viewer screens under Robolectric and checks what they show, store
 * and send. Helpers at the top carry a test from one screen to the next. open refreshes the
 * dashboard and clicks through to a set screen, viewer and viewerRun tap a card into the flashcard
 * viewer, and order, card and tapCard read and touch the viewer's current ViewPager page. Local
 * data is checked through db(), server effects through the run's request log or direct HTTP calls.
 * Timed behaviour is reached by idling the main looper with idle.
 */
package io.studymode.cram.activity;

import static io.studymode.cram.AppRun.until;
import static io.studymode.cram.activity.DashboardTest.clickRow;
import static io.studymode.cram.activity.DashboardTest.createSet;
import static io.studymode.cram.activity.DashboardTest.dashboard;
import static io.studymode.cram.activity.DashboardTest.db;
import static io.studymode.cram.activity.DashboardTest.list;
import static io.studymode.cram.activity.DashboardTest.refresh;
import static io.studymode.cram.activity.DashboardTest.row;
import static io.studymode.cram.activity.DashboardTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.studymode.cram.R;

import io.studymode.cram.AppRun;
import io.studymode.cram.conn.HttpConnection;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.GamesFragment;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AudioLoader;
import io.studymode.cram.util.UrlBuilder;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Opening a set, its cards tab, favourites, the flashcard viewer and the games. */
@RunWith(RobolectricTestRunner.class)
public class SetViewTest {

    /** From the dashboard, after a refresh, opens the set with this title. */
    static HouseOfCardsActivity open(AppRun app, String group, String title) {
        MainActivity main = dashboard();
        // The dashboard is refreshed before any click; the group row is clicked before the title
        // row, and the set screen is built only once main records a started activity.
        refresh(app, main);
        clickRow(list(main), group);
        clickRow(list(main), title);
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        return AppRun.<HouseOfCardsActivity>next().setup().get();
    }

    static ViewCardActivity viewer(HouseOfCardsActivity house, String front) {
        return viewerRun(house, front).get();
    }

    /**
     * Taps the row whose front matches, then builds the viewer through setup and visible, so its
     * window is shown as well; drag and the panel position checks read sizes and positions from
     * it.
     */
    static ActivityController<ViewCardActivity> viewerRun(HouseOfCardsActivity house, String front) {
        clickRow(house.findViewById(R.id.fragment_cards_list), front);
        return AppRun.<ViewCardActivity>next().setup().visible();
    }

    /** The fronts of the viewer's pages, in the order shown. */
    static List<String> order(ViewCardActivity v) {
        ViewPager pager = v.findViewById(R.id.pager);
        List<String> out = new ArrayList<>();
        // Visits every page without animation and keeps the first text of each, the front or, with
        // backs shown first, the back; the pager is left on page 0 afterwards, whatever page it
        // was on before.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            out.add(card(v).get(0));
        }
        pager.setCurrentItem(0, false);
        return out;
    }

    /**
     * The toggle is found first because both toggles hold buttons with the same left_btn and
     * right_btn ids.
     */
    static void click(View panel, int toggle, int button) {
        panel.findViewById(toggle).findViewById(button).performClick();
        until(() -> true);
    }

    /** Drags the range bar's thumb at x to x2. */
    static void drag(View bar, int x, int x2) {
        // The three events share one down time, sit at the bar's vertical middle and are 100 ms
        // apart, so the bar sees a press, a move to x2 and a release there.
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x2, y, 0));
        until(() -> true);
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by this many seconds and runs the tasks due in that
        // span; tests use it to reach timed steps such as auto-play and the tips.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The texts the viewer's current card shows. */
    static List<String> card(ViewCardActivity v) {
        until(() -> true);
        ViewPager pager = v.findViewById(R.id.pager);
        // Calling instantiateItem on the current position hands back that page's fragment, and
        // shown collects the texts visible in its view.
        return shown(((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView());
    }

    /** Taps (or long-presses) the view with this id on the viewer's current card. */
    static void tapCard(ViewCardActivity v, int id, boolean longPress) {
        ViewPager pager = v.findViewById(R.id.pager);
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
        // Only touchable views inside the card's flipper are searched, and a match must be shown,
        // so a hidden control with the same id is passed over; one second of looper time then runs
        // so the flip or page change settles, and when nothing matches the test fails with the
        // id's resource entry name.
        for (View c : page.findViewById(R.id.memorize_view_flipper).getTouchables())
            if (c.getId() == id && c.isShown()) {
                if (longPress) c.performLongClick(); else c.performClick();
                idle(1);
                return;
            }
        throw new AssertionError("not on the card: " + v.getResources().getResourceEntryName(id));
    }

    static int image(View v, int id) {
        // Reads the resource id the ImageView's drawable was created from, so icons are compared
        // by their drawable resources.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent started(Activity a) {
        // getNextStartedActivity also removes the intent it returns, unlike the peek it waits on,
        // so successive calls each get the intent of their own click.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void openingASetShowsItsCards() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow", "owl");
            HouseOfCardsActivity house = open(app, "My Flashcards", "Birds");
            until(() -> true);
            // The set screen opens on the Cards tab, and the list shows front then back for each
            // card in creation order.
            assertEquals(List.of("Cards"), shown(house.findViewById(R.id.action_bar_menu_tabs_title_btn)));
            assertEquals(List.of("robin", "robin back", "crow", "crow back", "owl", "owl back"),
                    shown(house.findViewById(R.id.fragment_cards_list)));
            assertEquals(3, db().getAllCardDataBySetId(birds).size());

            house.findViewById(R.id.fragment_card_share_btn).performClick();
            // The share button starts a chooser; the share intent itself sits in its EXTRA_INTENT,
            // and its text is the set's web address built from the title and the set id.
            Intent share = started(house).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://www.studydeck.example/flashcards/birds-" + birds, share.getStringExtra(Intent.EXTRA_TEXT));
            house.findViewById(R.id.fragment_card_add_btn).performClick();
            assertEquals(CardEditActivity.class.getName(), started(house).getComponent().getClassName());
            house.findViewById(R.id.fragment_card_edit_btn).performClick();
            assertEquals(SetEditActivity.class.getName(), started(house).getComponent().getClassName());
        }
    }

    /** The user's favourites on the server, as JSON text. */
    static String favourites() throws Exception {
        // Asks the server for the signed-in user's profile and returns its favorites object as
        // text, so callers can test it with contains.
        return new JSONObject(HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET,
                UrlBuilder.getRetrieveUserProfileUrl(SharedPrefs.getInstance().getUserId()))).getJSONObject("favorites").toString();
    }

    @Test
    public void favouriteAndUnfavouriteReachTheServer() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow", "owl");
            HouseOfCardsActivity house = open(app, "My Flashcards", "Birds");
            assertEquals(R.drawable.mzr_flashcardset_icon_favor_off_2x_v01, image(house.getWindow().getDecorView(), R.id.fragment_card_fav_btn));
            // The wait is on the stored fav status turning positive; only after that are the icon
            // and the server's favourites checked.
            house.findViewById(R.id.fragment_card_fav_btn).performClick();
            until(() -> db().getSetData(birds).getFavStatus() > 0);
            assertEquals(R.drawable.mzr_flashcardset_icon_favor_on_2x_v01, image(house.getWindow().getDecorView(), R.id.fragment_card_fav_btn));
            assertTrue(favourites().contains("\"set_id\":\"" + birds + "\""));

            house.findViewById(R.id.fragment_card_fav_btn).performClick();
            until(() -> db().getSetData(birds).getFavStatus() == 0);
            assertEquals(R.drawable.mzr_flashcardset_icon_favor_off_2x_v01, image(house.getWindow().getDecorView(), R.id.fragment_card_fav_btn));
            // A second tap reverses both: the status is back to 0 and the id is gone from the
            // server's favourites.
            assertFalse(favourites().contains(birds));
        }
    }

    /**
     * Another's set offers no add or edit and no long-press edit; a favourite the server does not
     * take stays off.
     */
    @Test
    public void cardsTabOfAnothersSet() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            // The sample set is viewed through the API first; the test then finds it under
            // Recently Studied.
            HttpConnection.handleHttpRequest(HttpConnection.HTTP_GET, UrlBuilder.getViewSetByIdUrl(DashboardTest.SAMPLE));
            HouseOfCardsActivity house = open(app, "Recently Studied", "The planets");
            until(() -> true);
            assertEquals(View.GONE, house.findViewById(R.id.fragment_card_add_btn).getVisibility());
            assertEquals(View.GONE, house.findViewById(R.id.fragment_card_edit_btn).getVisibility());
            ListView cards = house.findViewById(R.id.fragment_cards_list);
            View mars = row(cards, "Mars");
            // The long-press listener is called directly with the Mars row and its position; no
            // started activity shows that long-press editing is off for another's set.
            cards.getOnItemLongClickListener().onItemLongClick(cards, mars, cards.getPositionForView(mars), 0);
            assertNull(shadowOf(house).getNextStartedActivity());

            // With the server unreachable, the favourite tap shows the default error toast and
            // leaves both the icon and the stored status off.
            DashboardTest.unreachable();
            house.findViewById(R.id.fragment_card_fav_btn).performClick();
            until(() -> ShadowToast.getLatestToast() != null);
            assertEquals(house.getString(R.string.app_default_error_msg_str), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.mzr_flashcardset_icon_favor_off_2x_v01, image(house.getWindow().getDecorView(), R.id.fragment_card_fav_btn));
            assertEquals(0, db().getSetData(DashboardTest.SAMPLE).getFavStatus());
        }
    }

    @Test
    @Config(shadows = AppRun.Up.class)
    public void viewerPagesFlipsAndShowsHints() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            // The text after the colon in owl:night bird turns up later as owl's hint, while owl
            // alone is its front.
            String birds = createSet("Birds", "robin", "crow", "owl:night bird");
            ViewCardActivity v = viewer(open(app, "My Flashcards", "Birds"), "crow");
            // Opening on crow puts the viewer on card 2 of 3; tapping the card background flips it
            // to its back.
            assertTrue(shown(v.findViewById(R.id.progress_view)).contains("2 of 3"));
            assertEquals(List.of("crow"), card(v));
            tapCard(v, R.id.card_bg, false);
            assertEquals(List.of("crow back"), card(v));

            ((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(2, true);
            // A smooth move to the third page shows owl as card 3 of 3; the hint switch then swaps
            // its front for the hint.
            assertTrue(shown(v.findViewById(R.id.progress_view)).contains("3 of 3"));
            assertEquals(List.of("owl"), card(v));
            tapCard(v, R.id.view_card_hint_switch, false);
            assertEquals(List.of("night bird"), card(v));

            // A second tap on the hint switch hides the hint again; the long press on the card
            // then opens the card editor, filled with the front.
            tapCard(v, R.id.view_card_hint_switch, false);
            tapCard(v, R.id.card_bg, true);
            until(() -> shadowOf(v).peekNextStartedActivity() != null);
            ViewCardEditActivity edit = AppRun.<ViewCardEditActivity>next().setup().get();
            TextView front = edit.findViewById(R.id.front_et);
            assertEquals("owl", front.getText().toString());
            front.setText("barn owl");
            edit.findViewById(R.id.action_bar_card_edit_done_btn).performClick();
            // After Done a viewer is built again and shows the new front; once the set is synced,
            // the stored third front, with markup tags removed, matches it.
            assertEquals(List.of("barn owl"), card(AppRun.<ViewCardActivity>next().setup().visible().get()));
            until(() -> db().isSetSynced(birds));
            assertEquals("barn owl", DashboardTest.fronts(birds).get(2).replaceAll("<[^>]*>", ""));
        }
    }

    /**
     * A to Z sorts the cards, also with the backs shown first; shuffle mixes the same cards and off brings back the
     * chosen order, also after the screen is rebuilt (a rotation); the range bar limits the pages.
     */
    @Test
    public void viewerOrdersAndRanges() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            createSet("Fruit", "pear", "apple", "fig", "kiwi");
            ActivityController<ViewCardActivity> run = viewerRun(open(app, "My Flashcards", "Fruit"), "pear");
            ViewCardActivity v = run.get();
            assertEquals(List.of("pear", "apple", "fig", "kiwi"), order(v));
            // right_btn on the order toggle sorts A to Z; on the display toggle it shows backs
            // first, keeping the sorted order; both are set back with left_btn before the rebuild.
            click(v.getWindow().getDecorView(), R.id.view_card_order_mode_toggle, R.id.right_btn);
            assertEquals(List.of("apple", "fig", "kiwi", "pear"), order(v));
            click(v.getWindow().getDecorView(), R.id.view_card_display_mode_toggle, R.id.right_btn);
            assertEquals(List.of("apple back", "fig back", "kiwi back", "pear back"), order(v));
            click(v.getWindow().getDecorView(), R.id.view_card_display_mode_toggle, R.id.left_btn);
            click(v.getWindow().getDecorView(), R.id.view_card_order_mode_toggle, R.id.left_btn);

            // recreate rebuilds the viewer as a rotation would; shuffle is turned on in the new
            // instance and its icon switches, and the mixed pages are sorted before comparing,
            // since only the set of cards is asserted, not its order.
            v = run.recreate().get();
            v.findViewById(R.id.view_control_panel_shuffle_btn).performClick();
            assertEquals(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01, image(v.getWindow().getDecorView(), R.id.view_control_panel_shuffle_btn));
            List<String> mixed = order(v);
            mixed.sort(null);
            assertEquals(List.of("apple", "fig", "kiwi", "pear"), mixed);
            v.findViewById(R.id.view_control_panel_shuffle_btn).performClick();
            // With shuffle off, creation order returns rather than A to Z, because the order
            // toggle was put back to left_btn.
            assertEquals(List.of("pear", "apple", "fig", "kiwi"), order(v));

            RangeSeekBar<Integer> bar = v.findViewById(R.id.range_seek_bar);
            // For a 600-pixel bar, the first drag moves the thumb at 0 to 300 and the second moves
            // the thumb at 600 to 500; with four cards in creation order, that leaves apple and
            // fig.
            drag(bar, 0, bar.getWidth() / 2);
            drag(bar, bar.getWidth(), bar.getWidth() * 5 / 6);
            assertEquals(List.of("apple", "fig"), order(v));
            // The progress now counts only the two pages in range.
            assertTrue(shown(v.findViewById(R.id.progress_view)).contains("1 of 2"));
        }
    }

    /** Auto-play flips after the set time, then moves on, and stops at the last card. */
    @Test
    public void viewerAutoPlays() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            createSet("Birds", "robin", "crow", "owl");
            ViewCardActivity v = viewer(open(app, "My Flashcards", "Birds"), "crow");
            v.findViewById(R.id.view_control_panel_play_btn).performClick();
            assertEquals(R.drawable.mzr_flashcard_icon_play_on_2x_v01, image(v.getWindow().getDecorView(), R.id.view_control_panel_play_btn));
            // After play, crow still shows its front at 3 s and its back at 4 s; each further 4 s
            // moves on or flips, so owl shows at 8 s and owl's back at 12 s. At the last card's
            // back the play icon returns to off, and 8 more seconds change nothing.
            idle(3);
            assertEquals(List.of("crow"), card(v));
            idle(1);
            assertEquals(List.of("crow back"), card(v));
            idle(4);
            assertEquals(List.of("owl"), card(v));
            idle(4);
            assertEquals(List.of("owl back"), card(v));
            assertEquals(R.drawable.mzr_flashcard_icon_play_2x_v01, image(v.getWindow().getDecorView(), R.id.view_control_panel_play_btn));
            idle(8);
            assertEquals(List.of("owl back"), card(v));
        }
    }

    /**
     * With audio on, a synced card plays its recording from the server; a card changed on the
     * device and not yet synced is spoken by text-to-speech. Lights out hides the panel.
     */
    @Test
    public void viewerReadsCardsAloud() throws Exception {
        // Every media source reports 500 ms of audio, and English is made available to
        // text-to-speech, so both playback paths can run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow");
            HouseOfCardsActivity house = open(app, "My Flashcards", "Birds");
            // Marks the second card, crow, as edited on the device, so it counts as not synced
            // while robin stays synced.
            db().setCardStatus(db().getAllCardDataBySetId(birds).get(1).getCardKeyId(), DbHelper.STATUS_EDIT);
            ViewCardActivity v = viewer(house, "robin");
            String audio = db().getAllCardDataBySetId(birds).get(0).getAudioFrontUrl();
            // Clicking this button switches audio on here; the wait is for the saved mode to
            // become media, after which robin's recording must have been requested from the server
            // by its path.
            v.findViewById(R.id.view_control_panel_atoz_btn).performClick();
            until(() -> ModePrefs.getInstance().getInt("cramaudio.mode", 0) == AudioLoader.MODE_MEDIA);
            assertTrue(app.server.requests.contains("GET " + URI.create(audio).getPath()));

            ((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(1, true);
            // Moving to crow speaks it with text-to-speech and saves the mode as text-to-speech.
            until(() -> "crow".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
            assertEquals(AudioLoader.MODE_TTS, ModePrefs.getInstance().getInt("cramaudio.mode", 0));
            // a synced card whose audio can't be fetched is spoken instead
            db().setCardWithAudioUrls(db().getAllCardDataBySetId(birds).get(0).getCardKeyId(), "", "", "");
            ((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(0, true);
            until(() -> "robin".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));

            // Lights out hides the sliding panel, and light_on_btn shows it again.
            v.findViewById(R.id.view_control_panel_light_btn).performClick();
            assertFalse(v.findViewById(R.id.sliding_layout).isShown());
            v.findViewById(R.id.light_on_btn).performClick();
            assertTrue(v.findViewById(R.id.sliding_layout).isShown());
        }
    }

    @Test
    public void gamesOpenTheGamePageOfTheSet() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            String birds = createSet("Birds", "robin", "crow");
            HouseOfCardsActivity house = open(app, "My Flashcards", "Birds");
            // Tapping the Games tab swaps a GamesFragment into the content frame and renames the
            // tab title.
            house.findViewById(R.id.menu_tabs_games_btn).performClick();
            until(() -> house.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GamesFragment);
            assertEquals(List.of("Games"), shown(house.findViewById(R.id.action_bar_menu_tabs_title_btn)));
            house.findViewById(R.id.jewel_play_now_btn).performClick();
            GameActivity game = AppRun.<GameActivity>next().setup().get();
            ShadowWebView web = shadowOf((WebView) game.findViewById(R.id.web_view_layout));
            // The game page is loaded in the web view with the set's title and id in its path and
            // source=app. An Authorization header carries the stored access token as a Bearer
            // value.
            assertEquals("https://www.studydeck.example/flashcards/games/jewel/birds-" + birds + "?source=app", web.getLastLoadedUrl());
            assertEquals("Bearer " + SharedPrefs.getInstance().getString("cram.access.token", ""),
                    web.getLastAdditionalHttpHeaders().get("Authorization"));
        }
    }

    static void gamesTab(HouseOfCardsActivity house) {
        house.findViewById(R.id.menu_tabs_games_btn).performClick();
        // Waits for the fragment swap rather than a fixed time, so callers find the games views in
        // place.
        until(() -> house.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GamesFragment);
    }

    /**
     * Signed out, the game page opens without a token; a set not yet on the server can be neither
     * shared nor played, and without a network no game starts.
     */
    @Test
    public void gameRules() throws Exception {
        try (AppRun app = AppRun.start()) {
            // Signed out, the main screen leads to HomeActivity; the record of started activities
            // is then cleared so the wait after the next click sees only that click's start.
            Robolectric.buildActivity(MainActivity.class).setup();
            ActivityController<HomeActivity> start = AppRun.next();
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            HomeActivity home = start.setup().get();
            // This link opens the sample set in the signed-out set screen, whose game page then
            // loads with no extra headers at all.
            home.findViewById(R.id.what_is_cram_tv).performClick();
            until(() -> shadowOf(home).peekNextStartedActivity() != null);
            HouseOfCardsActivity house = AppRun.<NoAuthHouseOfCardsActivity>next().setup().get();
            gamesTab(house);
            house.findViewById(R.id.jewel_play_now_btn).performClick();
            GameActivity game = AppRun.<NoAuthGameActivity>next().setup().get();
            ShadowWebView web = shadowOf((WebView) game.findViewById(R.id.web_view_layout));
            assertEquals("https://www.studydeck.example/flashcards/games/jewel/the-planets-" + DashboardTest.SAMPLE
                    + "?source=app", web.getLastLoadedUrl());
            assertNull(web.getLastAdditionalHttpHeaders());

            // After signing in, a set is made only in the local database: its cards get fronts and
            // backs marked as added, and the set is marked new and not synced.
            app.signIn("ann");
            SetData info = new SetData();
            info.setTitle("Fish");
            String fish = db().createNewOffLineSet(info);
            for (CardData c : db().getAllCardDataBySetId(fish)) {
                c.setFrontStr("trout");
                c.setBackStr("river");
                c.setCardStatus(DbHelper.STATUS_ADD);
                db().updateCardData(c);
            }
            db().updateSetStatus(fish, DbHelper.STATUS_SET_NEW_NOT_SYNCED);
            // The set is opened from the dashboard without open, so no refresh runs first.
            MainActivity main = dashboard();
            clickRow(list(main), "My Flashcards");
            clickRow(list(main), "Fish");
            until(() -> shadowOf(main).peekNextStartedActivity() != null);
            house = AppRun.<HouseOfCardsActivity>next().setup().get();
            // Sharing a set that is not on the server shows the un-share toast; its games tab
            // shows the not-available message, and play starts nothing.
            house.findViewById(R.id.fragment_card_share_btn).performClick();
            assertEquals(house.getString(R.string.common_un_share_str, house.getString(R.string.app_name)),
                    ShadowToast.getTextOfLatestToast());
            gamesTab(house);
            assertEquals(List.of(house.getString(R.string.game_error_set_not_available)),
                    shown(house.findViewById(R.id.games_block_layout)));
            house.findViewById(R.id.jewel_play_now_btn).performClick();
            assertNull(shadowOf(house).getNextStartedActivity());

            ConnectivityManager net = (ConnectivityManager) house.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, leaving for the Cards tab and coming back shows the games
            // tab again, which now carries the network message and still starts nothing.
            shadowOf(net).setActiveNetworkInfo(null);
            house.findViewById(R.id.menu_tabs_cards_btn).performClick();
            gamesTab(house);
            assertEquals(List.of(house.getString(R.string.game_error_network_not_available)),
                    shown(house.findViewById(R.id.games_block_layout)));
            house.findViewById(R.id.jewel_play_now_btn).performClick();
            assertNull(shadowOf(house).getNextStartedActivity());
        }
    }

    /**
     * The first visit's tips: tapping the first flips the card, the second moves on, the third
     * slides the control panel up; they do not come back.
     */
    @Test
    public void viewerTipsOpenTheControlPanel() throws Exception {
        try (AppRun app = AppRun.start()) {
            app.signIn("ann");
            createSet("Birds", "robin", "crow", "owl");
            ActivityController<ViewCardActivity> run = viewerRun(open(app, "My Flashcards", "Birds"), "robin");
            ViewCardActivity v = run.get();
            // Records where the control panel sits before the tips, so sliding up shows as a
            // smaller top.
            int collapsed = v.findViewById(R.id.panel).getTop();
            // Each tip is tapped with a second of looper time after it: the first flips robin, the
            // second moves on to crow, and the third raises the panel.
            v.findViewById(R.id.first_tip_tv).performClick();
            idle(1);
            assertEquals(List.of("robin back"), card(v));
            v.findViewById(R.id.second_tip_tv).performClick();
            idle(1);
            assertEquals(List.of("crow"), card(v));
            v.findViewById(R.id.third_tip_tv).performClick();
            idle(1);
            assertTrue(v.findViewById(R.id.panel).getTop() < collapsed);
            // After a rebuild, none of the three tips is shown.
            v = run.recreate().get();
            for (int tip : new int[]{R.id.first_tip_tv, R.id.second_tip_tv, R.id.third_tip_tv})
                assertFalse(v.findViewById(tip).isShown());
        }
    }
}
