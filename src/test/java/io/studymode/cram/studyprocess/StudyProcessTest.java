/*
 * Tests the per-set study progress: cram buckets in CramTable, memorize rounds in MemTable, and
 * the ListUtil helpers that read round result lists. They also cover the resync run after a set's
 * cards change and the StudyHelper card orders. setUp clears shared state, marks s1 as the set
 * being studied and stores its cards a, b and c, so every test starts from three cards. Tables are
 * reopened with true after persistMaze to check what was stored.
 */
package io.studymode.cram.studyprocess;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;

import io.studymode.cram.TestState;
import io.studymode.cram.base.StudyMode;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.Parser;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyProcessTest {

    @Before
    public void setUp() {
        TestState.reset();
        SharedPrefs.getInstance().putString(SharedPrefs.CURRENT_STUDYING_SET_ID, "s1");
        loadSet("a", "b", "c");
    }

    /** Loads set s1 as a download would, one card per id with the id as its front and back. */
    private static void loadSet(String... cardIds) {
        StringBuilder cards = new StringBuilder();
        for (String id : cardIds) {
            // Only the first card gets no leading comma, so ids a, b give {…a…},{…b…}. has_html is
            // set so the ids are stored as given.
            cards.append(cards.length() == 0 ? "" : ",")
                 .append("{\"card_id\":\"").append(id).append("\",\"front\":\"").append(id)
                 .append("\",\"back\":\"").append(id).append("\",\"has_html\":true}");
        }
        // Loading the same set id again replaces its cards; the sync test relies on this to drop b
        // and add d.
        Parser.getInstance().loadSetStrToDb("{\"set_id\":\"s1\",\"cards\":[" + cards + "]}");
    }

    @Test
    public void cramMovesCardsBetweenBuckets() {
        CramTable table = new CramTable("s1", false);
        // All three cards start in bucket 0.
        table.getMaze().initCramBuckets(3);
        table.moveCardToBucket(0, 0, true);  // a: 0 -> 1
        table.moveCardToBucket(0, 1, true);  // a: 1 -> 2
        table.moveCardToBucket(1, 0, false); // b stays in 0
        table.moveCardToBucket(2, 0, true);  // c: 0 -> 1
        table.moveCardToBucket(2, 1, false); // c: back to 0
        table.persistMaze();

        Maze maze = new CramTable("s1", true).getMaze();
        // A bucket's column holds one flag per card. Bucket 0 holds b and c, giving [0, 1, 1], and
        // bucket 2 holds only a, giving [1, 0, 0].
        assertEquals(asList(0, 1, 1), maze.getColByIndex(0));
        assertEquals(asList(1, 0, 0), maze.getColByIndex(2));
        // The counts cover five buckets: two cards in bucket 0 and one in bucket 2.
        assertArrayEquals(new int[]{2, 0, 1, 0, 0}, ListUtil.getCurrentBucketsInNum(maze));
        // These are the indices of the cards in bucket 0, in card order.
        assertEquals(asList(1, 2), maze.getCurrentCardOrderInNormalOrderByIndex(0));
        assertEquals(0, maze.getLowestBucketHasCards());
        // Moving b and c up on the live table empties bucket 0, so the lowest bucket with cards
        // becomes 1.
        table.moveCardToBucket(1, 0, true);
        table.moveCardToBucket(2, 0, true);
        assertEquals(1, table.getMaze().getLowestBucketHasCards());
    }

    @Test
    public void memorizeRoundsRepeatTheMissedCards() {
        MemTable table = new MemTable("s1", false);
        // A table that has never recorded a round has no last level.
        assertNull(table.getLastLevel());
        List<Integer> prev = ListUtil.getZeroList(3);
        // An all-zero previous level means no card is known yet, so every index is played.
        assertEquals(asList(0, 1, 2), ListUtil.getIndexListWithZeroValue(prev));
        List<Integer> round = ListUtil.initCurrentRoundResult(prev);
        round.set(0, 3); // right
        round.set(1, 0); // wrong
        round.set(2, 3);
        // With an all-zero previous level, the round [3, 0, 3] is stored as the level [1, 0, 1],
        // as the reload below shows.
        ListUtil.finalizeRoundResult(round, prev);
        table.addLevel(round);
        table.persistMaze();

        table = new MemTable("s1", true);
        prev = table.getLastLevel();
        assertEquals(asList(1, 0, 1), prev);
        assertEquals(asList(1), ListUtil.getIndexListWithZeroValue(prev));
        round = ListUtil.initCurrentRoundResult(prev);
        // Cards already known carry 1 into the new round, and the missed card gets 2, the value
        // the resumed example below counts as not yet played.
        assertEquals(asList(1, 2, 1), round);
        round.set(1, 3);
        ListUtil.finalizeRoundResult(round, prev);
        table.addLevel(round);
        table.persistMaze();
        // Once the missed card is answered right no index is left at zero, so nothing remains to
        // play.
        assertEquals(asList(), ListUtil.getIndexListWithZeroValue(new MemTable("s1", true).getLastLevel()));

        // a round resumed part way: played cards are counted, the rest come next
        List<Integer> resumed = asList(3, 2, 0, 2);
        // Two cards hold a played value (3 and 0), and one of them is right (3).
        assertEquals(2, ListUtil.getProgressViewCurrentPoint(resumed));
        assertEquals(1, ListUtil.getProgressViewRightPoint(resumed));
        // The played indices 0 and 2 come first, then the unplayed 1 and 3.
        assertEquals(asList(0, 2, 1, 3), ListUtil.getIndexListWithNotPlayValue(resumed));

        table.removeAllResultsFromIndex(0); // start over
        // The reload finds no level even though persistMaze was not called again after the
        // removal.
        assertNull(new MemTable("s1", true).getLastLevel());
    }

    @Test
    public void progressFollowsTheCardsAfterTheSetChanges() {
        Gson gson = new Gson();
        StudyPrefs prefs = StudyPrefs.getInstance();
        CramTable cram = new CramTable("s1", false);
        cram.getMaze().initCramBuckets(3);
        cram.moveCardToBucket(0, 0, true);
        cram.persistMaze();
        // Before the change the cram round holds a=2, b=1, c=1 and the memorize round holds a=1,
        // b=3, c=1, with a in bucket 1.
        prefs.setCramCurrentRoundResult("s1", asList(2, 1, 1));
        prefs.setCramModeData(gson.toJson(new StudyMode()));
        MemTable mem = new MemTable("s1", true);
        mem.addLevel(asList(1, 0, 1));
        mem.persistMaze();
        prefs.setMemCurrentRoundResult("s1", asList(1, 3, 1));
        prefs.setMemModeData(gson.toJson(new StudyMode()));

        loadSet("d", "a", "c"); // b removed, d added first
        // The stored progress is remapped onto the new card order d, a, c. Kept cards keep their
        // values and b's values are dropped.
        StudyHelper.syncStudyingProcess("s1");

        assertEquals(asList("s1_d", "s1_a", "s1_c"), prefs.getMemCramCardIds("s1"));
        cram = new CramTable("s1", true);
        // New card d starts in bucket 0 and a stays in bucket 1.
        assertEquals(asList(1, 0, 1), cram.getBucketStatus(0));
        assertEquals(asList(0, 1, 0), cram.getBucketStatus(1));
        // The cram round becomes d=1, a=2, c=1, so a new card takes 1 here.
        assertEquals(asList(1, 2, 1), cram.getCurrentRoundResult());
        mem = new MemTable("s1", true);
        assertEquals(asList(0, 1, 1), mem.getLastLevel());
        // In the memorize data d is 0 in the last level and 2 in the current round, so it is yet
        // to be played.
        assertEquals(asList(2, 1, 1), mem.getCurrentRoundResult());
    }

    @Test
    public void ordersShuffleWithinRangeAndSortAToZ() {
        int[] order = {0, 1, 2, 3, 4, 5};
        // The end index is inclusive: indices 2 to 4 are permuted, while 0, 1 and 5 stay in place.
        StudyHelper.shuffleArray(order, 2, 4);
        assertArrayEquals(new int[]{0, 1}, Arrays.copyOfRange(order, 0, 2));
        assertEquals(5, order[5]);
        int[] middle = Arrays.copyOfRange(order, 2, 5);
        Arrays.sort(middle);
        assertArrayEquals(new int[]{2, 3, 4}, middle);

        Parser.getInstance().loadSetStrToDb("{\"set_id\":\"s2\",\"cards\":["
                + "{\"card_id\":\"1\",\"front\":\"<b>pear</b>\",\"has_html\":true},"
                + "{\"card_id\":\"2\",\"front\":\"Apple\"},{\"card_id\":\"3\",\"front\":\"apple\"},"
                + "{\"card_id\":\"4\",\"front\":\"fig\"}]}");
        int[] byFront = {0, 1, 2, 3};
        // The result lists Apple, apple, fig, pear. Tags do not count, because "<" sorts before
        // letters and would otherwise put pear first.
        StudyHelper.getAtoZCardOrder(byFront, DatabaseHandler.getInstance().getAllCardDataBySetId("s2"), true, 0, 3);
        assertArrayEquals(new int[]{1, 2, 3, 0}, byFront);
    }
}
