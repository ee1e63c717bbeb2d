/*
 * Keeps study sets and their cards in a local SQLite database with two tables: sets, keyed by
 * set_id, and cards, keyed by a key_id that DbHelper builds from a card and its set. All callers
 * share one lazily created instance from getInstance, and each method opens the database through
 * SQLiteOpenHelper on its own. Set models are turned into SetData and CardData rows by
 * loadSetToDb, addCardsFromSet and updateOrAddSetWithSetType, and getSetJson builds a Set back
 * from the stored rows. Integer status columns on both tables decide what most queries return:
 * many card reads leave out statuses 5, 6 and 12, and others pick exact values or ranges such as
 * 10 and up or 20 and up. beginTrans and endTrans let a caller wrap several calls in one
 * transaction and must be called as a pair.
 */
package io.studymode.cram.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import io.studymode.cram.model.Card;
import io.studymode.cram.model.Set;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate the first time the file is opened and
 * onUpgrade when the version constant grows. The constructor is private, so instances come only
 * from the two getInstance methods.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "cram.db";
    // Tables Name
    private static final String TABLE_SETS = "sets";
    private static final String TABLE_CARDS = "cards";
    // Set Table Columns names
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
     * Works as both a flag and a sort key: a value of 1 or more puts the set in getAllMineSetData,
     * highest first. createNewOffLineSet gives each new set the current maximum plus one so that
     * it sorts first.
     */
    private static final String SET_MINE_STATUS = "is_mine";
    /**
     * Same scheme as the mine status: 1 or more lists the set in getAllStudiedSetData, and larger
     * values sort earlier.
     */
    private static final String SET_STUDIED_STATUS = "is_studied";
    /**
     * Same scheme as the mine status: 1 or more lists the set in getAllFavSetData, and larger
     * values sort earlier.
     */
    private static final String SET_FAV_STATUS = "is_fav";
    /**
     * The fav, mine and studied lists leave out sets with 2 or 3 here.
     * getAllSetDataWithInfoNotSynced wants 0, createNewOffLineSet writes 5, and loadSetToDb and
     * updateSetDataAfterAdd set it back to 0.
     */
    private static final String SET_STATUS = "set_status";
    /**
     * updateOrAddSetWithSetType overwrites the title, subject, description, access and language
     * columns only while this is 0. updateSetDataAfterAdd resets it to 0, and
     * getAllSetDataWithInfoNotSynced selects rows where it is 1.
     */
    private static final String SET_INFO_STATUS = "set_info_status";
    /**
     * Listed in the same order as CREATE_SETS_TABLE, so cursors from these queries have the same
     * column layout as the SELECT * cursor in getAllSetData. Both kinds of cursor go into new
     * SetData(cursor).
     */
    private final String[] setColumns = {
            SET_ID,
            SET_TITLE,
            SET_SUBJECT,
            SET_DESCRIPTION,
            SET_URL,
            SET_CARD_COUNT,
            SET_LANG_FRONT,
            SET_LANG_BACK,
            SET_LANG_HINT,
            SET_SCORE,
            SET_VIEWS,
            SET_HAS_IMAGE,
            SET_CREATED,
            SET_LAST_MODIFIED,
            SET_ACCESS,
            SET_MINE_STATUS,
            SET_STUDIED_STATUS,
            SET_FAV_STATUS,
            SET_STATUS,
            SET_INFO_STATUS
    };
    // Card Table Columns names
    private static final String CARD_ID = "card_id";
    private static final String CARD_FRONT = "card_front";
    private static final String CARD_BACK = "card_back";
    private static final String CARD_HINT = "card_hint";
    private static final String CARD_FRONT_IMAGE = "card_front_image";
    private static final String CARD_BACK_IMAGE = "card_back_image";
    private static final String CARD_HINT_IMAGE = "card_hint_image";
    private static final String CARD_LAST_MODIFIED = "card_last_modified";
    /**
     * Integer state of a card. Reads filter on it by exact value (0, 1, 2, 5), by exclusion (5, 6,
     * 12, and 20 or 25 in places) and by range (10 and up, 20 and up, below 20). Fresh cards from
     * a downloaded set start at 0, and blank cards of a new offline set start at 10.
     */
    private static final String CARD_STATUS = "card_status";
    /**
     * Holds a local set id, or the id from DbHelper.getTempSetId for the copies made by
     * createTempCardsBySetId. Every per-set query matches on this column, not on a foreign key.
     */
    private static final String CARD_SET_ID = "card_set_id";
    /**
     * addCardsFromSet fills this with card_id, and blank offline cards leave it null until
     * setCardWithOnlineId stores a value.
     */
    private static final String CARD_ONLINE_ID = "card_online_id";
    /**
     * Zero-based position inside a set. Every read that returns cards in display order sorts by
     * it, and getMaxCardOrder reports its highest value.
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
    /**
     * Primary key of the cards table, produced by DbHelper.getCardKeyId. Inserts use
     * CONFLICT_REPLACE, so writing a card whose computed key already exists overwrites that row
     * instead of adding one.
     */
    private static final String KEY_ID = "key_id";

    /**
     * Shared by both getInstance overloads; whichever runs first decides which Context the helper
     * is built with.
     */
    private static DatabaseHandler mInstance = null;

    /**
     * The column order here is the order SELECT * returns. setColumns repeats it.
     */
    private String CREATE_SETS_TABLE =
            "CREATE TABLE " + TABLE_SETS + "("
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
                    + SET_INFO_STATUS + " INTEGER)";

    /**
     * key_id, not card_id, is the primary key, so the same card_id can appear in more than one
     * row. onCreate runs this DDL before CREATE_SETS_TABLE.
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
                    + CRAM_SEEN + " INTEGER)";

    /**
     * Same order as CREATE_CARDS_TABLE, so every card cursor that new CardData(cursor) reads has
     * one fixed layout.
     */
    private final String[] cardColumns = {
            KEY_ID,
            CARD_ID,
            CARD_FRONT,
            CARD_BACK,
            CARD_HINT,
            CARD_FRONT_IMAGE,
            CARD_BACK_IMAGE,
            CARD_HINT_IMAGE,
            CARD_LAST_MODIFIED,
            CARD_STATUS,
            CARD_SET_ID,
            CARD_ONLINE_ID,
            CARD_ORDER,
            CARD_FRONT_AUDIO,
            CARD_BACK_AUDIO,
            CARD_HINT_AUDIO,
            CARD_FRONT_IMAGE_ID,
            CARD_BACK_IMAGE_ID,
            CARD_HINT_IMAGE_ID,
            STANDARD_PROCESS,
            STANDARD_SEEN,
            CRAM_BUCKET,
            CRAM_SEEN
    };

    /**
     * Projection for queries that need only the key. getAllCardKeyIdsBySetId reads it as column 0.
     */
    private final String[] cardKeyIdCol = {
            KEY_ID
    };

    private DatabaseHandler(Context context) {
        // Passing a null CursorFactory gives the default cursors. The file name and version decide
        // when onCreate or onUpgrade run.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Puts a value in every one of the 23 card columns. An insert with CONFLICT_REPLACE, or an
     * update with these values, therefore rewrites the whole row, including status, order and
     * study counters. The key comes from DbHelper.getCardKeyId(cardData), the same computation
     * updateCardData uses to find the row.
     */
    private ContentValues getCardDataContentValues(CardData cardData) {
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

    /**
     * Creates the singleton on first use from App's application context, so the helper never holds
     * an Activity. Both overloads are static synchronized on the class, so concurrent first calls
     * build only one helper.
     */
    public static synchronized DatabaseHandler getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mInstance = new DatabaseHandler(context);
        }
        return mInstance;
    }

    /**
     * The context is used only when no instance exists yet; later calls return the existing helper
     * and ignore the argument.
     */
    public static synchronized DatabaseHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DatabaseHandler(context);
        }
        return mInstance;
    }

    /**
     * Covers the descriptive columns plus set_id, but neither last_modified nor any of the five
     * status columns.
     */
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
     * Fills all 20 set columns, so an insert or update built from it also overwrites the fav, mine
     * and studied ordering values and both sync statuses.
     */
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

    /**
     * The same columns as getSetContentValues without set_id. An update with it leaves the key,
     * last_modified and every status column untouched. updateOrAddSetWithSetType removes further
     * entries from this map before its second attempt.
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
     * Inserts the card, or replaces the entire row when its computed key_id is already present.
     */
    public void addCardData(CardData cardData) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insertWithOnConflict(
                TABLE_CARDS,
                null,
                getCardDataContentValues(cardData),
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    /**
     * Replaces all stored cards of a set. The remote set id is mapped to its local id through
     * SharedPrefs, every card row under that id is deleted, then each card of set.cards is
     * inserted under the local id. loadSetToDb calls this before it touches the set row.
     */
    public void addCardsFromSet(Set set) {
        String setId = SharedPrefs.getInstance().getSetLocalId(set.set_id);

        // Runs before the null check, so a set with null cards ends up with no stored cards at
        // all.
        deleteAllCardDataBySetID(setId);

        if (set.cards != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            // One transaction for the whole loop, so all inserts are committed together at the end
            // instead of once per row.
            db.beginTransaction();
            // Becomes card_order, so stored cards keep the array order: the first card gets 0, the
            // third gets 2.
            int i = 0;
            for (Card card : set.cards) {
                String keyId = DbHelper.getCardKeyId(setId, card.card_id);
                String front = card.front;
                String back = card.back;
                String hint = card.hint;
                // Text from cards without HTML is escaped, so every stored text can be read as
                // HTML. For example, "a<b" is stored as "a&lt;b". Null or empty text is kept as it
                // is.
                if (!card.has_html) {
                    if (!TextUtils.isEmpty(front)) front = TextUtils.htmlEncode(front);
                    if (!TextUtils.isEmpty(back)) back = TextUtils.htmlEncode(back);
                    if (!TextUtils.isEmpty(hint)) hint = TextUtils.htmlEncode(hint);
                }

                // New rows start with status 0 and with card_online_id equal to card_id. The image
                // ids and standard_process are null, and the three study counters are 0.
                // card.image_url fills the back-image column, and getSetJson maps that column back
                // to image_url.
                CardData cardData = new CardData(
                        keyId,
                        card.card_id,
                        front,
                        back,
                        hint,
                        card.image_front,
                        card.image_url,
                        card.image_hint,
                        card.last_modified,
                        0,
                        setId,
                        card.card_id,
                        i++,
                        card.audio_front,
                        card.audio_back,
                        card.audio_hint,
                        null,
                        null,
                        null,
                        null,
                        0,
                        0,
                        0
                );

                db.insertWithOnConflict(
                        TABLE_CARDS,
                        null,
                        getCardDataContentValues(cardData),
                        SQLiteDatabase.CONFLICT_REPLACE
                );
            }

            // Marking success before endTransaction commits the inserts; ending without the mark
            // would roll every one of them back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Inserts the set, or replaces the whole row, statuses included, when set_id already exists.
     */
    public void addSetData(SetData data) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insertWithOnConflict(
                TABLE_SETS,
                null,
                getSetDataContentValues(data),
                SQLiteDatabase.CONFLICT_REPLACE
        );
    }

    /**
     * The four zeros and setType fill SetData's trailing status arguments, and last_modified comes
     * from the set. Because addSetData replaces the full row, an existing set with this id loses
     * its earlier fav, mine and studied values.
     */
    public void addSetWithSetType(Set set, int setType) {
        addSetData(new SetData(
                set.set_id,
                set.title,
                set.subject,
                set.description,
                set.url,
                set.card_count,
                set.lang_front,
                set.lang_back,
                set.lang_hint,
                set.score,
                set.views,
                set.has_image,
                set.created,
                set.last_modified,
                set.access,
                0,
                0,
                0,
                setType,
                0
        ));
    }

    /**
     * getWritableDatabase returns the same open database object on each call. Writes made through
     * this helper between beginTrans and endTrans therefore join the transaction. Each call must
     * be matched by one endTrans.
     */
    public void beginTrans() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
    }

    /**
     * After closing, the next getReadableDatabase or getWritableDatabase call reopens the file, so
     * later calls on the singleton keep working.
     */
    public void closeDb() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Creates a set that exists only on the device and returns its new id. The id comes from
     * DbHelper, the set status is 5, and the mine status is one above the current maximum, so the
     * set comes first in getAllMineSetData. Three blank cards are then added.
     */
    public String createNewOffLineSet(SetData setData) {
        String setId = DbHelper.getOffLineNewSetId();
        // Example: if the highest stored mine status is 7, the new set gets 8. With an empty
        // table, MAX yields NULL, getInt reads that as 0, and the set gets 1.
        setData.setMineStatus(getMaxSetMineStatus() + 1);
        setData.setSetId(setId);
        setData.setSetStatus(5);
        addSetData(setData);

        // A new offline set starts with three empty cards
        for (int i = 0; i < 3; i++) {
            // Each blank card gets its card_id from the current system time, status 10, empty
            // front and back strings, and order 0, 1 or 2 from the loop index.
            String cardId = TimeUtils.getSystemTimeInString();
            String keyId = DbHelper.getCardKeyId(setId, cardId);
            addCardData(
                    new CardData(
                            keyId,
                            cardId,
                            "",
                            "",
                            null,
                            null,
                            null,
                            null,
                            null,
                            10,
                            setId,
                            null,
                            i,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            0,
                            0,
                            0
                    )
            );
        }

        return setId;
    }

    /**
     * Copies every card of the set whose status is not 5 or 6 to the set id from
     * DbHelper.getTempSetId, and leaves the originals in place. All inserts share one transaction,
     * and a row with the same computed key is replaced.
     */
    public void createTempCardsBySetId(String setId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(5), String.valueOf(6)},
                null, null, null, null
        );

        try {
            // The transaction starts inside try, so the finally block ends it whatever happens in
            // the loop.
            db.beginTransaction();
            if (cursor.moveToFirst()) {
                do {
                    CardData card = new CardData(cursor);
                    // Only the set id changes. The key_id written is recomputed from the card in
                    // getCardDataContentValues, not copied from the cursor.
                    card.setSetId(DbHelper.getTempSetId(setId));
                    db.insertWithOnConflict(
                            TABLE_CARDS,
                            null,
                            getCardDataContentValues(card),
                            SQLiteDatabase.CONFLICT_REPLACE
                    );
                } while (cursor.moveToNext());
            }
            db.setTransactionSuccessful();
        } finally {
            // If an insert throws before setTransactionSuccessful, this rolls back every copy made
            // so far. The cursor is then closed.
            db.endTransaction();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every card row of the set, whatever its status. addCardsFromSet relies on this to
     * start from an empty set.
     */
    public void deleteAllCardDataBySetID(String setId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(
                TABLE_CARDS,
                CARD_SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * Empties the cards table but keeps its schema.
     */
    public void deleteAllRowsCardsTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(
                TABLE_CARDS,
                null,
                null
        );
    }

    /**
     * Empties the sets table but keeps its schema.
     */
    public void deleteAllRowsSetsTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(
                TABLE_SETS,
                null,
                null
        );
    }

    /**
     * Matches on key_id, so at most one row is removed.
     */
    public void deleteCardData(String cardLocalId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(
                TABLE_CARDS,
                KEY_ID + "=?",
                new String[]{cardLocalId}
        );
    }

    /**
     * Removes only the set row. Its cards stay until deleteAllCardDataBySetID is called for the
     * same id.
     */
    public void deleteSetData(String setId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(
                TABLE_SETS,
                SET_ID + " = ?",
                new String[]{setId}
        );
    }

    /**
     * Despite its name, this runs DELETE on both tables rather than DROP, so the schema stays and
     * onCreate is not needed afterwards.
     */
    public void dropTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(
                TABLE_CARDS,
                null,
                null
        );
        db.delete(
                TABLE_SETS,
                null,
                null
        );
    }

    // Ending the transaction
    public void endTrans() {
        // Always commits: success is marked before the transaction ends, so this pair offers no
        // rollback. SQLiteDatabase throws IllegalStateException here when no transaction is open,
        // so beginTrans must come first.
        SQLiteDatabase db = this.getWritableDatabase();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns one set's cards, leaving out statuses 5, 6 and 12, in card_order; the result is an
     * empty list when none match. Unlike getAllCardKeyIdWithNoUndoStatus, cards with status 20 and
     * above are included.
     */
    public List<CardData> getAllCardDataBySetId(String setId) {
        List<CardData> cardDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(5), String.valueOf(6), String.valueOf(12)},
                null, null, CARD_ORDER, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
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

    /**
     * Returns only the cards of the set whose status equals the argument exactly, in card_order.
     */
    public List<CardData> getAllCardDataFromNewSet(String setId, int status) {
        List<CardData> cardDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "=?",
                new String[]{setId, String.valueOf(status)},
                null, null, CARD_ORDER, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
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

    /**
     * Spans every set. Returns cards whose status is exactly 1 or 2, in no defined order.
     */
    public List<CardData> getAllCardDataInAddEditRequestStatus() {
        List<CardData> cardDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_STATUS + "=? OR " + CARD_STATUS + "=?",
                new String[]{String.valueOf(1), String.valueOf(2)},
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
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

    /**
     * Spans every set. Returns cards whose status is exactly 5, in no defined order.
     */
    public List<CardData> getAllCardDataInDeleteRequestStatus() {
        List<CardData> cardDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_STATUS + "=?",
                new String[]{String.valueOf(5)},
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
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

    /**
     * Returns one set's cards with status 20 or higher. getAllCardKeyIdWithNoUndoStatus covers the
     * complement below 20.
     */
    public List<CardData> getAllCardDataInUndoStatus(String setId) {
        List<CardData> cardDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + ">=?",
                new String[]{setId, String.valueOf(20)},
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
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

    /**
     * Returns one set's cards with status 10 or higher, except exactly 25. For example, 10, 12 and
     * 21 qualify, while 0, 5 and 25 do not. Rows are unordered.
     */
    public List<CardData> getAllCardDataUpdated(String setId) {
        List<CardData> cardDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + ">=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(10), String.valueOf(25)},
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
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

    /**
     * Returns key_ids in card_order for one set, where the status is below 20 and not 5, 6 or 12.
     * So 0, 1, 2 and 10 pass, while 12 and anything from 20 up do not. Reads column 0 of a
     * one-column projection.
     */
    public List<String> getAllCardKeyIdWithNoUndoStatus(String setId) {
        List<String> cardKeyIds = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                new String[]{KEY_ID},
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "<?",
                new String[]{setId, String.valueOf(5), String.valueOf(6), String.valueOf(12), String.valueOf(20)},
                null, null, CARD_ORDER, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    String cardKeyId = cursor.getString(0);
                    cardKeyIds.add(cardKeyId);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cardKeyIds;
    }

    /**
     * Same filter as getAllCardDataBySetId, but returns only keys. Cards with status 20 or more
     * are therefore included here.
     */
    public List<String> getAllCardKeyIdsBySetId(String setId) {
        List<String> cardKeyIds = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardKeyIdCol,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(5), String.valueOf(6), String.valueOf(12)},
                null, null, CARD_ORDER, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    cardKeyIds.add(cursor.getString(0));

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return cardKeyIds;
    }

    /**
     * Returns sets with fav status 1 or more whose set status is neither 2 nor 3, highest fav
     * status first. Because of that ordering, the set given the largest value by
     * updateSetFavStatus is listed first.
     */
    public ArrayList<SetData> getAllFavSetData() {
        ArrayList<SetData> setDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETS,
                setColumns,
                SET_FAV_STATUS + ">=? AND " + SET_STATUS + "!=? AND " + SET_STATUS + "!=?",
                new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3)},
                null, null, SET_FAV_STATUS + " DESC", null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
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

    /**
     * Same filter and ordering as getAllFavSetData, applied to the mine status.
     */
    public ArrayList<SetData> getAllMineSetData() {
        ArrayList<SetData> setDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETS,
                setColumns,
                SET_MINE_STATUS + ">=? AND " + SET_STATUS + "!=? AND " + SET_STATUS + "!=?",
                new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3)},
                null, null, SET_MINE_STATUS + " DESC", null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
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

    /**
     * Every set row, whatever its status, in no defined order. SELECT * follows the table's column
     * order, which setColumns mirrors, so SetData reads the same layout.
     */
    public List<SetData> getAllSetData() {
        List<SetData> setDataList = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_SETS;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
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

    /**
     * Returns sets whose set status is 0 and whose info status is 1.
     */
    public ArrayList<SetData> getAllSetDataWithInfoNotSynced() {
        ArrayList<SetData> setDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETS,
                setColumns,
                SET_STATUS + "=? AND " + SET_INFO_STATUS + "=?",
                new String[]{String.valueOf(0), String.valueOf(1)},
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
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

    /**
     * Matches only an exact set status value.
     */
    public ArrayList<SetData> getAllSetDataWithStatus(int status) {
        ArrayList<SetData> setDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETS,
                setColumns,
                SET_STATUS + "=?",
                new String[]{String.valueOf(status)},
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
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

    /**
     * Same filter and ordering as getAllFavSetData, applied to the studied status.
     */
    public ArrayList<SetData> getAllStudiedSetData() {
        ArrayList<SetData> setDataList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETS,
                setColumns,
                SET_STUDIED_STATUS + ">=? AND " + SET_STATUS + "!=? AND " + SET_STATUS + "!=?",
                new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(3)},
                null, null, SET_STUDIED_STATUS + " DESC", null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    SetData setData = new SetData(cursor);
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

    /**
     * Builds the key the same way getCardDataContentValues does, then looks it up; the result is
     * null when no such card is stored.
     */
    public CardData getCardData(String setId, String cardId) {
        String keyId = DbHelper.getCardKeyId(setId, cardId);
        return getCardData(keyId);
    }

    /**
     * The card must exist, because getCardData returns null for an unknown key. The whole row is
     * read only to return its status.
     */
    public int getCardStatus(String keyId) {
        return getCardData(keyId).getCardStatus();
    }

    /**
     * Highest card_order among all of the set's rows, whatever their status. With no rows, MAX
     * gives NULL and getInt reads it as 0, so an empty set and a set whose only card has order 0
     * both return 0.
     */
    public int getMaxCardOrder(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT MAX(" + CARD_ORDER + ") FROM " + TABLE_CARDS + " WHERE " + CARD_SET_ID + "=?";
        Cursor cursor = db.rawQuery(query, new String[]{setId});

        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getMaxSetFavStatus() {
        return getMaxSetStatus(SET_FAV_STATUS);
    }

    public int getMaxSetMineStatus() {
        return getMaxSetStatus(SET_MINE_STATUS);
    }

    /**
     * statusName is concatenated into the SQL text, so it must be a column of the sets table. The
     * three wrappers pass constants. The maximum covers every row, including sets with status 2 or
     * 3, and an empty table gives 0.
     */
    public int getMaxSetStatus(String statusName) {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT MAX(" + statusName + ") FROM " + TABLE_SETS;
        Cursor cursor = db.rawQuery(query, null);

        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int getMaxSetStudiedStatus() {
        return getMaxSetStatus(SET_STUDIED_STATUS);
    }

    /**
     * Counts every card row of the set, including those with statuses the list queries leave out.
     */
    public long getNumOfCardsBySetId(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(
                db,
                TABLE_CARDS,
                CARD_SET_ID + "=?",
                new String[]{setId});
    }

    /**
     * Leaves out statuses 5, 6, 12 and exactly 20. Statuses above 20 are still counted, unlike
     * getAllCardKeyIdWithNoUndoStatus, which drops everything from 20 up.
     */
    public long getNumOfCardsBySetIdWithNoDeleteStatus(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        return DatabaseUtils.queryNumEntries(
                db,
                TABLE_CARDS,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND "
                        + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(5),
                        String.valueOf(6),
                        String.valueOf(12),
                        String.valueOf(20)
                }
        );
    }

    /**
     * set_id is the primary key, so at most one row matches; the result is null when the set is
     * not stored.
     */
    public SetData getSetData(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETS,
                setColumns,
                SET_ID + "=?",
                new String[]{setId},
                null, null, null, null
        );

        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                return new SetData(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds a Set from the stored row and its cards, using getAllCardDataBySetId's filter and
     * card_order. Each Card gets only card_id, the three texts, the image URLs and last_modified.
     * Audio, order and status are not copied. The set row must exist, because setData is used
     * without a null check.
     */
    public Set getSetJson(String setId) {
        SetData setData = getSetData(setId);
        List<CardData> cardDataList = getAllCardDataBySetId(setId);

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

        // The array size equals the filtered list size, so leftover cards hold no null slots.
        set.cards = new Card[cardDataList.size()];
        for (int i = 0; i < cardDataList.size(); i++) {
            Card card = new Card();
            card.card_id = cardDataList.get(i).getCardId();
            card.front = cardDataList.get(i).getFrontStr();
            card.back = cardDataList.get(i).getBackStr();
            card.hint = cardDataList.get(i).getHintStr();
            card.image_front = cardDataList.get(i).getImageFrontUrl();
            // The back-image column goes into image_url, mirroring how addCardsFromSet stores it.
            card.image_url = cardDataList.get(i).getImageBackUrl();
            card.image_hint = cardDataList.get(i).getImageHintUrl();
            card.last_modified = cardDataList.get(i).getLastModified();

            set.cards[i] = card;
        }

        return set;
    }

    /**
     * True when every card with status below 20, other than 5, 6 or 12, passes
     * CardData.isValidData. Checking stops at the first failing card, and a set with no such cards
     * counts as valid.
     */
    public boolean isSetCardDataValid(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "<?",
                new String[]{setId, String.valueOf(5),
                        String.valueOf(6),
                        String.valueOf(12),
                        String.valueOf(20)
                },
                null, null, null, null
        );

        try {
            if (cursor.moveToFirst()) {
                do {
                    CardData cardData = new CardData(cursor);
                    // Returning from inside try still runs the finally block, so the cursor is
                    // closed on this early exit too.
                    if (!cardData.isValidData())
                        return false;

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * True only when none of the set's cards has a status other than 0, so a set with no cards
     * counts as synced. The set row's own statuses are not looked at.
     */
    public boolean isSetSynced(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(
                db,
                TABLE_CARDS,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(0)});

        return count == 0;
    }

    /**
     * Walks the cards whose status is not 5, 6 or 12 in card_order. Returns true at the first one
     * whose hasTextOnly is true, and false when there is none.
     */
    public boolean isStellarAvailable(String setId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                CARD_SET_ID + "=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=? AND " + CARD_STATUS + "!=?",
                new String[]{setId, String.valueOf(5),
                        String.valueOf(6),
                        String.valueOf(12)
                },
                null, null, CARD_ORDER, null
        );

        try {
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

    /**
     * Cards are replaced first, then the set row is handled. If no row exists under the local id,
     * the set is inserted through addSetWithSetType with status 0. Otherwise only its set status
     * is set to 0, and its descriptive columns and ordering values stay as they were.
     */
    public void loadSetToDb(Set set) {
        addCardsFromSet(set);

        String setId = SharedPrefs.getInstance().getSetLocalId(set.set_id);
        // Uses the same SharedPrefs mapping as addCardsFromSet, so both steps look at the same
        // local id.
        if (getSetData(setId) == null) {
            addSetWithSetType(set, 0);
        } else {
            updateSetStatus(setId, 0);
        }
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds both tables on a fresh database. No foreign keys join them, so the order of these
        // two statements doesn't matter.
        db.execSQL(CREATE_CARDS_TABLE);
        db.execSQL(CREATE_SETS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDS);
        // Runs for any version change, so raising the database version erases every stored set and
        // card, including local edits, before the empty tables are rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETS);

        // Create tables again
        onCreate(db);
    }

    /**
     * Restores a card from the row stored under DbHelper.getOrgCardKeyId(cardLocalId). The row is
     * moved to setLocalId, written with updateCardData, which matches on the key recomputed from
     * the card, and the source row is then deleted. Nothing happens when that row does not exist.
     */
    public void reverseCardDataToOrig(String cardLocalId, String setLocalId) {
        String orgCardKeyId = DbHelper.getOrgCardKeyId(cardLocalId);
        CardData cardData = getCardData(orgCardKeyId);
        if (cardData != null) {
            AppLog.d("Card Key ID " + cardLocalId + " is reversing");
            cardData.setSetId(setLocalId);
            updateCardData(cardData);

            deleteCardData(orgCardKeyId);
        }
    }

    /**
     * Changes only the status column and returns the number of rows updated, which is 0 for an
     * unknown key.
     */
    public int setCardStatus(String cardLocalId, int cardStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_STATUS, cardStatus);
        return db.update(
                TABLE_CARDS,
                values,
                KEY_ID + "=?",
                new String[]{cardLocalId}
        );
    }

    /**
     * Writes all three audio URLs at once; a null argument stores NULL for that side. Returns the
     * updated row count.
     */
    public int setCardWithAudioUrls(String cardLocalId, String frontUrl, String backUrl, String hintUrl) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_FRONT_AUDIO, frontUrl);
        values.put(CARD_BACK_AUDIO, backUrl);
        values.put(CARD_HINT_AUDIO, hintUrl);
        return db.update(
                TABLE_CARDS,
                values,
                KEY_ID + "=?",
                new String[]{cardLocalId}
        );
    }

    /**
     * Returns the updated row count, which is 0 when no card has this key.
     */
    public int setCardWithOnlineId(String cardLocalId, String cardOnlineId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_ONLINE_ID, cardOnlineId);
        return db.update(
                TABLE_CARDS,
                values,
                KEY_ID + "=?",
                new String[]{cardLocalId}
        );
    }

    /**
     * Overwrites every column of the row whose key_id equals the key computed from the card.
     * Nothing is inserted when no row matches, and the return value is then 0.
     */
    public int updateCardData(CardData card) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(
                TABLE_CARDS,
                getCardDataContentValues(card),
                KEY_ID + "=?",
                new String[]{DbHelper.getCardKeyId(card)}
        );
    }

    /**
     * Writes all three image ids together; a null argument clears that side. Returns the updated
     * row count.
     */
    public int updateCardImageIds(String cardLocalId, String frontImageId, String backImageId, String hintImageId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_FRONT_IMAGE_ID, frontImageId);
        values.put(CARD_BACK_IMAGE_ID, backImageId);
        values.put(CARD_HINT_IMAGE_ID, hintImageId);
        return db.update(
                TABLE_CARDS,
                values,
                KEY_ID + "=?",
                new String[]{cardLocalId}
        );
    }

    /**
     * Changes only card_order, so the caller must keep the other cards' positions consistent to
     * keep order-sorted reads meaningful.
     */
    public int updateCardOrder(String cardLocalId, int cardOrder) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_ORDER, cardOrder);
        return db.update(
                TABLE_CARDS,
                values,
                KEY_ID + "=?",
                new String[]{cardLocalId}
        );
    }

    /**
     * Updates the descriptive columns of the row found by the local set id; a row whose info is not
     * synced (info status not 0) keeps its title, subject, description, access and languages. If
     * no row matched, the set is inserted with set status 4 and the other statuses at 0. For an
     * existing row, the status columns and last_modified keep their values.
     */
    public void updateOrAddSetWithSetType(Set set) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = getSetUpdatedContentValues(set);
        // Uses the same remote-to-local id mapping as loadSetToDb, so both look at the same row.
        String[] setIdArgs = new String[]{SharedPrefs.getInstance().getSetLocalId(set.set_id)};
        // First attempt: a full descriptive update, allowed only where the info status is 0.
        int count = db.update(TABLE_SETS, values, SET_ID + "=? AND " + SET_INFO_STATUS + "=0", setIdArgs);
        if (count == 0) {
            // Second attempt, for a row that exists but has info status other than 0. The seven
            // locally editable columns are dropped, so local edits survive, while url, card count,
            // score, views, has_image and created still refresh. Example: a set with info status 1
            // keeps its local title but gets the new card_count.
            for (String edited : new String[]{SET_TITLE, SET_SUBJECT, SET_DESCRIPTION, SET_ACCESS, SET_LANG_FRONT, SET_LANG_BACK, SET_LANG_HINT})
                values.remove(edited);
            count = db.update(TABLE_SETS, values, SET_ID + "=?", setIdArgs);
        }
        if (count == 0) {
            // Reached only when neither update touched a row, meaning no set is stored under the
            // local id.
            addSetWithSetType(set, 4);
        }
    }

    /**
     * Replaces every column, including all statuses and last_modified, for the row with this set
     * id. Returns 0 when the set is not stored.
     */
    public int updateSetData(SetData setData) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(
                TABLE_SETS,
                getSetDataContentValues(setData),
                SET_ID + "=?",
                new String[]{setData.getSetId()}
        );
    }

    /**
     * Stores the url and card count and resets both set status and info status to 0. The set then
     * appears in getAllSetDataWithStatus(0) and no longer in getAllSetDataWithInfoNotSynced.
     */
    public int updateSetDataAfterAdd(String setId, String setUrl, int cardCount) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_URL, setUrl);
        values.put(SET_CARD_COUNT, cardCount);
        values.put(SET_STATUS, 0);
        values.put(SET_INFO_STATUS, 0);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * Changes only last_modified; updateOrAddSetWithSetType never writes this column for an
     * existing row.
     */
    public int updateSetDataLastModified(String setId, String newLastModifiedDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_LAST_MODIFIED, newLastModifiedDate);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * The value also orders getAllFavSetData. Passing getMaxSetFavStatus() + 1 puts the set first,
     * and 0 drops it from that list.
     */
    public int updateSetFavStatus(String setId, int favStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_FAV_STATUS, favStatus);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * The value also orders getAllMineSetData. Passing getMaxSetMineStatus() + 1 puts the set
     * first, as createNewOffLineSet does.
     */
    public int updateSetMineStatus(String setId, int mineStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_MINE_STATUS, mineStatus);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * Changes only the set status. Values 2 and 3 hide the set from the fav, mine and studied
     * lists.
     */
    public int updateSetStatus(String setId, int setStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_STATUS, setStatus);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * Changes only the info status. While it is not 0, updateOrAddSetWithSetType keeps the title,
     * subject, description, access and languages.
     */
    public int updateSetStatusInfo(String setId, int infoStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_INFO_STATUS, infoStatus);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * The value also orders getAllStudiedSetData. Passing getMaxSetStudiedStatus() + 1 puts the
     * set first.
     */
    public int updateSetStudiedStatus(String setId, int studiedStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SET_STUDIED_STATUS, studiedStatus);
        return db.update(
                TABLE_SETS,
                values,
                SET_ID + "=?",
                new String[]{setId}
        );
    }

    /**
     * key_id is the primary key, so at most one row matches. Returns null when none does, which
     * getCardStatus and reverseCardDataToOrig depend on.
     */
    public CardData getCardData(String cardLocalId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_CARDS,
                cardColumns,
                KEY_ID + "=?",
                new String[]{cardLocalId},
                null, null, null, null
        );

        try {
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                return new CardData(cursor);
            }
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
