/*
 * Holds one flashcard: front, back and hint text with matching image URLs, image ids and audio
 * URLs. It also holds the card's key, ids, owning set, status, order, a last-modified string and
 * three study-progress values. Instances come from the full 23-argument constructor, from another
 * CardData, or from the current row of a database Cursor whose columns follow the fixed index
 * constants. Besides getters and setters, it answers content questions: whether both sides have
 * text or an image, whether every text and image slot is empty, whether only text is present, and
 * whether six given values match its own.
 */
package io.studymode.cram.data;

import android.database.Cursor;

import io.studymode.cram.util.StrUtils;

public class CardData {

    /**
     * Column positions the Cursor constructor reads by index, not by name, so the query must
     * select exactly these 23 columns in this order, 0 to 22. Reordering the projection silently
     * puts values into the wrong fields.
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
    private static final int INT_CARD_FRONT_AUDIO = 13;
    private static final int INT_CARD_BACK_AUDIO = 14;
    private static final int INT_CARD_HINT_AUDIO = 15;
    private static final int INT_CARD_FRONT_IMAGE_ID = 16;
    private static final int INT_CARD_BACK_IMAGE_ID = 17;
    private static final int INT_CARD_HINT_IMAGE_ID = 18;
    private static final int INT_STANDARD_PROCESS = 19;
    private static final int INT_STANDARD_SEEN = 20;
    private static final int INT_CRAM_BUCKET = 21;
    private static final int INT_CRAM_SEEN = 22;

    private String cardKeyId;
    private String cardId;
    private String frontStr;
    private String backStr;
    private String hintStr;
    private String imageFrontUrl;
    private String imageBackUrl;
    private String imageHintUrl;
    private String lastModified;
    /**
     * Primitive, like the other int fields below, so unlike the strings it has no null state; the
     * Cursor constructor reads these ints with getInt.
     */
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
    /**
     * Kept as a string while the other progress values are ints; it is only stored and copied
     * here, never parsed.
     */
    private String standardProcess;
    private int standardSeen;
    private int cramBucket;
    private int cramSeen;

    public String getCardOnlineId() {
        return cardOnlineId;
    }

    public int getCardOrder() {
        return cardOrder;
    }

    public String getAudioFrontUrl() {
        return audioFrontUrl;
    }

    public String getAudioBackUrl() {
        return audioBackUrl;
    }

    public String getAudioHintUrl() {
        return audioHintUrl;
    }

    public String getSetId() {
        return setId;
    }

    public void setStandardSeen(int standardSeen) {
        this.standardSeen = standardSeen;
    }

    /**
     * No other setter touches lastModified, so it changes only through this method or a
     * constructor.
     */
    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getImageFrontId() {
        return imageFrontId;
    }

    public String getImageBackId() {
        return imageBackId;
    }

    public String getImageHintId() {
        return imageHintId;
    }

    public String getStandardProcess() {
        return standardProcess;
    }

    public int getStandardSeen() {
        return standardSeen;
    }

    public int getCramBucket() {
        return cramBucket;
    }

    public int getCramSeen() {
        return cramSeen;
    }

    /**
     * Stores every value as given, with no checks on nulls or int ranges. The argument order
     * matches the field order and the Cursor column indices, which keeps the three construction
     * paths aligned.
     */
    public CardData(String cardKeyId, String cardId, String frontStr, String backStr, String hintStr, String imageFrontUrl, String imageBackUrl, String imageHintUrl, String lastModified,
                    int cardStatus, String setId, String cardOnlineId, int cardOrder, String audioFrontUrl, String audioBackUrl, String audioHintUrl, String imageFrontId, String imageBackId,
                    String imageHintId, String standardProcess, int standardSeen, int cramBucket, int cramSeen) {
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
     * Copies all 23 values through the getters. Strings are immutable and the rest are ints, so
     * later setter calls on either object never affect the other.
     */
    public CardData(CardData other) {
        this.cardKeyId = other.getCardKeyId();
        this.cardId = other.getCardId();
        this.frontStr = other.getFrontStr();
        this.backStr = other.getBackStr();
        this.hintStr = other.getHintStr();
        this.imageFrontUrl = other.getImageFrontUrl();
        this.imageBackUrl = other.getImageBackUrl();
        this.imageHintUrl = other.getImageHintUrl();
        this.lastModified = other.getLastModified();
        this.cardStatus = other.getCardStatus();
        this.setId = other.getSetId();
        this.cardOnlineId = other.getCardOnlineId();
        this.cardOrder = other.getCardOrder();
        this.audioFrontUrl = other.getAudioFrontUrl();
        this.audioBackUrl = other.getAudioBackUrl();
        this.audioHintUrl = other.getAudioHintUrl();
        this.imageFrontId = other.getImageFrontId();
        this.imageBackId = other.getImageBackId();
        this.imageHintId = other.getImageHintId();
        this.standardProcess = other.getStandardProcess();
        this.standardSeen = other.getStandardSeen();
        this.cramBucket = other.getCramBucket();
        this.cramSeen = other.getCramSeen();
    }

    public String getCardKeyId() {
        return cardKeyId;
    }

    /**
     * A card counts as usable when each of front and back has text or an image URL; hint, audio
     * and ids are not considered. For example, no front text but a front image, plus back text,
     * gives true, while front text with nothing on the back gives false.
     */
    public boolean isValidData() {
        boolean hasFront = StrUtils.isValid(frontStr) || StrUtils.isValid(imageFrontUrl);
        boolean hasBack = StrUtils.isValid(backStr) || StrUtils.isValid(imageBackUrl);
        return hasFront && hasBack;
    }

    /**
     * Compares only the six text and image values with exact, case-sensitive equals; audio, ids,
     * status, order and progress are ignored. The parameters shadow the fields, so stored values
     * are read through this. Both sides go through StrUtils.toStringOrEmpty, so they are
     * normalized the same way before comparing.
     */
    public boolean isEqual(String frontStr, String backStr, String hintStr, String imageFrontUrl, String imageBackUrl, String imageHintUrl) {
        frontStr = StrUtils.toStringOrEmpty(frontStr);
        backStr = StrUtils.toStringOrEmpty(backStr);
        hintStr = StrUtils.toStringOrEmpty(hintStr);
        imageFrontUrl = StrUtils.toStringOrEmpty(imageFrontUrl);
        imageBackUrl = StrUtils.toStringOrEmpty(imageBackUrl);
        imageHintUrl = StrUtils.toStringOrEmpty(imageHintUrl);
        return frontStr.equals(StrUtils.toStringOrEmpty(this.frontStr)) && backStr.equals(StrUtils.toStringOrEmpty(this.backStr)) && hintStr.equals(StrUtils.toStringOrEmpty(this.hintStr)) &&
                imageFrontUrl.equals(StrUtils.toStringOrEmpty(this.imageFrontUrl)) && imageBackUrl.equals(StrUtils.toStringOrEmpty(this.imageBackUrl)) && imageHintUrl.equals(StrUtils.toStringOrEmpty(this.imageHintUrl));
    }

    /**
     * Audio URLs are not checked, so a card holding only audio counts as empty. This is not the
     * negation of isValidData: a card with only a hint is neither empty nor valid.
     */
    public boolean isEmpty() {
        return !StrUtils.isValid(frontStr) && !StrUtils.isValid(backStr) && !StrUtils.isValid(hintStr) && !StrUtils.isValid(imageFrontUrl) && !StrUtils.isValid(imageBackUrl) && !StrUtils.isValid(imageHintUrl);
    }

    public String getCardId() {
        return cardId;
    }

    public String getFrontStr() {
        return frontStr;
    }

    public String getBackStr() {
        return backStr;
    }

    public String getHintStr() {
        return hintStr;
    }

    public String getImageFrontUrl() {
        return imageFrontUrl;
    }

    public String getImageBackUrl() {
        return imageBackUrl;
    }

    public String getImageHintUrl() {
        return imageHintUrl;
    }

    public String getLastModified() {
        return lastModified;
    }

    public int getCardStatus() {
        return cardStatus;
    }

    /**
     * Only the front and back images are checked, so a card with an image only on the hint still
     * counts as text-only; audio is not considered.
     */
    public boolean hasTextOnly(){
        return !StrUtils.isValid(imageFrontUrl) && !StrUtils.isValid(imageBackUrl);
    }

    public void setCardOrder(int cardOrder) {
        this.cardOrder = cardOrder;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardOnlineId(String cardOnlineId) {
        this.cardOnlineId = cardOnlineId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

    public void setFrontStr(String frontStr) {
        this.frontStr = frontStr;
    }

    public void setBackStr(String backStr) {
        this.backStr = backStr;
    }

    public void setHintStr(String hintStr) {
        this.hintStr = hintStr;
    }

    public void setImageFrontUrl(String imageFrontUrl) {
        this.imageFrontUrl = imageFrontUrl;
    }

    public void setImageBackUrl(String imageBackUrl) {
        this.imageBackUrl = imageBackUrl;
    }

    public void setImageHintUrl(String imageHintUrl) {
        this.imageHintUrl = imageHintUrl;
    }

    public void setCardStatus(int cardStatus) {
        this.cardStatus = cardStatus;
    }

    public void setCardKeyId(String cardKeyId) {
        this.cardKeyId = cardKeyId;
    }

    public void setAudioFrontUrl(String audioFrontUrl) {
        this.audioFrontUrl = audioFrontUrl;
    }

    public void setAudioBackUrl(String audioBackUrl) {
        this.audioBackUrl = audioBackUrl;
    }

    public void setAudioHintUrl(String audioHintUrl) {
        this.audioHintUrl = audioHintUrl;
    }

    public void setImageFrontId(String imageFrontId) {
        this.imageFrontId = imageFrontId;
    }

    public void setImageBackId(String imageBackId) {
        this.imageBackId = imageBackId;
    }

    public void setImageHintId(String imageHintId) {
        this.imageHintId = imageHintId;
    }

    public void setStandardProcess(String standardProcess) {
        this.standardProcess = standardProcess;
    }

    public void setCramBucket(int cramBucket) {
        this.cramBucket = cramBucket;
    }

    public void setCramSeen(int cramSeen) {
        this.cramSeen = cramSeen;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first. Each value
     * comes from the INT_ constant above with no null handling beyond what the Cursor itself does.
     */
    public CardData(Cursor cur){
        cardKeyId = cur.getString(INT_CARD_KEY_ID);
        cardId = cur.getString(INT_CARD_ID);
        frontStr = cur.getString(INT_CARD_FRONT);
        backStr = cur.getString(INT_CARD_BACK);
        hintStr = cur.getString(INT_CARD_HINT);
        imageFrontUrl = cur.getString(INT_CARD_FRONT_IMAGE);
        imageBackUrl = cur.getString(INT_CARD_BACK_IMAGE);
        imageHintUrl = cur.getString(INT_CARD_HINT_IMAGE);
        lastModified = cur.getString(INT_CARD_LAST_MODIFIED);
        cardStatus = cur.getInt(INT_CARD_STATUS);
        setId = cur.getString(INT_SET_ID);
        cardOnlineId = cur.getString(INT_CARD_ONLINE_ID);
        cardOrder = cur.getInt(INT_CARD_ORDER);
        audioFrontUrl = cur.getString(INT_CARD_FRONT_AUDIO);
        audioBackUrl = cur.getString(INT_CARD_BACK_AUDIO);
        audioHintUrl = cur.getString(INT_CARD_HINT_AUDIO);
        imageFrontId = cur.getString(INT_CARD_FRONT_IMAGE_ID);
        imageBackId = cur.getString(INT_CARD_BACK_IMAGE_ID);
        imageHintId = cur.getString(INT_CARD_HINT_IMAGE_ID);
        standardProcess = cur.getString(INT_STANDARD_PROCESS);
        // standard_seen is read as an int, unlike standardProcess, which is read as a string.
        standardSeen = cur.getInt(INT_STANDARD_SEEN);
        cramBucket = cur.getInt(INT_CRAM_BUCKET);
        cramSeen = cur.getInt(INT_CRAM_SEEN);
    }

}
