/*
 * Stores flashcard sets and their cards in a local SQLite database through one shared
 * SQLiteOpenHelper instance. There are two tables: sets, keyed by set id, and cards, keyed by a
 * key id built by DbHelper and linked to their set only through the card_set_id text column.
 * Server-shaped Set and Card objects are turned into SetData and CardData rows by loadSetToDb and
 * addCardsFromSet, and turned back into a Set by getSetJson. Progress is tracked in integer status
 * and rank columns, which the query methods filter against fixed values. Every method takes the
 * database object cached by the helper, so callers share one connection, and beginTrans and
 * endTrans can wrap several calls on one thread in a single transaction.
 */
package com.sm.android.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sm.android.GsonWrapper.Card;
import com.sm.android.GsonWrapper.Set;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.App;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Create it only through getInstance. Each public method opens its own cursor or write and leaves
 * the connection open for the next caller.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * The one helper returned by both getInstance overloads. It is created lazily under the class
     * lock and is never reset, so closeDb closes the database but keeps this object.
     */
    private static DatabaseHandler mInstance = null;

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, which drops both
     * tables and recreates them empty.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "cram.db";
    /**
     * Primary key of the cards table. It is built by DbHelper.getCardKeyId from a local set id and
     * a card id, as in createNewOffLineSet and addCardsFromSet, and is separate from the card id
     * stored in CARD_ID.
     */
    private static final String KEY_ID = "key_id";

    // Sets table columns
    private static final String SET_ID = "set_id";
    private static final String SET_TITLE = "title";
    private static final String SET_SUBJECT = "subject";
    private static final String SET_DESCRIPTION = "description";
    private static final String SET_URL = "url";
    private static final String SET_CARD_COUNT = "card_count";
    private static final String SET_LANG_FRONT = "lang_front";
    private static final String SET_LANG_BACK = "lang_back";
    private static final String SET_LANG_HINT = "lang_hint";
    private static final String SET_SCORE = "score";
    private static final String SET_VIEWS = "views";
    private static final String SET_HAS_IMAGE = "has_image";
    private static final String SET_CREATED = "created";
    private static final String SET_LAST_MODIFIED = "last_modified";
    private static final String SET_ACCESS = "access";
    /**
     * The mine, studied and fav columns act as ranks. The list queries keep values of 1 or more
     * and sort them descending, and createNewOffLineSet gives a new set the current maximum plus
     * one, so the newest entry sorts first and 0 keeps a set out of that list.
     */
    private static final String SET_MINE_STATUS = "is_mine";
    private static final String SET_STUDIED_STATUS = "is_studied";
    private static final String SET_FAV_STATUS = "is_fav";
    /**
     * getAllMineSetData, getAllSetDataStudied and getAllFavSetData hide sets whose status is 2 or
     * 3. createNewOffLineSet stores 5, loadSetToDb stores 0, updateOrAddSetWithSetType inserts
     * with 4, and updateSetDataAfterAdd resets the status to 0.
     */
    private static final String SET_STATUS = "set_status";
    /**
     * getAllSetDataWithInfoNotSynced selects rows where this is 1 and the set status is 0.
     * updateSetDataAfterAdd puts both back to 0.
     */
    private static final String SET_INFO_STATUS = "set_info_status";

    // Cards table columns
    private static final String CARD_ID = "card_id";
    private static final String CARD_FRONT = "card_front";
    private static final String CARD_BACK = "card_back";
    private static final String CARD_HINT = "card_hint";
    private static final String CARD_FRONT_IMAGE = "card_front_image";
    private static final String CARD_BACK_IMAGE = "card_back_image";
    private static final String CARD_HINT_IMAGE = "card_hint_image";
    private static final String CARD_LAST_MODIFIED = "card_last_modified";
    /**
     * Queries filter on fixed values of this column. Statuses 5, 6 and 12 are left out of the card
     * listings, values of 20 or more are picked up by the undo queries, 1 and 2 by
     * getAllCardDataInAddEditRequestStatus, and only 0 counts as synced in isSetSynced. Cards
     * loaded from a Set start at 0 and blank offline cards at 10.
     */
    private static final String CARD_STATUS = "card_status";
    /**
     * This is a plain text copy of sets.set_id with no foreign key. Deleting a set row does not
     * touch its cards; deleteAllCardDataBySetID removes them.
     */
    private static final String CARD_SET_ID = "card_set_id";
    private static final String CARD_ONLINE_ID = "card_online_id";
    /**
     * The card's position inside its set. The listing queries sort on it ascending,
     * addCardsFromSet and createNewOffLineSet number cards from 0, and getMaxCardOrder returns the
     * highest value.
     */
    private static final String CARD_ORDER = "card_order";
    private static final String CARD_FRONT_AUDIO = "card_front_audio";
    private static final String CARD_BACK_AUDIO = "card_back_audio";
    private static final String CARD_HINT_AUDIO = "card_hint_audio";
    private static final String CARD_FRONT_IMAGE_ID = "card_front_image_id";
    private static final String CARD_BACK_IMAGE_ID = "card_back_image_id";
    private static final String CARD_HINT_IMAGE_ID = "card_hint_image_id";
    private static final String STANDARD_PROCESS = "standard_process";
    private static final String STANDARD_SEEN = "standard_seen";
    private static final String CRAM_BUCKET = "cram_bucket";
    private static final String CRAM_SEEN = "cram_seen";

    // Sets table name
    private static final String TABLE_SETS = "sets";
    /**
     * Keep the column order identical to setColumns. getAllSetData reads with SELECT *, which
     * returns columns in table order, and passes that cursor to the same SetData(cursor)
     * constructor as the projected queries.
     */
    private String CREATE_SETS_TABLE =
            "CREATE TABLE " + TABLE_SETS +"("
                    + SET_ID + " TEXT PRIMARY KEY,"
                    + SET_TITLE + " TEXT,"
                    + SET_SUBJECT + " TEXT,"
                    + SET_DESCRIPTION + " TEXT,"
                    + SET_URL + " TEXT,"
                    + SET_CARD_COUNT + " INTEGER,"
                    + SET_LANG_FRONT + " TEXT,"
                    + SET_LANG_BACK + " TEXT,"
                    + SET_LANG_HINT + " TEXT,"
                    + SET_SCORE + " REAL,"
                    + SET_VIEWS + " INTEGER,"
                    + SET_HAS_IMAGE + " INTEGER,"
                    + SET_CREATED + " TEXT,"
                    + SET_LAST_MODIFIED + " TEXT,"
                    + SET_ACCESS + " TEXT,"
                    + SET_MINE_STATUS + " INTEGER,"
                    + SET_STUDIED_STATUS + " INTEGER,"
                    + SET_FAV_STATUS + " INTEGER,"
                    + SET_STATUS + " INTEGER,"
                    + SET_INFO_STATUS + " INTEGER"
                    + ")";

    /**
     * Projection shared by every set query. It lists the same columns in the same order as
     * CREATE_SETS_TABLE.
     */
    private final String[] setColumns = new String[] {
            SET_ID, SET_TITLE, SET_SUBJECT, SET_DESCRIPTION, SET_URL, SET_CARD_COUNT, SET_LANG_FRONT,
            SET_LANG_BACK, SET_LANG_HINT, SET_SCORE, SET_VIEWS, SET_HAS_IMAGE, SET_CREATED,
            SET_LAST_MODIFIED, SET_ACCESS, SET_MINE_STATUS, SET_STUDIED_STATUS, SET_FAV_STATUS,
            SET_STATUS, SET_INFO_STATUS
    };

    // Cards table name
    private static final String TABLE_CARDS = "cards";
    /**
     * Keep the column order identical to cardColumns, because every card query builds CardData
     * from a cursor with this projection.
     */
    private String CREATE_CARDS_TABLE =
            "CREATE TABLE " + TABLE_CARDS + "("
                    + KEY_ID + " TEXT PRIMARY KEY,"
                    + CARD_ID + " TEXT,"
                    + CARD_FRONT + " TEXT,"
                    + CARD_BACK + " TEXT,"
                    + CARD_HINT + " TEXT,"
                    + CARD_FRONT_IMAGE + " TEXT,"
                    + CARD_BACK_IMAGE + " TEXT,"
                    + CARD_HINT_IMAGE + " TEXT,"
                    + CARD_LAST_MODIFIED + " TEXT,"
                    + CARD_STATUS + " INTEGER,"
                    + CARD_SET_ID + " TEXT,"
                    + CARD_ONLINE_ID + " TEXT,"
                    + CARD_ORDER + " INTEGER,"
                    + CARD_FRONT_AUDIO + " TEXT,"
                    + CARD_BACK_AUDIO + " TEXT,"
                    + CARD_HINT_AUDIO + " TEXT,"
                    + CARD_FRONT_IMAGE_ID + " TEXT,"
                    + CARD_BACK_IMAGE_ID + " TEXT,"
                    + CARD_HINT_IMAGE_ID + " TEXT,"
                    + STANDARD_PROCESS + " TEXT,"
                    + STANDARD_SEEN + " INTEGER,"
                    + CRAM_BUCKET + " INTEGER,"
                    + CRAM_SEEN + " INTEGER"
                    + ")";

    /**
     * Projection for full card reads. It lists the same columns in the same order as
     * CREATE_CARDS_TABLE, starting with KEY_ID.
     */
    private final String[] cardColumns = new String[] {
            KEY_ID, CARD_ID, CARD_FRONT, CARD_BACK,
            CARD_HINT, CARD_FRONT_IMAGE, CARD_BACK_IMAGE, CARD_HINT_IMAGE, CARD_LAST_MODIFIED,
            CARD_STATUS, CARD_SET_ID, CARD_ONLINE_ID, CARD_ORDER,
            CARD_FRONT_AUDIO, CARD_BACK_AUDIO, CARD_HINT_AUDIO, CARD_FRONT_IMAGE_ID,
            CARD_BACK_IMAGE_ID, CARD_HINT_IMAGE_ID,
            STANDARD_PROCESS, STANDARD_SEEN,
            CRAM_BUCKET, CRAM_SEEN
    };

    /**
     * Single-column projection for the key-list queries, which read the key from column index 0.
     */
    private final String[] cardKeyIdCol = new String[] {
            KEY_ID
    };

    /**
     * Passing a null factory gives the default cursor. The helper opens the file lazily on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The context passed on the first call is kept for the life of the process, and contexts
     * passed later are ignored. Because the method is synchronized, two threads cannot create two
     * helpers.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if ( null==mInstance){
            mInstance = new DatabaseHandler(context);
        }
        return mInstance;
    }

    /**
     * Once either overload has created the instance, both return that same object.
     */
    public static synchronized DatabaseHandler getInstance() {
        // Use the application context so no Activity's context is leaked
        if ( null==mInstance){
            Context context = App.getInstance().getApplicationContext();
            mInstance = new DatabaseHandler(context);
        }
        return mInstance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet. The two tables
     * have no constraints between them, so the creation order does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CARDS_TABLE);
        db.execSQL(CREATE_SETS_TABLE);
    }

    /**
     * oldVersion and newVersion are ignored. Every version change drops all local sets and cards
     * and starts again with empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETS);

        onCreate(db); // Create tables again
    }

    /**
     * Because the helper hands out the same database object every time, later write calls on the
     * same thread join this transaction. Each call must be matched by endTrans.
     */
    public void beginTrans() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * Always marks the transaction successful, so the work done since beginTrans commits. If this
     * transaction is nested inside another, the outer transaction decides whether it is finally
     * committed.
     */
    public void endTrans() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /** Deleting all the records from the tables */
    public void dropTables(){
        // Deletes cards first and then sets, as two separate statements outside any transaction.
        // Both tables and their schemas remain.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CARDS, null, null);
        db.delete(TABLE_SETS, null, null);
    }

    public void deleteAllRowsSetsTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SETS, null, null);
    }

    public void deleteAllRowsCardsTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CARDS, null, null);
    }

    /**
     * getReadableDatabase may open the database only so it can be closed. Any later call to a
     * method of this class opens it again through the helper.
     */
    public void closeDb() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Builds a server-shaped Set from the local set row and its visible cards: those not in status
     * 5, 6 or 12, in CARD_ORDER order. The local rank and status columns are not copied to the
     * Set.
     */
    public Set getSetJson(String localSetId) {
        SetData setData = getSetData(localSetId);
        List<CardData> cardsList = getAllCardDataBySetId(localSetId);
        Set set = new Set();
        set.set_id = setData.getSetId();
        set.title = setData.getTitle();
        set.subject = setData.getSubject();
        set.description = setData.getDescription();
        set.url = setData.getUrl();
        set.card_count = setData.getCardCount();
        set.lang_front = setData.getLangFront();
        set.lang_back = setData.getLangBack();
        set.lang_hint = setData.getLangHint();
        set.score = setData.getScore();
        set.views = setData.getViews();
        set.has_image = setData.getHasImage();
        set.created = setData.getCreated();
        set.last_modified = setData.getLastModified();
        set.access = setData.getAccess();
        // The array is sized to the list, so the cards keep their order. A set with no visible
        // cards gets an empty array, not null.
        set.cards = new Card[cardsList.size()];
        for (int i = 0; i < cardsList.size(); i++) {
            Card card = new Card();
            card.card_id = cardsList.get(i).getCardId();
            card.front = cardsList.get(i).getFrontStr();
            card.back = cardsList.get(i).getBackStr();
            card.hint = cardsList.get(i).getHintStr();
            card.image_front = cardsList.get(i).getImageFrontUrl();
            // The back image URL is stored in the Card's image_url field. Audio, order and status
            // are not copied to the Card.
            card.image_url = cardsList.get(i).getImageBackUrl();
            card.image_hint = cardsList.get(i).getImageHintUrl();
            card.last_modified = cardsList.get(i).getLastModified();
            set.cards[i] = card;
        }
        return set;
    }

    /** SET TABLE OPERATIONS */

    private ContentValues getSetDataContentValues(SetData setData) {
        ContentValues values = new ContentValues();
        values.put(SET_ID, setData.getSetId());
        values.put(SET_TITLE, setData.getTitle());
        values.put(SET_SUBJECT, setData.getSubject());
        values.put(SET_DESCRIPTION, setData.getDescription());
        values.put(SET_URL, setData.getUrl());
        values.put(SET_CARD_COUNT, setData.getCardCount());
        values.put(SET_LANG_FRONT, setData.getLangFront());
        values.put(SET_LANG_BACK, setData.getLangBack());
        values.put(SET_LANG_HINT, setData.getLangHint());
        values.put(SET_SCORE, setData.getScore());
        values.put(SET_VIEWS, setData.getViews());
        values.put(SET_HAS_IMAGE, setData.getHasImage());
        values.put(SET_CREATED, setData.getCreated());
        values.put(SET_LAST_MODIFIED, setData.getLastModified());
        values.put(SET_ACCESS, setData.getAccess());
        values.put(SET_MINE_STATUS, setData.getMineStatus());
        values.put(SET_STUDIED_STATUS, setData.getStudiedStatus());
        values.put(SET_FAV_STATUS, setData.getFavStatus());
        values.put(SET_STATUS, setData.getSetStatus());
        values.put(SET_INFO_STATUS, setData.getSetInfoStatus());
        return values;
    }

    private ContentValues getSetContentValues(Set set) {
        ContentValues values = new ContentValues();
        values.put(SET_ID, set.set_id);
        values.put(SET_TITLE, set.title);
        values.put(SET_SUBJECT, set.subject);
        values.put(SET_DESCRIPTION, set.description);
        values.put(SET_URL, set.url);
        values.put(SET_CARD_COUNT, set.card_count);
        values.put(SET_LANG_FRONT, set.lang_front);
        values.put(SET_LANG_BACK, set.lang_back);
        values.put(SET_LANG_HINT, set.lang_hint);
        values.put(SET_SCORE, set.score);
        values.put(SET_VIEWS, set.views);
        values.put(SET_HAS_IMAGE, set.has_image);
        values.put(SET_CREATED, set.created);
        values.put(SET_ACCESS, set.access);
        return values;
    }

    /**
     * Leaves out SET_ID, last_modified and the five local status and rank columns. An update built
     * from server data therefore keeps the row key and the local flags.
     */
    private ContentValues getSetUpdatedContentValues(Set set) {
        ContentValues values = new ContentValues();
        values.put(SET_TITLE, set.title);
        values.put(SET_SUBJECT, set.subject);
        values.put(SET_DESCRIPTION, set.description);
        values.put(SET_URL, set.url);
        values.put(SET_CARD_COUNT, set.card_count);
        values.put(SET_LANG_FRONT, set.lang_front);
        values.put(SET_LANG_BACK, set.lang_back);
        values.put(SET_LANG_HINT, set.lang_hint);
        values.put(SET_SCORE, set.score);
        values.put(SET_VIEWS, set.views);
        values.put(SET_HAS_IMAGE, set.has_image);
        values.put(SET_CREATED, set.created);
        values.put(SET_ACCESS, set.access);
        return values;
    }

    /**
     * Every local rank and flag starts at 0 and setType is passed as the set type. The row is
     * inserted through addSetData, so an existing row with the same id is replaced.
     */
    public void addSetWithSetType(Set temp, int setType) {
        SetData setData = new SetData(temp.set_id, temp.title, temp.subject, temp.description,
                temp.url, temp.card_count, temp.lang_front, temp.lang_back, temp.lang_hint,
                temp.score, temp.views, temp.has_image, temp.created, temp.last_modified, temp.access,
                0, 0, 0, setType, 0);
        addSetData(setData);
    }

    /**
     * The server set id is translated to the local key through SharedPrefs before the update.
     * update returns 0 when no row has that key, and only then is the set inserted with set type
     * 4.
     */
    public void updateOrAddSetWithSetType(Set temp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getSetUpdatedContentValues(temp);
        String key = SharedPrefs.getInstance().getSetLocalId(temp.set_id);
        int updatedRow = db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[]{key});
        if (updatedRow == 0) {
            addSetWithSetType(temp, 4);
        }
    }

    // Adding a set
    public void addSetData(SetData set) {
        SQLiteDatabase db = this.getWritableDatabase();
        // With CONFLICT_REPLACE, an existing row with the same SET_ID is deleted and the new one
        // inserted. Every column, including the ranks, then comes from this SetData.
        db.insertWithOnConflict(TABLE_SETS, null, getSetDataContentValues(set), SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Getting a set by local set id
    public SetData getSetData(String setId) {
        // Returns null when no row has that id. SET_ID is the primary key, so at most one row can
        // match.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SETS, setColumns, SET_ID + "=?",
                new String[]{setId}, null, null, null, null);
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                SetData setData = new SetData(cursor);
                return setData;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Getting all sets
    public List<SetData> getAllSetData() {
        // Returns every row whatever its status or ranks, in no guaranteed order. An empty table
        // gives an empty list.
        List<SetData> setDataList = new ArrayList<SetData>();
        // Select all query
        String selectQuery = "SELECT * FROM " + TABLE_SETS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
                    // Adding set to list
                    setDataList.add(setData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return setDataList;
    }

    // Getting all my sets
    public ArrayList<SetData> getAllMineSetData() {
        ArrayList<SetData> setDataList = new ArrayList<SetData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Selection arguments are bound as text, but SQLite applies the INTEGER affinity of these
        // columns, so the comparisons are numeric. For example, rows (mine 3, status 0), (mine 1,
        // status 2) and (mine 0, status 0) give only the first row.
        Cursor cursor = db.query(TABLE_SETS, setColumns,
                SET_MINE_STATUS + ">=? AND " + SET_STATUS + "!=? AND " + SET_STATUS + "!=?",
                new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3)},
                null, null, SET_MINE_STATUS + " DESC", null);
        try {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
                    // Adding set to list
                    setDataList.add(setData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return setDataList;
    }

    // Getting all my studied sets
    public ArrayList<SetData> getAllStudiedSetData() {
        ArrayList<SetData> setDataList = new ArrayList<SetData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Same filter and descending sort as getAllMineSetData, applied to the studied rank
        // column.
        Cursor cursor = db.query(TABLE_SETS, setColumns,
                SET_STUDIED_STATUS + ">=? AND " + SET_STATUS + "!=? AND " + SET_STATUS + "!=?",
                new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3)},
                null, null, SET_STUDIED_STATUS + " DESC", null);
        try {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
                    // Adding set to list
                    setDataList.add(setData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return setDataList;
    }

    // Getting all my fav sets
    public ArrayList<SetData> getAllFavSetData() {
        ArrayList<SetData> setDataList = new ArrayList<SetData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Same filter and descending sort as getAllMineSetData, applied to the fav rank column.
        Cursor cursor = db.query(TABLE_SETS, setColumns,
                SET_FAV_STATUS + ">=? AND " + SET_STATUS + "!=? AND " + SET_STATUS + "!=?",
                new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3)},
                null, null, SET_FAV_STATUS + " DESC", null);
        try {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
                    // Adding set to list
                    setDataList.add(setData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return setDataList;
    }

    // Getting all my sets with set status
    public ArrayList<SetData> getAllSetDataWithStatus(int setStatus) {
        ArrayList<SetData> setDataList = new ArrayList<SetData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Exact match on set status, without the mine, studied or fav conditions and in no
        // guaranteed order.
        Cursor cursor = db.query(TABLE_SETS, setColumns,
                SET_STATUS + "=?",
                new String[]{String.valueOf(setStatus)},
                null, null, null, null);
        try {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
                    // Adding set to list
                    setDataList.add(setData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return setDataList;
    }

    // Getting all sets with set status 0 and set info status 1
    public ArrayList<SetData> getAllSetDataWithInfoNotSynced() {
        ArrayList<SetData> setDataList = new ArrayList<SetData>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_SETS, setColumns,
                SET_STATUS + "=? AND " + SET_INFO_STATUS + "=?",
                new String[]{String.valueOf(0), String.valueOf(1)},
                null, null, null, null);
        try {
            // Looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
                    // Adding set to list
                    setDataList.add(setData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return setDataList;
    }

    // Updating a set data
    public int updateSetData(SetData setData) {
        // Overwrites every column of the row with the same id and returns 0 or 1. Unlike
        // addSetData, it never inserts a missing set.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getSetDataContentValues(setData);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[] { setData.getSetId() });
    }

    // Updating a set data last modified
    public int updateSetDataLastModified(String setId, String setLastModified) {
        // Changes only the last_modified text. It returns 0 when no set has that id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_LAST_MODIFIED, setLastModified);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[] { setId });
    }

    // Updating a set info status
    public int updateSetStatusInfo(String localSetId, int setInfoStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_INFO_STATUS, setInfoStatus);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[] { localSetId });
    }

    // Updating a set data after add
    public int updateSetDataAfterAdd(String localSetId, String setUrl, int setCardCount) {
        // Resetting set status and info status to 0 moves the set into getAllSetDataWithStatus(0)
        // and out of getAllSetDataWithInfoNotSynced.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_URL, setUrl);
        values.put(SET_CARD_COUNT, setCardCount);
        values.put(SET_STATUS, 0);
        values.put(SET_INFO_STATUS, 0);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[] { localSetId });
    }

    // Updating a set data for set status
    public int updateSetStatus(String setId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_STATUS, status);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[] { setId });
    }

    /**
     * Paired with getMaxSetMineStatus for ranking. For example, if the maximum is 3, storing 4
     * moves the set to the front of getAllMineSetData, and storing 0 removes it from that list.
     */
    public int updateSetMineStatus(String setId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_MINE_STATUS, status);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[]{setId});
    }

    public int updateSetStudiedStatus(String setId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_STUDIED_STATUS, status);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[]{setId});
    }

    public int updateSetFavStatus(String setId, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_FAV_STATUS, status);
        // updating row
        return db.update(TABLE_SETS, values, SET_ID + "=?",
                new String[]{setId});
    }

    public int getMaxSetMineStatus() {
        return getMaxSetStatus(SET_MINE_STATUS);
    }

    public int getMaxSetFavStatus() {
        return getMaxSetStatus(SET_FAV_STATUS);
    }

    public int getMaxSetStudiedStatus() {
        return getMaxSetStatus(SET_STUDIED_STATUS);
    }

    /**
     * The field is joined into the SQL text, so only column names from this class may be passed.
     * MAX returns exactly one row even when the table is empty, and in that case the value in that
     * row is NULL.
     */
    public int getMaxSetStatus(String field) {
        String countQuery = "SELECT MAX(" + field + ") FROM " + TABLE_SETS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        try {
            if (cursor != null && cursor.getCount() != 0) {
                // moving to first row
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Counts cards of every status in the set, including those hidden from the listings. A set
     * with no cards still returns one row whose value is NULL.
     */
    public int getMaxCardOrder(String setId) {
        String countQuery = "SELECT MAX(" + CARD_ORDER + ") FROM " + TABLE_CARDS + " WHERE " +
                CARD_SET_ID + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{setId});
        try {
            if (cursor != null && cursor.getCount() != 0) {
                // moving to first row
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    // Deleting a set
    public void deleteSetData(String setId) {
        // Removes only the set row. Its cards remain until deleteAllCardDataBySetID is called with
        // the same id.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SETS, SET_ID + " = ?",
                new String[]{setId});
    }

    /** CARDS TABLE OPERATIONS */

    private ContentValues getCardDataContentValues(CardData cardData) {
        // KEY_ID is derived from the CardData by DbHelper rather than read back from the row, so
        // every insert and update path writes the key the same helper computes.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, DbHelper.getCardKeyId(cardData));
        values.put(CARD_ID, cardData.getCardId());
        values.put(CARD_FRONT, cardData.getFrontStr());
        values.put(CARD_BACK, cardData.getBackStr());
        values.put(CARD_HINT, cardData.getHintStr());
        values.put(CARD_FRONT_IMAGE, cardData.getImageFrontUrl());
        values.put(CARD_BACK_IMAGE, cardData.getImageBackUrl());
        values.put(CARD_HINT_IMAGE, cardData.getImageHintUrl());
        values.put(CARD_LAST_MODIFIED, cardData.getLastModified());
        values.put(CARD_STATUS, cardData.getCardStatus());
        values.put(CARD_SET_ID, cardData.getSetId());
        values.put(CARD_ONLINE_ID, cardData.getCardOnlineId());
        values.put(CARD_ORDER, cardData.getCardOrder());
        values.put(CARD_FRONT_AUDIO, cardData.getAudioFrontUrl());
        values.put(CARD_BACK_AUDIO, cardData.getAudioBackUrl());
        values.put(CARD_HINT_AUDIO, cardData.getAudioHintUrl());
        values.put(CARD_FRONT_IMAGE_ID, cardData.getImageFrontId());
        values.put(CARD_BACK_IMAGE_ID, cardData.getImageBackId());
        values.put(CARD_HINT_IMAGE_ID, cardData.getImageHintId());
        values.put(STANDARD_PROCESS, cardData.getStandardProcess());
        values.put(STANDARD_SEEN, cardData.getStandardSeen());
        values.put(CRAM_BUCKET, cardData.getCramBucket());
        values.put(CRAM_SEEN, cardData.getCramSeen());
        return values;
    }

    // Adding a Card Data
    public void addCardData(CardData cardData) {
        SQLiteDatabase db = this.getWritableDatabase();
        // With CONFLICT_REPLACE, a row with the same KEY_ID is deleted and the new CardData is
        // written in full.
        db.insertWithOnConflict(TABLE_CARDS, null, getCardDataContentValues(cardData), SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Getting a Card Data
    public CardData getCardData(String localSetId, String cardId) {
        // Builds the key with the same DbHelper call that addCardsFromSet and createNewOffLineSet
        // use when they insert.
        return getCardData(DbHelper.getCardKeyId(localSetId, cardId));
    }

    /**
     * Returns null when the key is absent. KEY_ID is the primary key, so at most one row matches.
     */
    public CardData getCardData(String keyId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CARDS, cardColumns, KEY_ID + "=?",
                new String[]{keyId}, null, null, null, null);
        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                CardData cardData = new CardData(cursor);
                return cardData;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // Get Card Status
    public int getCardStatus(String keyId) {
        // Loads the whole row through getCardData and returns only its status.
        CardData cardData = getCardData(keyId);
        return cardData.getCardStatus();
    }

    // Set Card Status
    public int setCardStatus(String keyId, int status) {
        // Returns the number of rows changed: 1 when the key exists and 0 otherwise.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_STATUS, status);
        return db.update(TABLE_CARDS, values, KEY_ID + "=?",
                new String[]{keyId});
    }

    // Updating Order for a Card
    public int updateCardOrder(String keyId, int cardOrder) {
        // Changes only the position. Other cards of the set are not renumbered, so callers keep
        // orders distinct themselves.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_ORDER, cardOrder);
        // updating row
        return db.update(TABLE_CARDS, values, KEY_ID + "=?",
                new String[] { keyId });
    }

    // Updating Image Ids for a Card
    public int updateCardImageIds(String keyId, String imageFrontId, String imageBackId, String imageHintId) {
        // All three image id columns are written together, so passing null clears that side's id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_FRONT_IMAGE_ID, imageFrontId);
        values.put(CARD_BACK_IMAGE_ID, imageBackId);
        values.put(CARD_HINT_IMAGE_ID, imageHintId);
        // updating row
        return db.update(TABLE_CARDS, values, KEY_ID + "=?",
                new String[] { keyId });
    }

    // Updating a Card with its online id
    public int setCardWithOnlineId(String keyId, String cardOnlineId) {
        // Changes only the online id and returns 0 when the key is absent.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_ONLINE_ID, cardOnlineId);
        // updating row
        return db.update(TABLE_CARDS, values, KEY_ID + "=?",
                new String[] { keyId });
    }

    // Updating a Card with audio urls
    public int setCardWithAudioUrls(String keyId, String audioFront, String audioBack, String audioHint) {
        // All three audio columns are written together, so passing null clears that side.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_FRONT_AUDIO, audioFront);
        values.put(CARD_BACK_AUDIO, audioBack);
        values.put(CARD_HINT_AUDIO, audioHint);
        // updating row
        return db.update(TABLE_CARDS, values, KEY_ID + "=?",
                new String[] { keyId });
    }

    // Creating a temp copy of the cards of a set
    public void createTempCardsBySetId(String localSetId) {
        // Copies each card of the set except those in status 5 or 6 under the set id returned by
        // DbHelper.getTempSetId. Cards in status 12 are copied too.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[] {localSetId, String.valueOf(5),
                        String.valueOf(6)}, null, null, null, null);
        try {
            // The query runs before the transaction begins. endTransaction in the finally block
            // rolls back every copy if an insert throws before setTransactionSuccessful.
            db.beginTransaction();
            if (cursor.moveToFirst()) {
                do {
                    CardData tempCard = new CardData(cursor);
                    // Only the set id of the in-memory copy is changed. KEY_ID is then recomputed
                    // from this modified CardData by getCardDataContentValues before the insert.
                    tempCard.setSetId(DbHelper.getTempSetId(localSetId));
                    db.insertWithOnConflict(TABLE_CARDS, null, getCardDataContentValues(tempCard),
                            SQLiteDatabase.CONFLICT_REPLACE);
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Creating a new offline set with 3 blank cards
    public String createNewOffLineSet(SetData setData) {
        // Example: if the highest mine rank is 2, the new set gets rank 3 and set status 5, and
        // lists first in getAllMineSetData. It then gets three blank cards with status 10 and
        // orders 0, 1 and 2.
        int sMineStatus;
        int CARDS = 3;
        String setId = DbHelper.getOffLineNewSetId();
        int maxSetMineStatus = getMaxSetMineStatus();
        sMineStatus = maxSetMineStatus + 1;
        setData.setMineStatus(sMineStatus);
        setData.setSetId(setId);
        setData.setSetStatus(5);
        addSetData(setData);
        for (int i = 0; i < CARDS; i++) {
            // Each blank card's id comes from the current system time, and its key is built from
            // the new set id and that card id.
            String cardId = TimeUtils.getSystemTimeInString();
            String keyId = DbHelper.getCardKeyId(setId, cardId);
            CardData cardData = new CardData(keyId, cardId, "", "", null, null,
                    null, null, null, 10, setId, null, i,
                    null, null, null, null, null, null,
                    null, 0, 0, 0);
            addCardData(cardData);
        }
        return setId;
    }

    // Getting All Cards of a Set by local set id
    public List<CardData> getAllCardDataBySetId(String localSetId) {
        // Cards in status 5, 6 or 12 are left out and the rest are sorted by CARD_ORDER. A set
        // with no matching cards gives an empty list.
        List<CardData> cardDataList = new ArrayList<CardData>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[] {localSetId, String.valueOf(5),
                        String.valueOf(6), String.valueOf(12)}, null, null, CARD_ORDER, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);

                    // Adding card data to list
                    cardDataList.add(cardData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardDataList;
    }

    // Getting All Card Key Ids of a Set by local set id
    public List<String> getAllCardKeyIdsBySetId(String localSetId) {
        List<String> cardKeyIdList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Uses the same filter and sort as getAllCardDataBySetId, so the keys line up by position
        // with that list.
        Cursor cursor = db.query(TABLE_CARDS, cardKeyIdCol,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[] {localSetId, String.valueOf(5),
                        String.valueOf(6), String.valueOf(12)}, null, null, CARD_ORDER, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Adding key_id to list
                    cardKeyIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardKeyIdList;
    }

    // Getting All updated Cards of a Set by set id
    public List<CardData> getAllCardDataUpdated(String setId) {
        List<CardData> cardDataList = new ArrayList<CardData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Keeps cards whose status is 10 or more, except 25. For example, statuses 0, 10, 20 and
        // 25 give only the cards in 10 and 20. There is no ordering.
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + ">=? AND " + CARD_STATUS + "!=?",
                new String[] {setId, String.valueOf(10),
                        String.valueOf(25)}, null, null, null, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
                    // Adding card data to list
                    cardDataList.add(cardData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardDataList;
    }

    // Getting All Cards of a Set that are in Undo State by set id
    public List<CardData> getAllCardDataInUndoStatus(String setId) {
        List<CardData> cardDataList = new ArrayList<CardData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Any status of 20 or more matches, including 25. The result is unordered.
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + ">=?",
                new String[] {setId, String.valueOf(20)}, null, null, null, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);

                    // Adding card data to list
                    cardDataList.add(cardData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardDataList;
    }

    // Get All Card Key Ids with set id which do not have undo state
    public List<String> getAllCardKeyIdWithNoUndoStatus(String localSetId) {
        List<String> keyIdList = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Same exclusions as getAllCardKeyIdsBySetId, and in addition every status of 20 or more
        // is left out, sorted by CARD_ORDER.
        Cursor cursor = db.query(TABLE_CARDS, new String[] {KEY_ID},
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "<?",
                new String[] {localSetId, String.valueOf(5),
                        String.valueOf(6), String.valueOf(12), String.valueOf(20)},
                null, null, CARD_ORDER, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    // Adding key_id to list
                    keyIdList.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return keyIdList;
    }

    /**
     * Checks the same cards as getAllCardKeyIdWithNoUndoStatus and stops at the first one that
     * fails CardData.isValidData. A set with no such cards counts as valid.
     */
    public boolean isSetCardDataValid(String setId) {
        boolean isSetValid = true;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "<?",
                new String[] {setId, String.valueOf(5),
                        String.valueOf(6), String.valueOf(12), String.valueOf(20)},
                null, null, null, null);
        try {
            // checking each card until an invalid one is found
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
                    if (!cardData.isValidData()) {
                        isSetValid = false;
                        break;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSetValid;
    }

    // Reversing Card Data to Original
    public void reverseCardDataToOrig(String newKeyId, String setId) {
        // The original key is derived from the new key by DbHelper. The original row is re-homed
        // to setId and written through updateCardData, and only afterwards is the original key
        // deleted. If no original row exists, nothing changes.
        String origKeyId = DbHelper.getOrgCardKeyId(newKeyId);
        CardData cardData = getCardData(origKeyId);
        if (cardData != null) {
            AppLog.d("Card Key ID " + newKeyId + " is reversing");
            cardData.setSetId(setId);
            updateCardData(cardData);
            deleteCardData(origKeyId);
        }
    }

    // Getting All Cards of a Set with the given card status by local set id
    public List<CardData> getAllCardDataFromNewSet(String localSetId, int cardStatus) {
        // Exact status match within one set, sorted by CARD_ORDER.
        List<CardData> cardDataList = new ArrayList<CardData>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "=?",
                new String[] {localSetId, String.valueOf(cardStatus)}, null, null, CARD_ORDER, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);

                    // Adding card data to list
                    cardDataList.add(cardData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardDataList;
    }

    // Getting All Cards that are in add or edit requested state
    public List<CardData> getAllCardDataInAddEditRequestStatus() {
        List<CardData> cardDataList = new ArrayList<CardData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Searches every set, not one, for cards in status 1 or 2.
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_STATUS + "=? OR " + CARD_STATUS + "=?",
                new String[] {String.valueOf(1), String.valueOf(2)}, null, null, null, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);

                    // Adding card data to list
                    cardDataList.add(cardData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardDataList;
    }

    // Getting All Cards that is in Pending Delete
    public List<CardData> getAllCardDataInDeleteRequestStatus() {
        List<CardData> cardDataList = new ArrayList<CardData>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Searches every set for cards in status 5, in no guaranteed order.
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_STATUS + "=?",
                new String[] {String.valueOf(5)}, null, null, null, null);
        try {
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);

                    // Adding card data to list
                    cardDataList.add(cardData);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cardDataList;
    }

    // Getting Number of Cards by Set Id (all card statuses are counted)
    public long getNumOfCardsBySetId(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries runs a COUNT with this selection, so a set with no cards returns 0.
        return DatabaseUtils.queryNumEntries(db, TABLE_CARDS, CARD_SET_ID + "=?",
                new String[]{setId});
    }

    // Getting Number of Cards by Set Id without deleted ones
    public long getNumOfCardsBySetIdWithNoDeleteStatus(String localSetId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only status 20 is excluded here, not every status of 20 or more, so a card in status 25
        // is still counted.
        return DatabaseUtils.queryNumEntries(db, TABLE_CARDS,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " +
                        CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[] {localSetId, String.valueOf(5), String.valueOf(6),
                        String.valueOf(12), String.valueOf(20)});
    }

    /**
     * True when every card of the set has status 0, and also when the set has no cards at all.
     */
    public boolean isSetSynced(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, TABLE_CARDS,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=?",
                new String[] {setId, String.valueOf(0)});
        if (numRows == 0) {
            return true;
        } else {
            return false;
        }
    }

    // Updating a Card Data
    public int updateCardData(CardData cardData) {
        // Locates the row by the key recomputed from the CardData and overwrites every column. It
        // returns 0 when that key is absent and never inserts.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getCardDataContentValues(cardData);
        String keyId = DbHelper.getCardKeyId(cardData);
        // updating row
        return db.update(TABLE_CARDS, values, KEY_ID + "=?",
                new String[] { keyId });
    }

    /**
     * Deletes by primary key, so at most one card is removed.
     */
    public void deleteCardData(String keyId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CARDS, KEY_ID + "=?", new String[]{keyId});
    }

    /**
     * Removes cards of every status for that set, including ones marked in any undo or delete
     * state.
     */
    public void deleteAllCardDataBySetID(String setId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CARDS, CARD_SET_ID + "=?",
                new String[]{setId});
    }

    /**
     * Cards are written first, then the set row. A new set is inserted with set type 0, and an
     * existing one only has its status reset to 0, which keeps its other columns.
     */
    public void loadSetToDb(Set temp) {
        addCardsFromSet(temp);
        String key = SharedPrefs.getInstance().getSetLocalId(temp.set_id);
        SetData setData = getSetData(key);
        if (setData == null) {
            addSetWithSetType(temp, 0);
        } else {
            updateSetStatus(key, 0);
        }
    }

    /**
     * Replaces all cards of the local set with those in the Set. With a null card array the set is
     * left with no cards.
     */
    public void addCardsFromSet(Set temp) {
        String key = SharedPrefs.getInstance().getSetLocalId(temp.set_id);
        deleteAllCardDataBySetID(key);
        if (temp.cards != null) {
            int orderCount = 0;
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            for(Card card: temp.cards) {
                // The local key from SharedPrefs, not the server set id, goes into both KEY_ID and
                // CARD_SET_ID.
                String keyId = DbHelper.getCardKeyId(key, card.card_id);
                // Each card starts in status 0 with its server card id as the online id, and
                // orderCount follows array position. For example, three cards get orders 0, 1 and
                // 2.
                CardData cardData = new CardData(keyId, card.card_id, card.front, card.back,
                        card.hint, card.image_front, card.image_url, card.image_hint,
                        card.last_modified, 0, key,
                        card.card_id, orderCount++, card.audio_front, card.audio_back, card.audio_hint,
                        null, null, null,
                        null, 0, 0, 0);
                db.insertWithOnConflict(TABLE_CARDS, null, getCardDataContentValues(cardData),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Scans cards not in status 5, 6 or 12 in CARD_ORDER order and returns true at the first one
     * whose hasTextOnly is true. If none qualifies, or the set has no cards, it returns false.
     */
    public boolean isStellarAvailable(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CARDS, cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[] {setId, String.valueOf(5),
                        String.valueOf(6), String.valueOf(12)}, null, null, CARD_ORDER, null);
        try {
            // looking for a card with text only
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
                    if (cardData.hasTextOnly()) {
                        return true;
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
