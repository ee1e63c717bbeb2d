/*
 * Holds one study set's row in memory: text fields, counts, timestamps and the several status
 * integers that DbHelper reads and compares. It is filled either from explicit values or from a
 * database Cursor whose columns arrive in a fixed positional order. Otherwise it offers plain
 * getters and setters with no validation, and nothing in it writes back to the database.
 */
package com.sm.android.Data;

import android.database.Cursor;

public class SetData {
    /**
     * Column positions for the Cursor constructor, which reads by index rather than by name. The
     * query's projection must list the columns in exactly this order, or values land in the wrong
     * fields or a typed getter fails.
     */
    private static final int INT_SET_ID = 0;
    private static final int INT_SET_TITLE = 1;
    private static final int INT_SET_SUBJECT = 2;
    private static final int INT_SET_DESCRIPTION = 3;
    private static final int INT_SET_URL = 4;
    private static final int INT_SET_CARD_COUNT = 5;
    private static final int INT_SET_LANG_FRONT = 6;
    private static final int INT_SET_LANG_BACK = 7;
    private static final int INT_SET_LANG_HINT = 8;
    private static final int INT_SET_SCORE = 9;
    private static final int INT_SET_VIEWS = 10;
    private static final int INT_SET_HAS_IMAGE = 11;
    private static final int INT_SET_CREATED = 12;
    private static final int INT_SET_LAST_MODIFIED = 13;
    private static final int INT_SET_ACCESS = 14;
    private static final int INT_SET_MINE_STATUS = 15;
    private static final int INT_SET_STUDIED_STATUS = 16;
    private static final int INT_SET_FAV_STATUS = 17;
    private static final int INT_SET_STATUS = 18;
    /**
     * Index 19 is the last column read, so the projection needs at least twenty columns.
     */
    private static final int INT_SET_INFO_STATUS = 19;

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
     * Score is the only float column, read with getFloat.
     */
    private float score;
    private int views;
    private int hasImage;
    /**
     * Both timestamps are kept as strings. DbHelper compares lastModified with the server's
     * last_modified through TimeUtils and treats a null or empty value as needing a refresh.
     */
    private String created;
    private String lastModified;
    private String access;
    /**
     * Mine, studied and favourite statuses are 0 when unset and become a positive rank once
     * DbHelper.updateUserData marks the set.
     */
    private int mineStatus;
    private int studiedStatus;
    private int favStatus;
    /**
     * Holds one of DbHelper's STATUS_SET_ codes, e.g. STATUS_SET_JUST_ADD (4) forces a refresh,
     * and STATUS_SET_NOT_LOADED (1) is written when a refresh is needed.
     */
    private int setStatus;

    /**
     * Kept apart from setStatus; DbHelper defines STATUS_SET_INFO_ codes 0 to 3 under a comment
     * naming getSetInfoStatus.
     */
    private int setInfoStatus;


    /**
     * Leaves every field at its Java default, with strings null and numbers 0. Zero is also
     * STATUS_SET_LOADED and the unset value for the mine, studied and favourite statuses.
     */
    public SetData() {

    }


    /**
     * Takes all twenty values in the same order as the column indexes and stores each as given.
     * Swapping two arguments of the same type still compiles but stores wrong values.
     */
    public SetData(String setId, String title, String subject, String description,
                   String url, int cardCount, String langFront, String langBack, String langHint, float score,
                   int views, int hasImage, String created, String lastModified, String access,
                   int mineStatus, int studiedStatus, int favStatus, int setStatus, int setInfoStatus) {

        this.setId = setId;
        this.title = title;
        this.subject = subject;
        this.description = description;
        this.url = url;
        this.cardCount = cardCount;
        this.langFront = langFront;
        this.langBack = langBack;
        this.langHint = langHint;
        this.score = score;
        this.views = views;
        this.hasImage = hasImage;
        this.created = created;
        this.lastModified = lastModified;
        this.access = access;
        this.mineStatus = mineStatus;
        this.studiedStatus = studiedStatus;
        this.favStatus = favStatus;
        this.setStatus = setStatus;
        this.setInfoStatus = setInfoStatus;
    }


    /**
     * Reads the cursor's current row, so the caller must already have moved it onto a row; the
     * cursor is neither advanced nor closed here.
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
        this.access = cursor.getString(INT_SET_ACCESS);


        this.mineStatus = cursor.getInt(INT_SET_MINE_STATUS);
        this.studiedStatus = cursor.getInt(INT_SET_STUDIED_STATUS);
        this.favStatus = cursor.getInt(INT_SET_FAV_STATUS);
        this.setStatus = cursor.getInt(INT_SET_STATUS);
        this.setInfoStatus = cursor.getInt(INT_SET_INFO_STATUS);


    }


    public String getSetId() {
        return setId;
    }


    public void setSetId(String setId) {
        this.setId = setId;
    }


    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public String getSubject() {
        return subject;
    }


    public void setSubject(String subject) {
        this.subject = subject;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        this.description = description;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    public int getCardCount() {
        return cardCount;
    }


    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }


    public String getLangFront() {
        return langFront;
    }


    public void setLangFront(String langFront) {
        this.langFront = langFront;
    }


    public String getLangBack() {
        return langBack;
    }


    public void setLangBack(String langBack) {
        this.langBack = langBack;
    }


    public String getLangHint() {
        return langHint;
    }


    public void setLangHint(String langHint) {
        this.langHint = langHint;
    }


    public float getScore() {
        return score;
    }


    public void setScore(float score) {
        this.score = score;
    }


    public int getViews() {
        return views;
    }


    public void setViews(int views) {
        this.views = views;
    }


    public int getHasImage() {
        return hasImage;
    }


    public void setHasImage(int hasImage) {
        this.hasImage = hasImage;
    }


    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * May return null or an empty string, and DbHelper checks both before comparing it with the
     * server time.
     */
    public String getLastModified() {
        return lastModified;
    }


    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }


    public String getAccess() {
        return access;
    }


    public void setAccess(String access) {
        this.access = access;
    }


    public int getMineStatus() {
        return mineStatus;
    }


    public void setMineStatus(int mineStatus) {
        this.mineStatus = mineStatus;
    }


    public int getStudiedStatus() {
        return studiedStatus;
    }


    public void setStudiedStatus(int studiedStatus) {
        this.studiedStatus = studiedStatus;
    }


    public int getFavStatus() {
        return favStatus;
    }


    public void setFavStatus(int favStatus) {
        this.favStatus = favStatus;
    }


    /**
     * Compared directly with DbHelper codes, e.g. getAllSetIdsNeededForRefresh tests it against
     * STATUS_SET_JUST_ADD.
     */
    public int getSetStatus() {
        return setStatus;
    }

    public void setSetStatus(int setStatus) {
        this.setStatus = setStatus;
    }

    public int getSetInfoStatus() {
        return setInfoStatus;
    }

    public void setSetInfoStatus(int setInfoStatus) {
        this.setInfoStatus = setInfoStatus;
    }


}
