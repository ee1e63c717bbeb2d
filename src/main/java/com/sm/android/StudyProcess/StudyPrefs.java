/*
 * Persists per-set study progress for two study modes, mem and cram, in one private
 * SharedPreferences file named by ID. Every key is a prefix constant followed by a set id. Methods
 * without a setId parameter read the set being studied from SharedPrefs under
 * "cram.current.studying.set.id", so that value must be written before they are called. Lists of
 * indexes, round results, card ids and level results pass through ListUtil to and from strings,
 * and whole mode state is stored as StudyMode JSON through Gson. All writes share one editor; the
 * batch clearers queue several puts on it and flush them with a single SharedPrefsCompat.apply
 * call.
 */
package com.sm.android.StudyProcess;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.sm.android.Base.StudyMode;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Prefs.SharedPrefsCompat;
import com.sm.android.Utils.App;

import java.util.List;

public class StudyPrefs {

    /**
     * Name of the preferences file, opened with MODE_PRIVATE so only this app can read it.
     */
    public static final String ID = "cram.study.prefs";

    /**
     * Key prefixes; the set id is appended, so MEM_MAZE with set id 42 is stored under
     * mem.maze?id=42. Mem and cram use different prefixes, which keeps each mode's progress for
     * the same set apart.
     */
    public static final String MEM_CURRENT_LEVEL = "mem.current.level?id=";
    /**
     * Unlike the other prefixes this one ends in ?id=?, so set 42 is stored under
     * mem.level.results?id=?42; any code reading this value directly must build the key from this
     * constant.
     */
    public static final String MEM_LEVEL_RESULTS = "mem.level.results?id=?";

    public static final String CRAM_BUCKET_RIGHT = "cram.bucket.right?id=";
    public static final String CRAM_BUCKET_WRONG = "cram.bucket.wrong?id=";
    public static final String CRAM_CURRENT_BUCKET_NUM = "cram.current.bucket.num?id=";
    public static final String CRAM_NEXT_BUCKET_NUM = "cram.next.bucket.num?id=";
    public static final String CRAM_CARD_ORDER = "cram.card.order?id=";
    public static final String CRAM_CURRENT_ROUND_RESULT = "cram.current.round.result?id=";
    public static final String CRAM_MODE_DATA = "cram.mode.data?id=";
    public static final String CRAM_MAZE = "cram.maze?id=";


    public static final String MEM_MODE_DATA = "mem.mode.data?id=";
    public static final String MEM_MAZE = "mem.maze?id=";
    public static final String MEM_CARD_IDS = "mem.card.ids?id=";
    public static final String MEM_CARD_ORDER = "mem.card.order?id=";
    public static final String MEM_CURRENT_ROUND_RESULT = "mem.current.round.result?id=";



    /**
     * Created lazily by getInstance; the public constructor can still build further instances over
     * the same file.
     */
    private static StudyPrefs mInstance = null;
    private SharedPreferences sPrefs;
    /**
     * A single editor reused by every write, so puts left queued on it by one method are flushed
     * by whichever apply or commit runs next.
     */
    private SharedPreferences.Editor sPrefsEditor;

    public StudyPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    public static StudyPrefs getInstance() {
        if (mInstance == null) {
            // Uses the application context rather than a caller's context, so the long-lived
            // instance is not tied to one screen; App.getInstance() must already be available.
            Context appContext = App.getInstance().getApplicationContext();
            mInstance = new StudyPrefs(appContext);
        }
        return mInstance;
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Removes every key in this file, for all sets and both modes, and writes it with the editor's
     * synchronous commit instead of SharedPrefsCompat.apply.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
    }

    public void putString(String key, String value) {
        // Each single put is flushed at once, and any edits still pending on the shared editor are
        // written with it.
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }
    public String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        commit();
    }
    public int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    /***** mem.mode.data?id=*******/
    public void setMemModeData(String data) {
        // The set id defaults to "", in which case the key is just the bare prefix.
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = MEM_MODE_DATA+setId;
        putString(key, data);
    }

    public String getMemModeData() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = MEM_MODE_DATA+setId;
        String data = getString(key, "");
        return data;
    }

    /**
     * Reads the current set's mem StudyMode JSON, lets the object reset its own progress, then
     * writes it back under the same key. When nothing is stored the getter returns "", Gson yields
     * null and clearModeProcess throws NullPointerException; malformed JSON throws
     * JsonParseException.
     */
    public void clearMemLevelModeProcess() throws NullPointerException, JsonParseException {
        Gson gson = new GsonBuilder().create();
        StudyMode memMode = gson.fromJson(getMemModeData(), StudyMode.class);
        memMode.clearModeProcess();
        setMemModeData(gson.toJson(memMode));

    }

    /***** cram.mode.data?id=*******/
    public void setCramModeData(String data) {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.CRAM_MODE_DATA +setId;
        putString(key, data);
    }

    public String getCramModeData() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.CRAM_MODE_DATA +setId;
        String data = getString(key, "");
        return data;
    }

    /**
     * Same read, reset and write-back round trip as clearMemLevelModeProcess, but on the cram mode
     * key, with the same exceptions on empty or malformed data.
     */
    public void clearCramLevelModeProcess() throws NullPointerException, JsonParseException {
        Gson gson = new GsonBuilder().create();
        StudyMode cramMode = gson.fromJson(getCramModeData(), StudyMode.class);
        cramMode.clearModeProcess();
        setCramModeData(gson.toJson(cramMode));

    }

    /***** mem.maze?id=*******/
    public void setMemMaze(String setId, String data) {
        // The maze setters and getters take the set id from the caller, while the clear methods
        // below use the current set.
        String key = StudyPrefs.MEM_MAZE+setId;
        putString(key, data);
    }

    public String getMemMaze(String setId){
        String key = StudyPrefs.MEM_MAZE+setId;
        String data = getString(key, "");
        return data;
    }

    public void clearCurrentMemMaze() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_MAZE+setId;
        // Stores "" instead of removing the key, so getMemMaze afterwards returns "" exactly as
        // for a key never written.
        putString(key, "");
    }

    /***** cram.maze?id=*******/
    public void setCramMaze(String setId, String data) {
        String key = StudyPrefs.CRAM_MAZE+setId;
        putString(key, data);
    }

    public String getCramMaze(String setId ){
        String key = StudyPrefs.CRAM_MAZE+setId;
        String data = getString(key, "");
        return data;
    }

    public void clearCurrentCramMaze() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.CRAM_MAZE+setId;
        putString(key, "");
    }

    /***** mem.card.order?id=*******/
    public void setMemCardOrder(String setId, List<Integer> cardIndexes) {
        String key = StudyPrefs.MEM_CARD_ORDER+setId;
        // Encoded with ListUtil.getStringFromIndexList and decoded in getMemCardOrder with
        // getListFromStringSpace; the two must stay in step.
        String data = ListUtil.getStringFromIndexList(cardIndexes);
        putString(key, data);
    }

    /**
     * Stores data unchanged, so the caller must already use the encoding getMemCardOrder parses.
     */
    public void setMemCardOrder(String setId, String data) {
        String key = StudyPrefs.MEM_CARD_ORDER+setId;
        putString(key, data);
    }

    public List<Integer> getMemCardOrder(String setId) {
        String key = StudyPrefs.MEM_CARD_ORDER+setId;
        String data = getString(key, "");
        // When nothing is stored, ListUtil is handed "" and its result for empty input is
        // returned.
        return ListUtil.getListFromStringSpace(data);
    }

    /***** cram.card.order?id=*******/
    public void setCramCardOrder(String setId, List<Integer> cardIndexes) {
        String key = StudyPrefs.CRAM_CARD_ORDER+setId;
        String data = ListUtil.getStringFromIndexList(cardIndexes);
        putString(key, data);
    }

    public List<Integer> getCramCardOrder(String setId) {
        String key =  StudyPrefs.CRAM_CARD_ORDER+setId;
        String data = getString(key, "");
        return ListUtil.getListFromStringSpace(data);
    }

    public void clearCurrentCramCardOrder() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key =  StudyPrefs.CRAM_CARD_ORDER+setId;
        // Blanks the cram card order for the current set only; orders saved for other sets are
        // untouched.
        putString(key, "");
    }

    /***** mem.current.round.result?id=*******/
    public void setMemCurrentRoundResult(String setId, List<Integer> roundResult) {
        String key = StudyPrefs.MEM_CURRENT_ROUND_RESULT+setId;
        // Round results use the char-based pair getStringFromCharList and getListFromStringChar, a
        // different encoding from the card order keys.
        String data = ListUtil.getStringFromCharList(roundResult);
        putString(key, data);
    }

    public List<Integer> getMemCurrentRoundResult(String setId) {
        String key = StudyPrefs.MEM_CURRENT_ROUND_RESULT+setId;
        String data = getString(key, "");
        return ListUtil.getListFromStringChar(data);
    }

    /******** cram.current.round.result?id= ********/
    public void setCramCurrentRoundResult(String setId, List<Integer> roundResult) {
        String key = StudyPrefs.CRAM_CURRENT_ROUND_RESULT +setId;
        String data = ListUtil.getStringFromCharList(roundResult);
        putString(key, data);
    }

    public List<Integer> getCramCurrentRoundResult(String setId) {
        String key = StudyPrefs.CRAM_CURRENT_ROUND_RESULT +setId;
        String data = getString(key, "");
        return ListUtil.getListFromStringChar(data);
    }

    /**
     * Resets only the cram round result of the current set; the mem round result is cleared by
     * clearMemAllResults or clearCardOrderAndCurrentRoundResult.
     */
    public void clearCramCurrentRoundResult() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.CRAM_CURRENT_ROUND_RESULT +setId;
        putString(key, "");
    }
    /** mem.current.level?id= **/
    public void setMemCurrentLevel(int level) {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_CURRENT_LEVEL+setId;
        // Stored as an int that getMemCurrentLevel reads with default 0, so a fresh set starts at
        // level 0.
        putInt(key,level);
    }

    public int getMemCurrentLevel() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_CURRENT_LEVEL+setId;
        return getInt(key,0);
    }

    /** mem.level.results **/
    public void addMemLevelResult(int right,int wrong) {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_LEVEL_RESULTS+setId;
        String oldPostFix = getString(key, "");
        // Appends the right and wrong counts of one finished level to the stored string, so
        // entries pile up in call order and getMemLevelResults returns one String[] per call.
        // Example: three calls leave entries at indexes 0, 1 and 2.
        String postFix = oldPostFix +  ListUtil.getLevelResultInString(right, wrong);
        putString(key, postFix);
    }

    public void setMemLevelResults(String data) {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_LEVEL_RESULTS+setId;
        putString(key, data);
    }

    public List<String[]> getMemLevelResults() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_LEVEL_RESULTS+setId;
        String results = getString(key, "");
        return ListUtil.getLevelResultsInList(results);
    }

    public String[] getMemCurrentLevelRightWrongResult() throws NullPointerException {
        List<String[]> list = getMemLevelResults();
        int currentLevel = getMemCurrentLevel();
        // The current level is used as the list index, so level 2 needs at least three recorded
        // results; with fewer, List.get throws IndexOutOfBoundsException.
        return list.get(currentLevel);
    }

    public void clearCurrentMemLevelResults() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        String key = StudyPrefs.MEM_LEVEL_RESULTS+setId;
        putString(key, "");
    }

    public void clearMemAllResults() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // Blanks maze, card order, round result and level results for the current set in one
        // batch; mode data and the current level keep their values.
        sPrefsEditor.putString(StudyPrefs.MEM_MAZE+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_CARD_ORDER+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_CURRENT_ROUND_RESULT+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_LEVEL_RESULTS+setId,"");
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public void clearCardOrderAndCurrentRoundResult() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // Only the mem card order and mem round result keys are blanked; the cram keys of the same
        // names stay as they are.
        sPrefsEditor.putString(StudyPrefs.MEM_CARD_ORDER+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_CURRENT_ROUND_RESULT+setId,"");
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public void setBucketResults(int numCardsRight, int numCardsWrong, int currentBucketNum, int nextBucket) {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // All four bucket counters are queued before one apply, so they are written together
        // rather than one by one.
        sPrefsEditor.putInt(StudyPrefs.CRAM_BUCKET_RIGHT +setId,numCardsRight);
        sPrefsEditor.putInt(StudyPrefs.CRAM_BUCKET_WRONG +setId,numCardsWrong);
        sPrefsEditor.putInt(StudyPrefs.CRAM_CURRENT_BUCKET_NUM +setId,currentBucketNum);
        sPrefsEditor.putInt(StudyPrefs.CRAM_NEXT_BUCKET_NUM +setId,nextBucket);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /****** cram.current.bucket.num?id= ********/
    public void setCramCurrentBucketNum(int bucketNum) {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        putInt(StudyPrefs.CRAM_CURRENT_BUCKET_NUM +setId,bucketNum);
    }

    public int getCramCurrentBucketNum() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // Like the other bucket getters, returns 0 when nothing has been stored for the current
        // set.
        return getInt(StudyPrefs.CRAM_CURRENT_BUCKET_NUM +setId,0);
    }

    public int getCramBucketRight() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        return getInt(StudyPrefs.CRAM_BUCKET_RIGHT+setId,0);
    }

    public int getCramBucketWrong() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        return getInt(StudyPrefs.CRAM_BUCKET_WRONG+setId,0);
    }

    public int getCramNextBucketNum() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        return getInt(StudyPrefs.CRAM_NEXT_BUCKET_NUM +setId,0);
    }

    public void clearAllCramDataForSafety() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // Also zeroes the cram fragment counter, which lives in ModePrefs under its own setId key
        // and is written through that store's putInt.
        ModePrefs.getInstance().putInt("cram.current.frag.of.cram?setId="+setId,0);
        // Blanks every cram string key and zeroes every cram int key for the current set, then
        // flushes them all in one apply.
        sPrefsEditor.putString(StudyPrefs.CRAM_MODE_DATA+setId,"");
        sPrefsEditor.putString(StudyPrefs.CRAM_MAZE+setId,"");
        sPrefsEditor.putString(StudyPrefs.CRAM_CARD_ORDER+setId,"");
        sPrefsEditor.putString(StudyPrefs.CRAM_CURRENT_ROUND_RESULT +setId,"");
        sPrefsEditor.putInt(StudyPrefs.CRAM_CURRENT_BUCKET_NUM +setId,0);
        sPrefsEditor.putInt(StudyPrefs.CRAM_NEXT_BUCKET_NUM +setId,0);
        sPrefsEditor.putInt(StudyPrefs.CRAM_BUCKET_RIGHT +setId,0);
        sPrefsEditor.putInt(StudyPrefs.CRAM_BUCKET_WRONG +setId,0);

        SharedPrefsCompat.apply(sPrefsEditor);

    }

    public void clearAllMemDataForSafety() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // Mem counterpart of clearAllCramDataForSafety: zeroes the mem fragment counter in
        // ModePrefs, then resets every mem key including the current level.
        ModePrefs.getInstance().putInt("cram.current.frag.of.mem?setId="+setId,0);
        sPrefsEditor.putString(StudyPrefs.MEM_MODE_DATA+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_MAZE+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_CARD_ORDER+setId,"");
        sPrefsEditor.putString(StudyPrefs.MEM_CURRENT_ROUND_RESULT+setId,"");
        sPrefsEditor.putInt(StudyPrefs.MEM_CURRENT_LEVEL+setId,0);
        // MEM_CARD_IDS is not reset here or by any other per-set clearer; only clear() removes it.
        sPrefsEditor.putString(StudyPrefs.MEM_LEVEL_RESULTS+setId,"");

        SharedPrefsCompat.apply(sPrefsEditor);

    }


    public List<String> getMemCramCardIds(String setId) {
        String key = StudyPrefs.MEM_CARD_IDS+ setId;
        String data = getString(key, "");
        // Card ids are written by getStringFromStrList and read back with
        // getListStringFromStringWithSpace; the set id is supplied by the caller, not taken from
        // the current set.
        return ListUtil.getListStringFromStringWithSpace(data);
    }

    public void setMemCramCardIds(String setId, List<String> cardIdList) {
        String key = StudyPrefs.MEM_CARD_IDS+ setId;
        putString(key, ListUtil.getStringFromStrList(cardIdList));
    }

}
