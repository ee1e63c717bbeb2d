package io.studymode.cram.job;

import static org.junit.Assert.assertEquals;

import io.studymode.cram.TestState;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.util.Parser;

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
        new DeleteSetJob("42").onCancel();
        // ScheduleJobTask queues a DeleteSetJob again for sets in this status
        assertEquals("42", db.getAllSetDataWithStatus(DbHelper.STATUS_SET_DELETE).get(0).getSetId());
    }
}
