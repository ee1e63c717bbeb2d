/*
 * Checks how the local database marks sets and cards: offline drafts, the encoding a swiped-away
 * card keeps for undo, which card lists each status reaches, and how a server profile is merged
 * into local sets. Every test runs under Robolectric against the DatabaseHandler singleton. Sets
 * reach the database as JSON built by set() and passed to Parser.loadSetStrToDb. The profile test
 * also goes through the two id maps in SharedPrefs that tie a locally made set to the id the
 * server gave it.
 */
package io.studymode.cram.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.studymode.cram.TestState;
import io.studymode.cram.prefs.SetPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.Parser;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbStatusTest {

    private DatabaseHandler db;

    @Before
    public void setUp() {
        // Runs before getInstance, so the handler taken on the next line is the one in place after
        // the reset and not one left by an earlier test.
        TestState.reset();
        db = DatabaseHandler.getInstance();
    }

    /**
     * Builds one set object by plain concatenation, so the values must not hold quotes. A null
     * cards argument leaves out the "cards" key altogether. For example, set("5","T","t",null)
     * gives {"set_id":"5","title":"T","last_modified":"t"}.
     */
    private static String set(String id, String title, String lastModified, String cards) {
        return "{\"set_id\":\"" + id + "\",\"title\":\"" + title + "\",\"last_modified\":\"" + lastModified
                + "\"" + (cards == null ? "" : ",\"cards\":[" + cards + "]") + "}";
    }

    @Test
    public void newOfflineSetIsADraftFirstInMySets() {
        // Two drafts are made so the test can check order: the one made later is expected first in
        // getAllMineSetData.
        String first = db.createNewOffLineSet(new SetData());
        String second = db.createNewOffLineSet(new SetData());
        assertTrue(DbHelper.isOffLineSetId(second));
        assertEquals(DbHelper.STATUS_SET_DRAFT, db.getSetData(second).getSetStatus());
        // A new offline set starts with three blank cards, all in STATUS_TEMP_ADD.
        assertEquals(3, db.getAllCardDataFromNewSet(second, DbHelper.STATUS_TEMP_ADD).size());
        assertFalse(db.isSetSynced(second));
        assertEquals(asList(second, first), asList(db.getAllMineSetData().get(0).getSetId(),
                db.getAllMineSetData().get(1).getSetId()));

        // A set marked as deleting drops out of my sets, so the count goes from 2 to 1.
        db.updateSetStatus(second, DbHelper.STATUS_SET_DELETING);
        assertEquals(1, db.getAllMineSetData().size());
        // Draft, queued-new and new-not-synced all count as made here and not yet on the server.
        // Just-added does not count.
        for (int s : new int[]{DbHelper.STATUS_SET_DRAFT, DbHelper.STATUS_SET_NEW_IN_QUEUE, DbHelper.STATUS_SET_NEW_NOT_SYNCED})
            assertTrue(DbHelper.isSetCreatedLocallyNotSynced(s));
        assertFalse(DbHelper.isSetCreatedLocallyNotSynced(DbHelper.STATUS_SET_JUST_ADD));
    }

    @Test
    public void cardStatusesDecideWhatIsShownAndSynced() {
        // Round trip through the swipe-undo encoding: each plain status, once encoded, reads as
        // swiped away and decodes back to itself. The plain STATUS_DELETE does not read as swiped
        // away.
        for (int s : new int[]{0, 1, 2, 3, 4, 10, 11}) {
            int undo = DbHelper.getCardStatusDeleting(s);
            assertTrue(DbHelper.isCardRemovedBySwipe(undo));
            assertEquals(s, DbHelper.getCardStatusBeforeDeleting(undo));
        }
        assertFalse(DbHelper.isCardRemovedBySwipe(DbHelper.STATUS_DELETE));

        // Loads set 5 with four cards. Card keys are set id and card id joined by an underscore,
        // so card "a" becomes "5_a".
        Parser.getInstance().loadSetStrToDb(set("5", "T", "t", "{\"card_id\":\"a\"},{\"card_id\":\"b\"},"
                + "{\"card_id\":\"c\"},{\"card_id\":\"d\"}"));
        assertTrue(db.isSetSynced("5"));
        db.setCardStatus("5_a", DbHelper.STATUS_DELETE);
        db.setCardStatus("5_b", DbHelper.STATUS_DELETING);
        db.setCardStatus("5_c", DbHelper.STATUS_UNDO_SYNCED);
        // Any one of the three statuses set above is enough to stop the set counting as synced.
        assertFalse(db.isSetSynced("5"));
        // The deleted card a and the deleting card b are left out, but c in undo-synced stays. The
        // next list also drops c, which leaves only d.
        assertEquals(asList("5_c", "5_d"), db.getAllCardKeyIdsBySetId("5"));
        assertEquals(asList("5_d"), db.getAllCardKeyIdWithNoUndoStatus("5"));
        assertEquals("5_a", db.getAllCardDataInDeleteRequestStatus().get(0).getCardKeyId());
    }

    @Test
    public void profileMergeFollowsTheLocalOnlineIdMaps() {
        // a set made offline, then accepted by the server as 900 (as AddSetJob stores it)
        String local = db.createNewOffLineSet(new SetData());
        // Status 0 on every card, together with the id maps and updateSetDataAfterAdd below, puts
        // the offline set into the state it has once the server has accepted it as 900.
        for (CardData c : db.getAllCardDataBySetId(local)) db.setCardStatus(c.getCardKeyId(), 0);
        SharedPrefs.getInstance().putSetOnlineId(local, "900");
        SharedPrefs.getInstance().putSetLocalId("900", local);
        db.updateSetDataAfterAdd(local, "url", 3);
        // This draft never reached the server, and it must come through the merge untouched.
        String draft = db.createNewOffLineSet(new SetData());
        Parser.getInstance().loadSetStrToDb(set("100", "Old", "2024-03-01 09:00:00", null));
        Parser.getInstance().loadSetStrToDb(set("150", "Same", "2024-03-01 09:00:00", null));
        Parser.getInstance().loadSetStrToDb(set("200", "Gone", "2024-03-01 09:00:00", null));

        // The profile carries the agreement date, the user's own sets, and separate studied and
        // favorite lists. Set 200 is left out on purpose, and 150 keeps its stored time.
        String profile = "{\"meta\":{\"agreementDate\":\"2024-01-01\"},\"sets\":["
                + set("900", "Renamed", "2024-03-02 10:00:00", null) + ","
                + set("100", "Hundred", "2024-03-02 10:00:00", null) + ","
                + set("150", "Same", "2024-03-01 09:00:00", null) + "],"
                + "\"studied\":{\"sets\":[" + set("300", "New", "2024-03-02 10:00:00", null) + "]},"
                + "\"favorites\":{\"sets\":[" + set("100", "Hundred", "2024-03-02 10:00:00", null) + "]}}";
        // Returns the ids of the sets to download, joined by commas, in no order the test relies
        // on. That is why the result is compared as a set.
        String changed = DbHelper.updateUserData(profile);

        // changed: 900 (no local time yet), 100 (newer on the server), 300 (just added)
        assertEquals(new HashSet<>(asList("900", "100", "300")), new HashSet<>(asList(changed.split(","))));
        assertEquals("2024-01-01", SharedPrefs.getInstance().getString(SharedPrefs.USER_AGREEMENT_ACCEPT, ""));
        // Set 200 is missing from the profile, so it is removed. The draft at the next check still
        // survives.
        assertNull(db.getSetData("200"));
        assertNotNull(db.getSetData(draft));
        // The server's 900 is applied to the row under the local id, which takes the new title,
        // and no row is made under 900 itself.
        assertNull(db.getSetData("900"));
        assertEquals("Renamed", db.getSetData(local).getTitle());
        assertEquals(DbHelper.STATUS_SET_NOT_LOADED, db.getSetData(local).getSetStatus());
        assertEquals(DbHelper.STATUS_SET_NOT_LOADED, db.getSetData("300").getSetStatus());
        assertTrue(db.getSetData("300").getStudiedStatus() >= DbHelper.STATUS_STUDIED_IS);
        assertTrue(db.getSetData("100").getFavStatus() >= DbHelper.STATUS_FAV_IS);

        // the download of the changed sets lands under the local id
        Parser.getInstance().prepSetData("[" + set("900", "Renamed", "2024-03-02 10:00:00", "{\"card_id\":\"7\"}")
                + "," + set("100", "Hundred", "2024-03-02 10:00:00", null) + "]");
        // After the download the stored times match the profile, so a second merge finds nothing
        // to fetch.
        assertEquals("", DbHelper.updateUserData(profile));
        // The downloaded 900 was kept as temporary data under the local id. Loading it gives card
        // local_7 and makes the set count as loaded.
        assertTrue(Parser.getInstance().loadSetStrToDb(SetPrefs.getInstance().getSetTempData(local)));
        assertEquals(asList(local + "_7"), db.getAllCardKeyIdsBySetId(local));
        assertEquals(DbHelper.STATUS_SET_LOADED, db.getSetData(local).getSetStatus());
    }
}
