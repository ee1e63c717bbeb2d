/*
 * Holds one row of the sets table in memory. It can be built field by field, from a 20-argument
 * constructor, or from a Cursor read by fixed column positions. The int status fields hold
 * DbHelper's codes. updateUserData reads mineStatus, studiedStatus, favStatus, setStatus and
 * lastModified to decide ordinals and refreshes.
 */
package io.studymode.cram.data;

import android.database.Cursor;

public class SetData {

    // cursor column indexes (starting at 0)
    private final static int INT_SET_ID = 0;
    /**
     * The cursor constructor reads columns by these positions, not by name. A query whose
     * projection lists the columns in another order, or fewer than 20 columns, would fill the
     * fields wrongly or throw.
     */
    private final static int INT_SET_TITLE = 1;
    private final static int INT_SET_SUBJECT = 2;
    private final static int INT_SET_DESCRIPTION = 3;
    private final static int INT_SET_URL = 4;
    private final static int INT_SET_CARD_COUNT = 5;
    private final static int INT_SET_LANG_FRONT = 6;
    private final static int INT_SET_LANG_BACK = 7;
    private final static int INT_SET_LANG_HINT = 8;
    private final static int INT_SET_SCORE = 9;
    private final static int INT_SET_VIEWS = 10;
    private final static int INT_SET_HAS_IMAGE = 11;
    private final static int INT_SET_CREATED = 12;
    private final static int INT_SET_LAST_MODIFIED = 13;
    private final static int INT_SET_ACCESS = 14;
    private final static int INT_SET_MINE_STATUS = 15;
    private final static int INT_SET_STUDIED_STATUS = 16;
    private final static int INT_SET_FAV_STATUS = 17;
    private final static int INT_SET_STATUS = 18;
    /**
     * The last of the 20 positions, 0 through 19.
     */
    private final static int INT_SET_INFO_STATUS = 19;

    private String setId;
    private String title;
    private String subject;
    private String description;
    private String url;
    private int cardCount;
    private String langFront;
    private String langBack;
    private String langHint;
    /**
     * Read with getFloat from its column.
     */
    private float score;
    private int views;
    /**
     * Stored as an int rather than a boolean because the cursor column is read with getInt.
     */
    private int hasImage;
    private String created;
    /**
     * In updateUserData, a null or empty value forces a refresh, and any other value is passed to
     * TimeUtils and compared with the server's last_modified.
     */
    private String lastModified;

    private String access;

    /**
     * Zero means not mine, not studied or not a favorite. A nonzero value is an ordinal assigned
     * as the column maximum plus one.
     */
    private int mineStatus;
    private int studiedStatus;
    private int favStatus;
    /**
     * Compared against card-style codes such as STATUS_IN_QUEUE_RUNNING and against the set codes
     * STATUS_SET_DRAFT through STATUS_SET_NEW_NOT_SYNCED.
     */
    private int setStatus;
    private int setInfoStatus;

    /**
     * Leaves every string null and every number 0. Zero equals STATUS_MINE_NOT, STATUS_SYNCED and
     * STATUS_SET_LOADED.
     */
    public SetData() {

    }

    public String getAccess() {
        return access;
    }

    public int getCardCount() {
        return cardCount;
    }

    public String getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    public int getFavStatus() {
        return favStatus;
    }

    public int getHasImage() {
        return hasImage;
    }

    public String getLangBack() {
        return langBack;
    }

    public String getLangFront() {
        return langFront;
    }

    public String getLangHint() {
        return langHint;
    }

    public String getLastModified() {
        return lastModified;
    }

    public int getMineStatus() {
        return mineStatus;
    }

    public float getScore() {
        return score;
    }

    public String getSetId() {
        return setId;
    }

    public int getSetInfoStatus() {
        return setInfoStatus;
    }

    public int getSetStatus() {
        return setStatus;
    }

    public int getStudiedStatus() {
        return studiedStatus;
    }

    public String getSubject() {
        return subject;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getViews() {
        return views;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }

    public void setHasImage(int hasImage) {
        this.hasImage = hasImage;
    }

    public void setLangBack(String langBack) {
        this.langBack = langBack;
    }

    public void setLangFront(String langFront) {
        this.langFront = langFront;
    }

    public void setLangHint(String langHint) {
        this.langHint = langHint;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setMineStatus(int mineStatus) {
        this.mineStatus = mineStatus;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public void setSetInfoStatus(int setInfoStatus) {
        this.setInfoStatus = setInfoStatus;
    }

    public void setSetStatus(int setStatus) {
        this.setStatus = setStatus;
    }

    public void setStudiedStatus(int studiedStatus) {
        this.studiedStatus = studiedStatus;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * The parameters follow the same order as the cursor column positions, so a row can be rebuilt
     * argument for argument.
     */
    public SetData(String setId, String setTitle, String setSubject, String setDescription, String setUrl
            , int setCardCount, String setLangFront, String setLangBack, String setLangHint, float setScore
            , int setViews, int setHasImage, String setCreated, String setLastModified, String setAccess
            , int setMineStatus, int setStudiedStatus, int favStatus, int setStatus, int setInfoStatus) {

        this.setId = setId;
        this.title = setTitle;
        this.subject = setSubject;
        this.description = setDescription;
        this.url = setUrl;
        this.cardCount = setCardCount;
        this.langFront = setLangFront;
        this.langBack = setLangBack;
        this.langHint = setLangHint;
        this.score = setScore;
        this.views = setViews;
        this.hasImage = setHasImage;
        this.created = setCreated;
        this.lastModified = setLastModified;

        this.access = setAccess;
        this.mineStatus = setMineStatus;
        this.studiedStatus = setStudiedStatus;
        this.favStatus = favStatus;
        this.setStatus = setStatus;
        this.setInfoStatus = setInfoStatus;
    }

    /**
     * The cursor must already be positioned on a row. This constructor only reads it, so the
     * caller stays responsible for moving and closing it.
     */
    public SetData(Cursor cursor) {
        this.setId = cursor.getString(INT_SET_ID);
        this.title = cursor.getString(INT_SET_TITLE);
        this.subject = cursor.getString(INT_SET_SUBJECT);
        this.description = cursor.getString(INT_SET_DESCRIPTION);
        this.url = cursor.getString(INT_SET_URL);
        this.cardCount = cursor.getInt(INT_SET_CARD_COUNT);
        this.langFront = cursor.getString(INT_SET_LANG_FRONT);
        this.langBack = cursor.getString(INT_SET_LANG_BACK);
        this.langHint = cursor.getString(INT_SET_LANG_HINT);
        this.score = cursor.getFloat(INT_SET_SCORE);
        this.views = cursor.getInt(INT_SET_VIEWS);
        this.hasImage = cursor.getInt(INT_SET_HAS_IMAGE);
        this.created = cursor.getString(INT_SET_CREATED);
        this.lastModified = cursor.getString(INT_SET_LAST_MODIFIED);

        // Positions 14 through 19 hold access and the five status columns, in the same order as
        // the fields they fill.
        this.access = cursor.getString(INT_SET_ACCESS);
        this.mineStatus = cursor.getInt(INT_SET_MINE_STATUS);
        this.studiedStatus = cursor.getInt(INT_SET_STUDIED_STATUS);
        this.favStatus = cursor.getInt(INT_SET_FAV_STATUS);
        this.setStatus = cursor.getInt(INT_SET_STATUS);
        this.setInfoStatus = cursor.getInt(INT_SET_INFO_STATUS);
    }
}
