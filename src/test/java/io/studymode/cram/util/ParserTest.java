/*
 * Tests how Parser turns server JSON replies into stored cards, cached search results, member-type
 * prefs and error messages. setUp resets shared state, so the database and prefs start empty for
 * each test.
 */
package io.studymode.cram.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import io.studymode.cram.TestState;
import io.studymode.cram.base.SetItemData;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * The parser is a single shared instance. What it writes goes to the database and prefs, which
     * setUp resets.
     */
    private final Parser parser = Parser.getInstance();

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void setReplyIsStoredWithPlainTextEscaped() {
        // The reply is a JSON array of sets. The first card is plain text and the second is marked
        // as HTML.
        String reply = "[{\"set_id\":\"5\",\"cards\":[{\"card_id\":\"1\",\"front\":\"a<b\",\"image_url\":\"http://i/b.jpg\"},"
                + "{\"card_id\":\"2\",\"front\":\"<b>y</b>\",\"has_html\":true}]}]";
        parser.loadSetResponseToDb(reply);
        List<CardData> cards = DatabaseHandler.getInstance().getAllCardDataBySetId("5");
        // Plain text has "<" escaped to an entity, while HTML text is stored as sent.
        assertEquals("a&lt;b", cards.get(0).getFrontStr());
        // The card's image_url is read back as its back image URL.
        assertEquals("http://i/b.jpg", cards.get(0).getImageBackUrl());
        // A card sent without audio is stored with this fixed text rather than null.
        assertEquals("null.audio.url", cards.get(0).getAudioFrontUrl());
        assertEquals("<b>y</b>", cards.get(1).getFrontStr());
        // getSet reads the first set of the same array, and a null reply gives null.
        assertEquals("5", parser.getSet(reply).set_id);
        assertNull(parser.getSet(null));
    }

    @Test
    public void searchResultsSurviveTheCache() {
        ArrayList<SetItemData> results = new ArrayList<>();
        results.add(new SetItemData("11", "Birds", "", "Biology"));
        results.add(new SetItemData("12", "Rocks", "", "Geology"));
        // A serialize and parse round trip keeps the list's order and fields.
        SetItemData[] back = parser.getSearchSetUIAdapterData(parser.serializeSearchResults(results));
        assertEquals(2, back.length);
        assertEquals("12", back[1].getId());
        assertEquals("Rocks", back[1].getTitle());
    }

    @Test
    public void memberTypeReachesThePrefs() {
        SharedPrefs.getInstance().setMemberTypePrefs(parser.getMemberType("{\"user_login\":\"ann\",\"user_type\":3,"
                + "\"email\":\"a@b.c\",\"current_period_started\":100,\"current_period_ends\":200}"));
        SharedPrefs prefs = SharedPrefs.getInstance();
        assertEquals("ann", prefs.getUserDisplayName());
        // user_type 3 comes back as MEMBER_PREMIUM, and the period end is stored as the number
        // sent, not rescaled.
        assertEquals(Utils.MEMBER_PREMIUM, prefs.getInt(SharedPrefs.USER_TYPE, 0));
        assertEquals("a@b.c", prefs.getString(SharedPrefs.USER_EMAIL, ""));
        assertEquals(200, prefs.getLong(SharedPrefs.CURRENT_PERIOD_ENDS, 0));
        // Input that is not JSON gives null rather than an exception.
        assertNull(parser.getMemberType("not json"));
    }

    @Test
    public void errorRepliesBecomeMessages() {
        Context context = RuntimeEnvironment.getApplication();
        // error_description is preferred over error, error is the fallback, and a non-JSON body
        // gives null.
        assertEquals("Bad token", parser.getErrorMsg("{\"error\":\"e\",\"error_description\":\"Bad token\"}"));
        assertEquals("e", parser.getErrorMsg("{\"error\":\"e\"}"));
        assertNull(parser.getErrorMsg("<html>"));
        // An array of descriptions is joined with ", ". A reply without descriptions falls back to
        // the app's default error string.
        assertEquals("too short, no digit",
                parser.getMultiErrorResponseMsg(context, "{\"error_description\":[\"too short\",\"no digit\"]}"));
        assertEquals(context.getString(com.studymode.cram.R.string.app_default_error_msg_str),
                parser.getMultiErrorResponseMsg(context, "{}"));
        // Each description ends in a newline. The username message comes first although the reply
        // lists email first, so the order is not taken from the JSON.
        assertEquals("name taken\nbad email\n", parser.getErrorJoinResponseInStr("{\"errors\":{"
                + "\"email\":[{\"error_description\":\"bad email\"}],\"username\":[{\"error_description\":\"name taken\"}]}}"));
    }
}
