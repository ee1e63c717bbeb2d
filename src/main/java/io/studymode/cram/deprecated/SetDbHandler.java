/*
 * Stores each set's JSON text in one SQLite table keyed by set id, through a single shared helper
 * instance. Writers call addSetJsonData, which replaces any row with the same id. Readers get
 * either every row wrapped as SetJsonData or only the JSON text for one id. Bulk writes can be
 * grouped by calling beginTrans before and endTrans after, which commits whatever beginTrans
 * opened. Any schema version change discards all stored rows.
 */
package io.studymode.cram.deprecated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.studymode.cram.util.App;

import java.util.ArrayList;
import java.util.List;

public class SetDbHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "set.db";

    private static final String TABLE_SETS = "sets_data";

    private static final String SET_ID = "set_id";

    private static final String JSON_DATA = "data";

    //************************************************************
    // DATABASE TABLE CREATION STATEMENT
    //************************************************************
    private String CREATE_SETS_TABLE = "CREATE TABLE " + TABLE_SETS + "(" + SET_ID + " TEXT PRIMARY KEY," + JSON_DATA + " TEXT)";
    //************************************************************
    // COLUMNS
    //************************************************************
    private final String[] setColumns = {SET_ID, JSON_DATA};

    // database version
    private static final int DATABASE_VERSION = 1;

    // singleton database
    private static SetDbHandler mInstance;

    /**
     * Private so that instances come only from getInstance; the version number passed here decides
     * whether onCreate or onUpgrade runs.
     */
    private SetDbHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads making the first call cannot each build a helper; after
     * that, the one instance kept in the static field is returned every time.
     */
    public static synchronized SetDbHandler getInstance() {

        if (mInstance == null) {
            // use the application context, which will ensure that you don't accidentally leak an Activity's context
            Context context = App.getInstance().getApplicationContext();
            mInstance = new SetDbHandler(context);
        }
        return mInstance;
    }

    private ContentValues getSetContentValues(String setId, String jsonData) {
        ContentValues set = new ContentValues();
        set.put(SET_ID, setId);
        set.put(JSON_DATA, jsonData);
        return set;
    }

    private ContentValues getSetDataContentValues(SetJsonData setJsonData) {
        ContentValues set = new ContentValues();
        set.put(SET_ID, setJsonData.getSetId());
        set.put(JSON_DATA, setJsonData.getJsonData());
        return set;
    }

    private ContentValues getSetUpdatedContentValues(String jsonData) {
        ContentValues set = new ContentValues();
        set.put(JSON_DATA, jsonData);
        return set;
    }


    public void addSetJsonData(String setId, String jsonData) {
        SQLiteDatabase db = getWritableDatabase();

        // CONFLICT_REPLACE makes this an upsert: set_id is the primary key, so saving id "a" twice
        // leaves one row holding the second JSON.
        db.insertWithOnConflict(TABLE_SETS, null, getSetContentValues(setId, jsonData), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void beginTrans(){
        SQLiteDatabase db = getWritableDatabase();
        // Opens a transaction on the shared writable connection, and it stays open until endTrans
        // is called.
        db.beginTransaction();
    }

    public void closeDb() {
        SQLiteDatabase db = getReadableDatabase();

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    public void dropTable() {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row but keeps the table itself, so later inserts need no re-creation.
        db.delete(TABLE_SETS, null, null);
    }

    public void endTrans() {
        SQLiteDatabase db = getWritableDatabase();
        // Marks the transaction successful before ending it, so the work done since beginTrans is
        // always committed and never rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public List<SetJsonData> getAllSetJsonData() {
        List<SetJsonData> setJsonDatas = new ArrayList<>();

        String query = "SELECT * FROM " + TABLE_SETS;
        SQLiteDatabase db = getReadableDatabase();
        // SELECT * returns columns in table-definition order, set_id then data, which matches the
        // fixed indexes 0 and 1 that SetJsonData reads.
        Cursor cursor = db.rawQuery(query, null);

        try {
            // On an empty table moveToFirst returns false, so the caller gets an empty list, not
            // null.
            if (cursor.moveToFirst()) {
                do {
                    SetJsonData setJsonData = new SetJsonData(cursor);
                    setJsonDatas.add(setJsonData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return setJsonDatas;
    }

    public String getSetJsonData(String setId) {

        SQLiteDatabase db = getReadableDatabase();

        String jsonData = null;

        // setColumns keeps the same set_id, data order that SetJsonData reads by index, and the id
        // is bound as a selection argument instead of being concatenated into the SQL.
        Cursor cursor = db.query(TABLE_SETS, setColumns, "set_id=?", new String[]{setId}, null, null, null, null);
        try {
            // Because set_id is the primary key there is at most one matching row; when there is
            // none, jsonData stays null and null is returned.
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();

                jsonData = new SetJsonData(cursor).getJsonData();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return jsonData;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SETS_TABLE);
    }

    /**
     * Any version change drops the table together with its data and then rebuilds the empty
     * schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETS);

        // Create tables again
        onCreate(db);
    }
}
