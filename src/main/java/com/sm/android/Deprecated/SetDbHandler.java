/*
 * Stores JSON text per set id in a single SQLite table through one shared helper instance. Callers
 * get the helper from getInstance. addSetJsonData writes rows and replaces any row with the same
 * id. Rows are read back either singly as a string or all at once as SetJsonData objects built
 * from cursor rows. Reads depend on the column order set_id then data, which both setColumns and
 * the table definition keep and which SetJsonData reads by position. beginTrans and endTrans wrap
 * a batch of writes and are meant to be called as a pair.
 */
package com.sm.android.Deprecated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sm.android.Utils.App;

import java.util.ArrayList;
import java.util.List;

public class SetDbHandler extends SQLiteOpenHelper {
	
	/**
	 * Created on the first getInstance call and reused by every later call, so all callers share
	 * one helper and its database connection.
	 */
	private static SetDbHandler mInstance = null;
	
	// Database name and version
    private static final String DATABASE_NAME = "set.db";
    private static final int DATABASE_VERSION = 1;
    
    // Table name
    private static final String TABLE_SETS = "sets_data";
    
    // Table columns
    private static final String SET_ID = "set_id";
    private static final String JSON_DATA = "data";
    
    // Table create statement
    private String CREATE_SETS_TABLE = "CREATE TABLE " + TABLE_SETS + "("
    		+ SET_ID + " TEXT PRIMARY KEY," + JSON_DATA + " TEXT" + ")";
    
    /**
     * Order must stay set_id then data, because SetJsonData reads column 0 as the id and column 1
     * as the JSON.
     */
    private final String[] setColumns = {
    		SET_ID, JSON_DATA
    };
	
	private SetDbHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
     * Mutex lock for DB access
     */
    public static synchronized SetDbHandler getInstance() {
        if (mInstance == null) {
            // Built from the application context rather than an Activity, so the long-lived
            // singleton does not hold a screen.
            Context context = App.getInstance().getApplicationContext();
            mInstance = new SetDbHandler( context );
        }
        return (SetDbHandler) mInstance;
    }
    
	 @Override
	    public void onCreate(SQLiteDatabase sqLiteDatabase) {
	        sqLiteDatabase.execSQL(CREATE_SETS_TABLE);
	    }
	    
	    @Override
	    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
	        // Upgrading discards every stored row: the table is dropped and recreated empty.
	        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_SETS);
	        onCreate(sqLiteDatabase);
	    }
	    
	public void beginTrans() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
    }
    
    public void endTrans() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Always marks the transaction successful, so every write since beginTrans is committed.
        db.setTransactionSuccessful();
        db.endTransaction();
    }
    
    public void dropTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes all rows but keeps the table, unlike onUpgrade.
        db.delete(TABLE_SETS, null, null);
    }
    
    public void closeDb(){
    	SQLiteDatabase db = this.getReadableDatabase();
    	if(db != null && db.isOpen())
    		db.close();
    }
    
    private ContentValues getSetDataContentValues(SetJsonData setData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SET_ID, setData.getSetId());
        initialValues.put(JSON_DATA, setData.getJsonData());
        return initialValues;
    }
    
    private ContentValues getSetContentValues(String setId, String jsonData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SET_ID, setId);
        initialValues.put(JSON_DATA, jsonData);
        return initialValues;
    }
    
    private ContentValues getSetUpdatedContentValues(String jsonData) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(JSON_DATA, jsonData);
        return initialValues;
    }
    
    public String getSetJsonData(String setId){
    	String jsonData = null;
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cursor = db.query(TABLE_SETS, setColumns, SET_ID + "=?", new String[]{setId}, null, null, null, null);
    	 if (cursor != null) {
             try {
                 // Because set_id is the primary key the count is 0 or 1; with 0 the method falls
                 // through and returns null.
                 if (cursor.getCount() != 0) {
                     cursor.moveToFirst();
                     SetJsonData set = new SetJsonData(cursor);
                     jsonData = set.getJsonData();
                     return jsonData;
                 }
             } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
             }
         } else {
             if (cursor != null) {
            	 cursor.close();
             }
         }
    	
    	return jsonData;
    }
    
    public void addSetJsonData(String setId, String jsonData) {
        SQLiteDatabase db = this.getWritableDatabase();
        // CONFLICT_REPLACE makes this an upsert: adding an existing id overwrites its JSON instead
        // of failing.
        db.insertWithOnConflict(TABLE_SETS, null, getSetContentValues(setId, jsonData), SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    public List<SetJsonData> getAllSetJsonData() {
        List<SetJsonData> allSetsJsonData = new ArrayList<SetJsonData>();

        // SELECT * returns columns in table order, set_id then data, matching the positions
        // SetJsonData reads.
        String selectQuery = "SELECT * FROM " + TABLE_SETS;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            // On an empty table moveToFirst is false and an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    SetJsonData items = new SetJsonData(cursor);
                    allSetsJsonData.add(items);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }

        return allSetsJsonData;
    }
}
