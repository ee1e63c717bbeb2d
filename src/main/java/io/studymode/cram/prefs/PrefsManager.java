/*
 * Moves each set's temporary data into the SetPrefs file, choosing the source by the version
 * number stored under "cram.prefs.version" in SharedPrefs, then records version 3 so later calls
 * copy nothing. Version 0 reads from SharedPrefs and version 2 from the SetDbHandler table; 3 and
 * any other number copy nothing.
 */
package io.studymode.cram.prefs;

import java.util.List;

import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.deprecated.SetDbHandler;
import io.studymode.cram.deprecated.SetJsonData;
import io.studymode.cram.util.AppLog;

public class PrefsManager {

    private static void migrateFromDefaultVersion() {
        List<SetData> setData = DatabaseHandler.getInstance().getAllSetData();
        for (SetData data : setData) {
            String setId = data.getSetId();

            String setTempData = SharedPrefs.getInstance().getSetTempData(setId);
            // Staged only; the SharedPrefs copy is blanked rather than removed, and both files are
            // applied once after the loop, SetPrefs first.
            SetPrefs.getInstance().saveSetTempDataNoCommit(setId, setTempData);
            // to reduce storage use
            SharedPrefs.getInstance().saveSetTempDataNoCommit(setId, "");
        }

        // transfer prefs from shared to set
        SetPrefs.getInstance().commit();

        // update shared preferences
        SharedPrefs.getInstance().commit();
    }

    private static void migrateFromVersionTwo() {
        List<SetJsonData> setJsonData = SetDbHandler.getInstance().getAllSetJsonData();
        for (SetJsonData data : setJsonData) {
            String setId = data.getSetId();
            String setTempData = data.getJsonData();
            // Rows are staged, then applied before the table is dropped, so the copy is handed to
            // SetPrefs before its source goes.
            SetPrefs.getInstance().saveSetTempDataNoCommit(setId, setTempData);
        }

        // transfer prefs from shared to set
        SetPrefs.getInstance().commit();

        // drop table
        SetDbHandler.getInstance().dropTable();
        SetDbHandler.getInstance().closeDb();
    }

    public static void migrateSharedToSet() {
        long beginMillis = System.currentTimeMillis();

        int currentVersion = SharedPrefs.getInstance().getInt("cram.prefs.version", 0);
        switch (currentVersion) {
            // version zero is default value
            case 0:
                migrateFromDefaultVersion();
                break;

            case 2:
                migrateFromVersionTwo();
                break;

            case 3:
                // do nothing
                break;

        }

        // Reached for every stored version, including numbers with no case, so those also end at 3
        // without migrating.
        SharedPrefs.getInstance().putInt("cram.prefs.version", 3);

        AppLog.dJob("Time to migrate set " + (System.currentTimeMillis() - beginMillis));
    }
}
