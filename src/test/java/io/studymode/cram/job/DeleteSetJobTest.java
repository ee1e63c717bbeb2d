/*
 * Checks that cancelling a delete, reorder or multi-card delete job puts the stored status back to
 * a state from which it is retried later.
 */
package io.studymode.cram.job;

import static org.junit.Assert.assertEquals;

import io.studymode.cram.TestState;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.util.Parser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteSetJobTest {

    @Test
    public void failedDeleteIsLeftForTheNextSync() {
        TestState.reset();
        DatabaseHandler db = DatabaseHandler.getInstance();
        Parser.getInstance().loadSetStrToDb("{\"set_id\":\"42\",\"cards\":[]}");
        db.updateSetStatus("42", DbHelper.STATUS_SET_DELETING);
        // The set was in STATUS_SET_DELETING, and cancelling moves it to STATUS_SET_DELETE.
        new DeleteSetJob("42").onCancel();
        // ScheduleJobTask queues a DeleteSetJob again for sets in this status
        assertEquals("42", db.getAllSetDataWithStatus(DbHelper.STATUS_SET_DELETE).get(0).getSetId());
    }

    @Test
    public void failedReorderAndCardDeleteAreLeftForTheNextSync() {
        TestState.reset();
        DatabaseHandler db = DatabaseHandler.getInstance();
        Parser.getInstance().loadSetStrToDb("{\"set_id\":\"42\",\"cards\":[{\"card_id\":\"7\",\"front\":\"a\"}]}");
        DbXml.getInstance().putSetCardOrderStatus("42", 2);
        // Cancelling the reorder moves the card-order status from 2 back to 1.
        new ReorderJob("42").onCancel();
        assertEquals(1, DbXml.getInstance().getSetCardOrderStatus("42"));
        String card = DbHelper.getCardKeyId("42", "7");
        db.setCardStatus(card, 6);
        // Cancelling the multi-card delete moves the card's status from 6 to 5.
        new MultiDeleteJob("42", List.of(card)).onCancel();
        assertEquals(5, db.getCardStatus(card));
    }
}
