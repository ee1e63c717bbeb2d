/*
 * Finds sync work left in the local database and queues one job per item with the job manager. It
 * runs in six passes, in order: sets in status 7, sets in status 2, sets whose info is not synced,
 * cards in add/edit request status, cards in delete request status, and sets whose card order
 * status is 1. Before queuing, each record's status is changed, for example set 7 to 6, set 2 to 3
 * and card order 1 to 3. All work happens in doInBackground, with no result and no UI callback.
 */
package io.studymode.cram.task;

import android.os.AsyncTask;

import com.path.android.jobqueue.JobManager;

import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.data.SetData;
import io.studymode.cram.job.AddEditJob;
import io.studymode.cram.job.AddSetJob;
import io.studymode.cram.job.DeleteJob;
import io.studymode.cram.job.DeleteSetJob;
import io.studymode.cram.job.ReorderJob;
import io.studymode.cram.job.UpdateSetJob;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;

import java.util.List;

/**
 * Async task that in background thread finds all lost jobs that might not
 * be scheduled before and schedules them. To ensure that all jobs which need to be
 * executed will be dispatched to job manager.
 */

public class ScheduleJobTask extends AsyncTask<Void, Integer, Void> {

    @Override
    protected Void doInBackground(Void... args) {

        JobManager jobManager = App.getInstance().getJobManager();
        List<SetData> setDataList;
        List<CardData> cardDataList;


        //find sets that are set to add state
        setDataList = DatabaseHandler.getInstance().getAllSetDataWithStatus(7);
        // For each set in status 7, its cards in status 1 and in status 4 are reset to 3 before
        // the set job is queued.
        for (SetData setData : setDataList) {

            String setId = setData.getSetId();

            //reset cards data status
            cardDataList = DatabaseHandler.getInstance().getAllCardDataFromNewSet(setData.getSetId(),
                    1);
            for (CardData cardData : cardDataList) {
                DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 3);
            }

            //reset cards data status
            cardDataList = DatabaseHandler.getInstance().getAllCardDataFromNewSet(setData.getSetId(),
                    4);
            for (CardData cardData : cardDataList) {
                DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 3);
            }

            // Info status goes to 3 and the main status from 7 to 6, so the status-7 query above
            // no longer selects this set.
            DatabaseHandler.getInstance().updateSetStatusInfo(setId, 3);
            DatabaseHandler.getInstance().updateSetStatus(setId, 6);

            AppLog.dJob("Schedule Add Set Job with Set Id: " + setId);
            jobManager.addJobInBackground(new AddSetJob(setId));
        }


        // Each set in status 2 moves to 3 and gets one DeleteSetJob; two such sets give two jobs.
        setDataList = DatabaseHandler.getInstance().getAllSetDataWithStatus(2);
        for (SetData setData : setDataList) {
            String setId = setData.getSetId();
            DatabaseHandler.getInstance().updateSetStatus(setId, 3);
            AppLog.dJob("Schedule Delete Set Job with Set Id: " + setId);
            jobManager.addJobInBackground(new DeleteSetJob(setId));
        }

        // Unlike the first pass, only the info status changes here; the main set status is left as
        // it is.
        setDataList = DatabaseHandler.getInstance().getAllSetDataWithInfoNotSynced();
        for (SetData setData : setDataList) {
            String setId = setData.getSetId();
            // The set info moves to status 3 (queued) before the update is queued.
            DatabaseHandler.getInstance().updateSetStatusInfo(setId, 3);
            AppLog.dJob("Schedule Update Set Info Job with Set Id: " + setId);
            jobManager.addJobInBackground(new UpdateSetJob(setId));
        }

        // Cards are queued only when their set has an online id. Cards of offline sets keep their
        // status, so this same query selects them again on a later run.
        cardDataList = DatabaseHandler.getInstance().getAllCardDataInAddEditRequestStatus();
        for (CardData cardData : cardDataList) {
            String setId = cardData.getSetId();
            // The card's set id is mapped to its online id from SharedPrefs for the offline check.
            String onlineSetId = SharedPrefs.getInstance().getSetOnlineId(setId);
            if (!DbHelper.isOffLineSetId(onlineSetId)) {
                AppLog.dJob("Schedule Add or Edit Card with Set Id: " + setId);
                DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 3);
                jobManager.addJobInBackground(new AddEditJob(cardData.getCardKeyId(), setId));
            }
        }


        // Delete requests are queued without the offline check, and the card moves to status 6
        // rather than 3.
        cardDataList = DatabaseHandler.getInstance().getAllCardDataInDeleteRequestStatus();
        for (CardData cardData : cardDataList) {
            AppLog.dJob("Schedule Delete Card with Set Id: " + cardData.getSetId());
            DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 6);
            jobManager.addJobInBackground(new DeleteJob(cardData.getCardKeyId(), cardData.getSetId()));
        }


        // Every set is checked here, because the card order status is read from DbXml for each set
        // id.
        setDataList = DatabaseHandler.getInstance().getAllSetData();
        for (SetData setData : setDataList) {
            String setId = setData.getSetId();
            if (DbXml.getInstance().getSetCardOrderStatus(setId) == 1) {
                AppLog.dJob("Schedule Set Card Order with Set Id: " + setId);
                DbXml.getInstance().putSetCardOrderStatus(setId, 3);
                jobManager.addJobInBackground(new ReorderJob(setId));
            }
        }

        return null;
    }
}
