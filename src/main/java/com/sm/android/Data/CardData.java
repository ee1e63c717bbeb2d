/*
 * Holds one flashcard row: text, image and audio references for front, back and hint, identifiers,
 * status and order, plus study progress counters. Instances are built from explicit values, from
 * the current row of a database cursor read by fixed column position, or by copying another card.
 * Plain accessors expose every field without validation. The check methods judge content through
 * StrUtils, looking only at the three text fields and three image URLs, so audio, ids, status and
 * progress never affect whether a card counts as valid, empty, equal or text-only.
 */
package com.sm.android.Data;

import android.database.Cursor;

import com.sm.android.Utils.StrUtils;

public class CardData {
    /**
     * Zero-based column positions read by the Cursor constructor; the query that produced the
     * cursor must project its columns in exactly this order, or each field silently receives a
     * neighbouring column's value.
     */
    private static final int INT_CARD_KEY_ID = 0;
    private static final int INT_CARD_ID = 1;
    private static final int INT_CARD_FRONT = 2;
    private static final int INT_CARD_BACK = 3;
    private static final int INT_CARD_HINT = 4;
    private static final int INT_CARD_FRONT_IMAGE = 5;
    private static final int INT_CARD_BACK_IMAGE = 6;
    private static final int INT_CARD_HINT_IMAGE = 7;
    private static final int INT_CARD_LAST_MODIFIED = 8;
    private static final int INT_CARD_STATUS = 9;
    private static final int INT_SET_ID = 10;
    private static final int INT_CARD_ONLINE_ID = 11;
    private static final int INT_CARD_ORDER = 12;
    private static final int INT_CARD_FRONT_AUDIO  = 13;
    private static final int INT_CARD_BACK_AUDIO  = 14;
    private static final int INT_CARD_HINT_AUDIO = 15;
    private static final int INT_CARD_FRONT_IMAGE_ID = 16;
    private static final int INT_CARD_BACK_IMAGE_ID = 17;
    private static final int INT_CARD_HINT_IMAGE_ID = 18;
    /**
     * The four study progress columns sit after all card content and identifier columns, at
     * positions 19 to 22, so the projection must end with them in this order.
     */
    private static final int INT_STANDARD_PROCESS = 19;
    private static final int INT_STANDARD_SEEN = 20;
    private static final int INT_CRAM_BUCKET = 21;
    private static final int INT_CRAM_SEEN = 22;

    /**
     * Fields mirror the column list above one for one; cardStatus, cardOrder and the seen and
     * bucket counters are the only int fields, the rest are strings that may be null.
     */
    private String cardKeyId;
    private String cardId;
    private String frontStr;
    private String backStr;
    private String hintStr;
    private String imageFrontUrl;
    private String imageBackUrl;
    private String imageHintUrl;
    private String lastModified;
    private int cardStatus;
    private String setId;
    private String cardOnlineId;
    private int cardOrder;
    private String audioFrontUrl;
    private String audioBackUrl;
    private String audioHintUrl;
    private String imageFrontId;
    private String imageBackId;
    private String imageHintId;

    // Study progress fields
    private String standardProcess;
    private int standardSeen;
    private int cramBucket;
    private int cramSeen;

    /**
     * Arguments are positional and mostly strings, so swapping two of them compiles without error;
     * their order matches the column order of the index constants.
     */
    public CardData(String cardKeyId, String cardId, String frontStr, String backStr, String hintStr,
                    String imageFrontUrl, String imageBackUrl, String imageHintUrl, String lastModified,
                    int cardStatus, String setId, String cardOnlineId, int cardOrder, String audioFrontUrl,
                    String audioBackUrl, String audioHintUrl, String imageFrontId, String imageBackId,
                    String imageHintId, String standardProcess, int standardSeen, int cramBucket,
                    int cramSeen) {
        this.cardKeyId = cardKeyId;
        this.cardId = cardId;
        this.frontStr = frontStr;
        this.backStr = backStr;
        this.hintStr = hintStr;
        this.imageFrontUrl = imageFrontUrl;
        this.imageBackUrl = imageBackUrl;
        this.imageHintUrl = imageHintUrl;
        this.lastModified = lastModified;
        this.cardStatus = cardStatus;
        this.setId = setId;
        this.cardOnlineId = cardOnlineId;
        this.cardOrder = cardOrder;
        this.audioFrontUrl = audioFrontUrl;
        this.audioBackUrl = audioBackUrl;
        this.audioHintUrl = audioHintUrl;
        this.imageFrontId = imageFrontId;
        this.imageBackId = imageBackId;
        this.imageHintId = imageHintId;
        this.standardProcess = standardProcess;
        this.standardSeen = standardSeen;
        this.cramBucket = cramBucket;
        this.cramSeen = cramSeen;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved it to a valid row
     * first; the cursor is only read, and closing it stays with the caller.
     */
    public CardData(Cursor cursor) {
        cardKeyId = cursor.getString(INT_CARD_KEY_ID);
        cardId = cursor.getString(INT_CARD_ID);
        frontStr = cursor.getString(INT_CARD_FRONT);
        backStr = cursor.getString(INT_CARD_BACK);
        hintStr = cursor.getString(INT_CARD_HINT);
        imageFrontUrl = cursor.getString(INT_CARD_FRONT_IMAGE);
        imageBackUrl = cursor.getString(INT_CARD_BACK_IMAGE);
        imageHintUrl = cursor.getString(INT_CARD_HINT_IMAGE);
        lastModified = cursor.getString(INT_CARD_LAST_MODIFIED);
        // Status and order are read as ints, unlike the surrounding string columns, so those
        // columns must hold numeric values.
        cardStatus = cursor.getInt(INT_CARD_STATUS);
        setId = cursor.getString(INT_SET_ID);
        cardOnlineId = cursor.getString(INT_CARD_ONLINE_ID);
        cardOrder = cursor.getInt(INT_CARD_ORDER);
        audioFrontUrl = cursor.getString(INT_CARD_FRONT_AUDIO);
        audioBackUrl = cursor.getString(INT_CARD_BACK_AUDIO);
        audioHintUrl = cursor.getString(INT_CARD_HINT_AUDIO);
        imageFrontId = cursor.getString(INT_CARD_FRONT_IMAGE_ID);
        imageBackId = cursor.getString(INT_CARD_BACK_IMAGE_ID);
        imageHintId = cursor.getString(INT_CARD_HINT_IMAGE_ID);
        // Study progress is split by type: the standard process value is read as a string while
        // the standard seen count, cram bucket and cram seen count are ints.
        standardProcess = cursor.getString(INT_STANDARD_PROCESS);
        standardSeen = cursor.getInt(INT_STANDARD_SEEN);
        cramBucket = cursor.getInt(INT_CRAM_BUCKET);
        cramSeen = cursor.getInt(INT_CRAM_SEEN);
    }

    /**
     * Field-by-field copy through the getters; since every field is an immutable String or a
     * primitive int, setters called on the copy never change the source card.
     */
    public CardData(CardData cardData) {
        cardKeyId = cardData.getCardKeyId();
        cardId = cardData.getCardId();
        frontStr = cardData.getFrontStr();
        backStr = cardData.getBackStr();
        hintStr = cardData.getHintStr();
        imageFrontUrl = cardData.getImageFrontUrl();
        imageBackUrl = cardData.getImageBackUrl();
        imageHintUrl = cardData.getImageHintUrl();
        lastModified = cardData.getLastModified();
        cardStatus = cardData.getCardStatus();
        setId = cardData.getSetId();
        cardOnlineId = cardData.getCardOnlineId();
        cardOrder = cardData.getCardOrder();
        audioFrontUrl = cardData.getAudioFrontUrl();
        audioBackUrl = cardData.getAudioBackUrl();
        audioHintUrl = cardData.getAudioHintUrl();
        imageFrontId = cardData.getImageFrontId();
        imageBackId = cardData.getImageBackId();
        imageHintId = cardData.getImageHintId();
        standardProcess = cardData.getStandardProcess();
        standardSeen = cardData.getStandardSeen();
        cramBucket = cardData.getCramBucket();
        cramSeen = cardData.getCramSeen();
    }

    /**
     * Accessors below store and return values as given, with no null or range checks, so any
     * invariant on these fields has to be kept by the callers.
     */
    public String getCardKeyId() {
        return cardKeyId;
    }

    public void setCardKeyId(String cardKeyId) {
        this.cardKeyId = cardKeyId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getFrontStr() {
        return frontStr;
    }

    public void setFrontStr(String frontStr) {
        this.frontStr = frontStr;
    }

    public String getBackStr() {
        return backStr;
    }

    public void setBackStr(String backStr) {
        this.backStr = backStr;
    }

    public String getHintStr() {
        return hintStr;
    }

    public void setHintStr(String hintStr) {
        this.hintStr = hintStr;
    }

    public String getImageFrontUrl() {
        return imageFrontUrl;
    }

    public void setImageFrontUrl(String imageFrontUrl) {
        this.imageFrontUrl = imageFrontUrl;
    }

    public String getImageBackUrl() {
        return imageBackUrl;
    }

    public void setImageBackUrl(String imageBackUrl) {
        this.imageBackUrl = imageBackUrl;
    }

    public String getImageHintUrl() {
        return imageHintUrl;
    }

    public void setImageHintUrl(String imageHintUrl) {
        this.imageHintUrl = imageHintUrl;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Status is stored as a raw int with no check against allowed values.
     */
    public int getCardStatus() {
        return cardStatus;
    }

    public void setCardStatus(int cardStatus) {
        this.cardStatus = cardStatus;
    }

    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    /**
     * Order is stored as given; nothing here keeps it unique or contiguous within a set.
     */
    public int getCardOrder() {
        return cardOrder;
    }

    public void setCardOrder(int cardOrder) {
        this.cardOrder = cardOrder;
    }

    public String getAudioFrontUrl() {
        return audioFrontUrl;
    }

    public void setAudioFrontUrl(String audioFrontUrl) {
        this.audioFrontUrl = audioFrontUrl;
    }

    public String getAudioBackUrl() {
        return audioBackUrl;
    }

    public void setAudioBackUrl(String audioBackUrl) {
        this.audioBackUrl = audioBackUrl;
    }

    public String getAudioHintUrl() {
        return audioHintUrl;
    }

    public void setAudioHintUrl(String audioHintUrl) {
        this.audioHintUrl = audioHintUrl;
    }

    public String getCardOnlineId() {
        return cardOnlineId;
    }

    public void setCardOnlineId(String cardOnlineId) {
        this.cardOnlineId = cardOnlineId;
    }

    public String getImageFrontId() {
        return imageFrontId;
    }

    public void setImageFrontId(String imageFrontId) {
        this.imageFrontId = imageFrontId;
    }

    public String getImageBackId() {
        return imageBackId;
    }

    public void setImageBackId(String imageBackId) {
        this.imageBackId = imageBackId;
    }

    public String getImageHintId() {
        return imageHintId;
    }

    public void setImageHintId(String imageHintId) {
        this.imageHintId = imageHintId;
    }

    /**
     * Study progress accessors are independent: changing one counter never updates another.
     */
    public String getStandardProcess() {
        return standardProcess;
    }

    public void setStandardProcess(String standardProcess) {
        this.standardProcess = standardProcess;
    }

    public int getStandardSeen() {
        return standardSeen;
    }

    public void setStandardSeen(int standardSeen) {
        this.standardSeen = standardSeen;
    }

    public int getCramBucket() {
        return cramBucket;
    }

    public void setCramBucket(int cramBucket) {
        this.cramBucket = cramBucket;
    }

    public int getCramSeen() {
        return cramSeen;
    }

    public void setCramSeen(int cramSeen) {
        this.cramSeen = cramSeen;
    }

    /**
     * A card is usable when each side has text or an image; the hint and audio are ignored.
     * Example: front text present, back text missing but back image present gives true, while
     * front text with nothing on the back gives false.
     */
    public boolean isValidData() {
        boolean frontCardFilled = StrUtils.isValid(frontStr) || StrUtils.isValid(imageFrontUrl);
        boolean backCardFilled = StrUtils.isValid(backStr) || StrUtils.isValid(imageBackUrl);

        return frontCardFilled && backCardFilled;
    }

    /**
     * True only when all six text and image fields fail StrUtils.isValid; audio and ids do not
     * count. This is not the negation of isValidData: a card with only a hint is neither empty nor
     * valid.
     */
    public boolean isEmpty() {
        return !(StrUtils.isValid(frontStr) || StrUtils.isValid(backStr) ||
                StrUtils.isValid(hintStr)|| StrUtils.isValid(imageFrontUrl) ||
                StrUtils.isValid(imageBackUrl) || StrUtils.isValid(imageHintUrl));
    }

    /**
     * Compares only the six content fields, passing both sides of each pair through
     * StrUtils.toStringOrEmpty before equals so they are normalised the same way; audio, ids,
     * status, order and progress are ignored, so cards differing only there compare equal.
     */
    public boolean isEqual(String frontS, String backS, String hintS, String frontImageUri, String backImageUri, String hintImageUri) {
        return StrUtils.toStringOrEmpty(frontS).equals(StrUtils.toStringOrEmpty(frontStr)) &&
                StrUtils.toStringOrEmpty(backS).equals(StrUtils.toStringOrEmpty(backStr)) &&
                StrUtils.toStringOrEmpty(hintS).equals(StrUtils.toStringOrEmpty(hintStr)) &&

                StrUtils.toStringOrEmpty(frontImageUri).equals(StrUtils.toStringOrEmpty(imageFrontUrl)) &&
                StrUtils.toStringOrEmpty(backImageUri).equals(StrUtils.toStringOrEmpty(imageBackUrl)) &&
                StrUtils.toStringOrEmpty(hintImageUri).equals(StrUtils.toStringOrEmpty(imageHintUrl));
    }

    /**
     * Only the front and back images are checked, so a card whose sole image is a hint image still
     * counts as text only.
     */
    public boolean hasTextOnly() {
        return !(StrUtils.isValid(imageFrontUrl) || StrUtils.isValid(imageBackUrl));
    }
}
