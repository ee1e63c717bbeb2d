/*
 * Upgrades stored set data based on the version number kept in SharedPrefs, then stamps
 * CURRENT_VERSION. Version 0 moves each set's temp data from SharedPrefs into SetPrefs and blanks
 * the old copy. Version 2 copies JSON rows from the old set table into SetPrefs and then drops
 * that table. Any other version, including 1, copies nothing. The version is rewritten to 3 at the
 * end, so later calls copy nothing.
 */
package com.sm.android.Prefs;

import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.Deprecated.SetDbHandler;
import com.sm.android.Deprecated.SetJsonData;
import com.sm.android.Utils.AppLog;

import java.util.List;

public class PrefsManager {
    public static void migrateSharedToSet() {
        long startTime = System.currentTimeMillis();

        int version = SharedPrefs.getInstance().getInt(SharedPrefs.PREFS_VERSION, SharedPrefs.DEFAULT_VERSION);

        if (version == SharedPrefs.DEFAULT_VERSION) {
            migrateFromDefaultVersion();
        }

        switch (version) {
            case 1:
                break;
            case 2:
                migrateFromVersionTwo();
                break;
            default:
                break;
        }

        SharedPrefs.getInstance().putInt(SharedPrefs.PREFS_VERSION, SharedPrefs.CURRENT_VERSION);
        AppLog.dJob("Time to migrate set " + (System.currentTimeMillis() - startTime));
    }

    private static void migrateFromDefaultVersion() {
        // Writes are staged with the NoCommit savers, and each file is applied once after the
        // loop. Set ids come from the database list, so a set missing from it keeps its old
        // SharedPrefs data.
        List<SetData> setDatas = DatabaseHandler.getInstance().getAllSetData();
        for (SetData data : setDatas) {
            String setId = data.getSetId();
            String setDataStr = SharedPrefs.getInstance().getSetTempData(setId);
            SetPrefs.getInstance().saveSetTempDataNoCommit(setId, setDataStr);
            SharedPrefs.getInstance().saveSetTempDataNoCommit(setId, "");
        }
        SetPrefs.getInstance().commit();
        SharedPrefs.getInstance().commit();
    }

    private static void migrateFromVersionTwo() {
        List<SetJsonData> data = SetDbHandler.getInstance().getAllSetJsonData();
        for (SetJsonData setData : data) {
            String setId = setData.getSetId();
            SetPrefs.getInstance().saveSetTempDataNoCommit(setData.getSetId(), setData.getJsonData());
        }
        // SetPrefs is committed before the table is dropped and the database closed.
        SetPrefs.getInstance().commit();
        SetDbHandler.getInstance().dropTable();
        SetDbHandler.getInstance().closeDb();
    }
}
