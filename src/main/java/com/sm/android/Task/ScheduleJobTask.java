/*
 * Scans the local database for sets and cards waiting to be synced and queues one background job
 * for each on the app's JobManager. Before each job is queued, the item's status is changed, which
 * moves it out of the status that the status-based queries select. The passes run in order: new
 * sets, deleted sets, set info updates, card adds or edits, card deletes, then card reorders.
 */
package com.sm.android.Task;

import android.os.AsyncTask;

import com.path.android.jobqueue.JobManager;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Data.DbXml;
import com.sm.android.Data.SetData;
import com.sm.android.JobQueue.AddEditJob;
import com.sm.android.JobQueue.AddSetJob;
import com.sm.android.JobQueue.DeleteJob;
import com.sm.android.JobQueue.DeleteSetJob;
import com.sm.android.JobQueue.ReorderJob;
import com.sm.android.JobQueue.UpdateSetJob;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.App;
import com.sm.android.Utils.AppLog;

import java.util.List;

public class ScheduleJobTask extends AsyncTask<Void, Integer, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        JobManager jobManager = App.getInstance().getJobManager();
        DatabaseHandler db = DatabaseHandler.getInstance();

        //Sets in status 7: schedule adding them
        List<SetData> setDataList = db.getAllSetDataWithStatus(7);
        // For each new set, its cards in status 1 and 4 move to 3 and its info status moves to 3
        // before the set itself goes to 6 and AddSetJob is queued.
        for (SetData setData : setDataList) {
            //Move the set's cards in status 1 and 4 to status 3
            String setLocalId = setData.getSetId();
            List<CardData> cardDataList = db.getAllCardDataFromNewSet(setData.getSetId(), 1);
            for (CardData cardData : cardDataList) {
                db.setCardStatus(cardData.getCardKeyId(), 3);
            }

            cardDataList = db.getAllCardDataFromNewSet(setData.getSetId(), 4);
            for (CardData cardData : cardDataList) {
                db.setCardStatus(cardData.getCardKeyId(), 3);
            }

            //Update Set Info Status to 3
            db.updateSetStatusInfo(setLocalId, 3);

            //Change status of SET data to 6
            db.updateSetStatus(setLocalId, 6);

            //Schedule AddSetJob
            AppLog.dJob("Schedule Add Set Job with Set Id: " + setLocalId);
            AddSetJob addSetJob = new AddSetJob(setLocalId);
            // addJobInBackground returns without waiting, so jobs run after this loop moves on,
            // possibly after this task ends.
            jobManager.addJobInBackground(addSetJob);
        }

        //Sets in status 2: schedule deleting them
        setDataList = db.getAllSetDataWithStatus(2);
        // Sets marked for deletion go to status 3 before DeleteSetJob is queued.
        for (SetData setData : setDataList) {
            String setId = setData.getSetId();

            //Change status of SET data to 3
            db.updateSetStatus(setId, 3);

            //Schedule Delete Set Job
            AppLog.dJob("Schedule Delete Set Job with Set Id: " + setId);
            DeleteSetJob deleteSetJob = new DeleteSetJob(setId);
            jobManager.addJobInBackground(deleteSetJob);
        }

        //Update set info status
        setDataList = db.getAllSetDataWithInfoNotSynced();
        // Each set whose info is not synced gets info status 3 and an UpdateSetJob.
        for (SetData setData : setDataList) {
            String setId = setData.getSetId();

            //Change info status of SET data to 3
            db.updateSetStatusInfo(setId, 3);

            //Schedule Update Set Info Job
            AppLog.dJob("Schedule Update Set Info Job with Set Id: " + setId);
            UpdateSetJob updateSetJob = new UpdateSetJob(setId);
            jobManager.addJobInBackground(updateSetJob);
        }

        List<CardData> cardDataList = db.getAllCardDataInAddEditRequestStatus();
        for (CardData cardData : cardDataList) {
            String _setId = cardData.getSetId();
            String serverSetId = SharedPrefs.getInstance().getSetOnlineId(_setId);

            // A card whose set has only an offline id keeps its status and gets no job, so a later
            // run can schedule it once the set has a server id.
            if (DbHelper.isOffLineSetId(serverSetId)) {
                continue;
            }

            AppLog.dJob("Schedule Add or Edit Card with Set Id: " + _setId);
            db.setCardStatus(cardData.getCardKeyId(), 3);
            AddEditJob addEditJob = new AddEditJob(cardData.getCardKeyId(), _setId);
            jobManager.addJobInBackground(addEditJob);
        }

        cardDataList = db.getAllCardDataInDeleteRequestStatus();
        for (CardData cardData : cardDataList) {
            AppLog.dJob("Schedule Delete Card with Set Id: " + cardData.getSetId());
            // Deleted cards go to status 6, not the 3 used for adds and edits.
            db.setCardStatus(cardData.getCardKeyId(), 6);
            DeleteJob deleteJob = new DeleteJob(cardData.getCardKeyId(), cardData.getSetId());
            jobManager.addJobInBackground(deleteJob);
        }

        // Every set is checked; only a card-order status of 1 in DbXml is scheduled, and it is set
        // to 3 before ReorderJob is queued.
        List<SetData> setDatas = db.getAllSetData();
        for (SetData setData : setDatas) {
            String setId = setData.getSetId();
            int status = DbXml.getInstance().getSetCardOrderStatus(setId);
            if(status == 1){
                AppLog.dJob("Schedule Set Card Order with Set Id: " + setId);
                DbXml.getInstance().putSetCardOrderStatus(setId,3);
                ReorderJob reorderJob = new ReorderJob(setId);
                jobManager.addJobInBackground(reorderJob);
            }
        }

        return null;
    }
}
