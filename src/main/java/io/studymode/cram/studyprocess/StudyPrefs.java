/*
 * Persists per-set study progress for two modes, cram and mem, in one private SharedPreferences
 * file. Each key is a prefix constant followed by a set id; most methods read that id from
 * SharedPrefs under "cram.current.studying.set.id", and the rest take it as an argument. Lists go
 * through ListUtil to and from strings, and mode state is stored as Gson JSON of StudyMode. All
 * writes share one editor and are flushed through SharedPrefsCompat.apply. The bulk reset methods
 * queue several puts and flush them together.
 */
package io.studymode.cram.studyprocess;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.studymode.cram.base.StudyMode;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SharedPrefsCompat;
import io.studymode.cram.util.App;

import java.util.List;

/**
 * Stores study progress in SharedPrefs.
 */
public class StudyPrefs {

    /**
     * Name of the preferences file that getSharedPreferences opens; all keys below live in it.
     */
    public static final String ID = "cram.study.prefs";

    /**** Cram ****/

    // Study mode data in JSON String. Key -> cram.mode.data?id=SET_ID
    public static final String CRAM_MODE_DATA = "cram.mode.data?id=";
    // Maze in String form. Key -> cram.maze?id=SET_ID
    public static final String CRAM_MAZE = "cram.maze?id=";
    // Card order. Key -> cram.card.order?id=SET_ID
    public static final String CRAM_CARD_ORDER = "cram.card.order?id=";
    // Current bucket num.
    public static final String CRAM_CURRENT_BUCKET_NUM = "cram.current.bucket.num?id=";
    // Next bucket num.
    public static final String CRAM_NEXT_BUCKET_NUM = "cram.next.bucket.num?id=";
    // Cram bucket right. Key -> cram.bucket.right?id=SET_ID
    public static final String CRAM_BUCKET_RIGHT = "cram.bucket.right?id=";
    // Cram bucket wrong. Key -> cram.bucket.wrong?id=SET_ID
    public static final String CRAM_BUCKET_WRONG = "cram.bucket.wrong?id=";
    // Current round result.
    public static final String CRAM_CURRENT_ROUND_RESULT = "cram.current.round.result?id=";

    /**** Mem ****/

    // Study mode data in JSON String. Key -> mem.mode.data?id=SET_ID
    public static final String MEM_MODE_DATA = "mem.mode.data?id=";
    // Maze in String form. Key -> mem.maze?id=SET_ID
    public static final String MEM_MAZE = "mem.maze?id=";

    /**
     * Prefix for a mem set's card id strings, read and written only by getMemCramCardIds and
     * setMemCramCardIds; none of the clear methods here reset it.
     */
    public static final String MEM_CARD_IDS = "mem.card.ids?id=";

    // Card order. Key -> mem.card.order?id=SET_ID
    public static final String MEM_CARD_ORDER = "mem.card.order?id=";
    // Current round result.
    public static final String MEM_CURRENT_ROUND_RESULT = "mem.current.round.result?id=";
    // Result for all levels KEY -> mem.level.results?id=?SET_ID
    public static final String MEM_LEVEL_RESULTS = "mem.level.results?id=?";
    // Current level. KEY -> mem.current.level?id=SET_ID
    public static final String MEM_CURRENT_LEVEL = "mem.current.level?id=";

    /**
     * Read side of the store; every getter goes straight to it with a caller-supplied default.
     */
    private SharedPreferences sPrefs;
    /**
     * Created once and reused by every write, so puts queued by one method and still pending from
     * another are flushed together by the next apply or commit.
     */
    private SharedPreferences.Editor sPrefsEditor;

    /**
     * Lazily built shared instance; the public constructor can still create other instances, each
     * with its own editor over the same file.
     */
    private static StudyPrefs mInstance;

    /**
     * On first use this builds from the application context, so the instance does not hold on to
     * any shorter-lived context.
     */
    public static StudyPrefs getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mInstance = new StudyPrefs(context);
        }
        return mInstance;
    }

    public StudyPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * Removes every key in this file, for all sets and both modes. It uses the editor's
     * synchronous commit, which blocks until the write finishes, unlike the other writers.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
    }

    // Apply the pending changes to SP.
    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Writes one value and flushes at once, so a later getter on this instance sees it.
     */
    public void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Same single-write-and-flush pattern as putString, routed through commit().
     */
    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        commit();
    }

    public int getInt(String key, int defaultVal) {
        return sPrefs.getInt(key, defaultVal);
    }

    public String getString(String key, String defaultValues) {
        return sPrefs.getString(key, defaultValues);
    }

    /**** CRAM ****/

    public String getCramModeData() {
        // If no current set id is stored, the id is "" and the key is just the bare prefix
        // "cram.mode.data?id=".
        StringBuilder key = new StringBuilder(CRAM_MODE_DATA);
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        key.append(currentStudySetId);

        // Returns "" when nothing is stored, which callers that parse this as JSON must handle.
        return getString(key.toString(), "");
    }

    /**
     * Writes under the current set id at call time, so switching the current set first sends the
     * JSON to a different key.
     */
    public void setCramModeData(String modeJson) {
        StringBuilder key = new StringBuilder(CRAM_MODE_DATA);
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        key.append(currentStudySetId);

        putString(key.toString(), modeJson);
    }

    /**
     * Unlike the mode-data accessors, the maze accessors take the set id explicitly instead of
     * reading the current one.
     */
    public String getCramMaze(String setId) {
        StringBuilder key = new StringBuilder(CRAM_MAZE);
        key.append(setId);

        return getString(key.toString(), "");
    }

    public void setCramMaze(String setId, String maze) {
        StringBuilder key = new StringBuilder(CRAM_MAZE);
        key.append(setId);

        putString(key.toString(), maze);
    }

    /**
     * Queues all four bucket counters and flushes once, so they are written as a group. For
     * example, (3, 1, 2, 3) for set "abc" stores 3 under "cram.bucket.right?id=abc", 1 under
     * "cram.bucket.wrong?id=abc", 2 as the current bucket and 3 as the next.
     */
    public void setBucketResults(int bucketRight, int bucketWrong,
                                 int currentBucketNum, int nextBucketNum) {
        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(CRAM_BUCKET_RIGHT);
        key.append(setId);
        sPrefsEditor.putInt(key.toString(), bucketRight);

        key = new StringBuilder(CRAM_BUCKET_WRONG);
        key.append(setId);
        sPrefsEditor.putInt(key.toString(), bucketWrong);

        key = new StringBuilder(CRAM_CURRENT_BUCKET_NUM);
        key.append(setId);
        sPrefsEditor.putInt(key.toString(), currentBucketNum);

        key = new StringBuilder(CRAM_NEXT_BUCKET_NUM);
        key.append(setId);
        sPrefsEditor.putInt(key.toString(), nextBucketNum);

        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Each bucket getter returns 0 when its key is missing, which is also the value the reset
     * methods write.
     */
    public int getCramBucketRight() {
        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(CRAM_BUCKET_RIGHT);
        key.append(setId);

        return getInt(key.toString(), 0);
    }

    public int getCramBucketWrong() {
        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(CRAM_BUCKET_WRONG);
        key.append(setId);

        return getInt(key.toString(), 0);
    }

    /**
     * Reads the value written by setBucketResults or setCramCurrentBucketNum for the current set.
     */
    public int getCramCurrentBucketNum() {
        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(CRAM_CURRENT_BUCKET_NUM);
        key.append(setId);

        return getInt(key.toString(), 0);
    }

    public int getCramNextBucketNum() {
        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(CRAM_NEXT_BUCKET_NUM);
        key.append(setId);

        return getInt(key.toString(), 0);
    }

    public List<Integer> getCramCardOrder(String setId) {
        StringBuilder key = new StringBuilder(CRAM_CARD_ORDER);
        key.append(setId);

        // The card order is stored as a string in ListUtil's space-separated format; a missing key
        // gives "" to the parser.
        return ListUtil.getListFromStringSpace(getString(key.toString(), ""));
    }

    public void setCramCardOrder(String setId, List<Integer> cardOrder) {
        StringBuilder key = new StringBuilder(CRAM_CARD_ORDER);
        key.append(setId);

        // Encodes with getStringFromIndexList, the counterpart of the space-based parser used by
        // getCramCardOrder.
        String cardOrderString = ListUtil.getStringFromIndexList(cardOrder);
        putString(key.toString(), cardOrderString);
    }

    /**
     * Clears by storing "" instead of removing the key, so getCramCardOrder parses an empty string
     * afterwards.
     */
    public void clearCurrentCramCardOrder() {
        StringBuilder key = new StringBuilder(CRAM_CARD_ORDER);
        key.append(SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", ""));
        putString(key.toString(), "");
    }

    /**
     * Writes only the current bucket number, leaving the other three counters as they are.
     */
    public void setCramCurrentBucketNum(int currentBucketNum) {
        StringBuilder key = new StringBuilder(CRAM_CURRENT_BUCKET_NUM);
        key.append(SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", ""));
        putInt(key.toString(), currentBucketNum);
    }

    public void clearCramCurrentRoundResult() {
        StringBuilder key = new StringBuilder(CRAM_CURRENT_ROUND_RESULT);
        key.append(SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", ""));
        putString(key.toString(), "");
    }

    /**
     * Round results use ListUtil's char-based encoding, not the space-separated one used for card
     * order.
     */
    public List<Integer> getCramCurrentRoundResult(String setId) {
        StringBuilder key = new StringBuilder(CRAM_CURRENT_ROUND_RESULT);
        key.append(setId);

        return ListUtil.getListFromStringChar(getString(key.toString(), ""));
    }

    public void setCramCurrentRoundResult(String setId, List<Integer> roundResult) {
        StringBuilder key = new StringBuilder(CRAM_CURRENT_ROUND_RESULT);
        key.append(setId);

        // Must stay paired with getListFromStringChar so a stored result reads back as the same
        // list.
        String resultInString = ListUtil.getStringFromCharList(roundResult);
        putString(key.toString(), resultInString);
    }

    /**
     * Does a read-modify-write of the stored StudyMode JSON. Precondition: mode data must already
     * exist for the current set, because Gson returns null for an empty string and
     * clearModeProcess is then called on it.
     */
    public void clearCramLevelModeProcess() {
        Gson gson = new GsonBuilder().create();
        StudyMode mode = gson.fromJson(getCramModeData(), StudyMode.class);
        mode.clearModeProcess();
        setCramModeData(gson.toJson(mode));
    }

    /**
     * Blanks the maze for the current set only; the mode data, card order and counters stay.
     */
    public void clearCurrentCramMaze() {
        StringBuilder key = new StringBuilder(CRAM_MAZE);
        key.append(SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", ""));
        putString(key.toString(), "");
    }

    /**
     * Resets every cram key for the current set, plus the cram fragment index that ModePrefs keeps
     * under its own key.
     */
    public void clearAllCramDataForSafety() {
        String currentSetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder("cram.current.frag.of.cram?setId=");
        key.append(currentSetId);
        // This goes to a separate preferences store through its own putInt, so it is not part of
        // the batch flushed by commit() below.
        ModePrefs.getInstance().putInt(key.toString(), 0);

        key = new StringBuilder(CRAM_MODE_DATA);
        key.append(currentSetId);
        // Values are overwritten with "" or 0 rather than removed, which matches the defaults the
        // getters return.
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(CRAM_MAZE);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(CRAM_CARD_ORDER);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(CRAM_CURRENT_BUCKET_NUM);
        key.append(currentSetId);
        sPrefsEditor.putInt(key.toString(), 0);

        key = new StringBuilder(CRAM_NEXT_BUCKET_NUM);
        key.append(currentSetId);
        sPrefsEditor.putInt(key.toString(), 0);

        key = new StringBuilder(CRAM_BUCKET_RIGHT);
        key.append(currentSetId);
        sPrefsEditor.putInt(key.toString(), 0);

        key = new StringBuilder(CRAM_BUCKET_WRONG);
        key.append(currentSetId);
        sPrefsEditor.putInt(key.toString(), 0);

        key = new StringBuilder(CRAM_CURRENT_ROUND_RESULT);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        // One flush for all eight queued cram values.
        commit();
    }

    /**** Mem ****/

    public String getMemModeData() {
        // Uses the same current-set key as cram, so both modes follow whichever set id SharedPrefs
        // currently holds.
        StringBuilder key = new StringBuilder(MEM_MODE_DATA);
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        key.append(currentStudySetId);

        return getString(key.toString(), "");
    }

    public void setMemModeData(String modeJson) {
        StringBuilder key = new StringBuilder(MEM_MODE_DATA);
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        key.append(currentStudySetId);

        // Stores the JSON unchanged; clearMemLevelModeProcess reads it back through
        // getMemModeData.
        putString(key.toString(), modeJson);
    }

    public String getMemMaze(String setId) {
        StringBuilder key = new StringBuilder(MEM_MAZE);
        key.append(setId);

        return getString(key.toString(), "");
    }

    /**
     * Explicit set id, like the cram maze accessors.
     */
    public void setMemMaze(String setId, String maze) {
        StringBuilder key = new StringBuilder(MEM_MAZE);
        key.append(setId);

        putString(key.toString(), maze);
    }

    /**
     * Blanks only the current set's mem maze.
     */
    public void clearCurrentMemMaze() {
        StringBuilder key = new StringBuilder(MEM_MAZE);
        key.append(SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", ""));
        putString(key.toString(), "");
    }

    public List<Integer> getMemCardOrder(String setId) {
        StringBuilder key = new StringBuilder(MEM_CARD_ORDER);
        key.append(setId);

        // A missing key parses from "", the same as an explicitly cleared order.
        List<Integer> cardOrderList = ListUtil.getListFromStringSpace(getString(key
                .toString(), ""));

        return cardOrderList;
    }

    public void setMemCardOrder(String setId, List<Integer> cardOrder) {
        StringBuilder key = new StringBuilder(MEM_CARD_ORDER);
        key.append(setId);

        String cardOrderString = ListUtil.getStringFromIndexList(cardOrder);
        putString(key.toString(), cardOrderString);
    }

    /**
     * Stores an already encoded string as is, so the caller must supply the space-separated form
     * that getMemCardOrder parses.
     */
    public void setMemCardOrder(String setId, String cardOrderInString) {
        StringBuilder key = new StringBuilder(MEM_CARD_ORDER);
        key.append(setId);
        putString(key.toString(), cardOrderInString);
    }

    /**
     * Clears maze, card order, round result and level results in one flush, but leaves the mode
     * data and current level untouched.
     */
    public void clearMemAllResults() {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_MAZE);
        key.append(currentStudySetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_CARD_ORDER);
        key.append(currentStudySetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_CURRENT_ROUND_RESULT);
        key.append(currentStudySetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_LEVEL_RESULTS);
        key.append(currentStudySetId);
        sPrefsEditor.putString(key.toString(), "");

        commit();
    }

    /**
     * Narrower reset that keeps the maze and level results and restarts only the card order and
     * the round in progress.
     */
    public void clearCardOrderAndCurrentRoundResult() {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_CARD_ORDER);
        key.append(currentStudySetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_CURRENT_ROUND_RESULT);
        key.append(currentStudySetId);
        sPrefsEditor.putString(key.toString(), "");

        commit();
    }

    /**
     * Appends rather than replaces: it reads the current string, concatenates ListUtil's encoding
     * of this level's counts, and writes the result back. Calling it twice for the same level
     * therefore stores two entries.
     */
    public void addMemLevelResult(int right, int wrong) {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_LEVEL_RESULTS);
        key.append(currentStudySetId);
        // A missing key yields "", so the first level's result becomes the whole stored string.
        String oldResults = getString(key.toString(), "");
        oldResults += ListUtil.getLevelResultInString(right, wrong);

        putString(key.toString(), oldResults);
    }

    /**
     * Same read-modify-write as the cram version and the same precondition: stored mem mode data
     * must not be empty.
     */
    public void clearMemLevelModeProcess() {
        Gson gson = new GsonBuilder().create();
        StudyMode mode = gson.fromJson(getMemModeData(), StudyMode.class);
        mode.clearModeProcess();
        setMemModeData(gson.toJson(mode));
    }

    /**
     * Replaces the whole level-results string, which must be in the format getLevelResultsInList
     * parses.
     */
    public void setMemLevelResults(String levelResultsInString) {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_LEVEL_RESULTS);
        key.append(currentStudySetId);
        putString(key.toString(), levelResultsInString);
    }

    /**
     * Full mem reset for the current set, including the mem fragment index in ModePrefs, which is
     * written separately. It also resets the current level to 0.
     */
    public void clearAllMemDataForSafety() {
        String currentSetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder("cram.current.frag.of.mem?setId=");
        key.append(currentSetId);
        ModePrefs.getInstance().putInt(key.toString(), 0);

        key = new StringBuilder(MEM_MODE_DATA);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_MAZE);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_CARD_ORDER);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_CURRENT_ROUND_RESULT);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        key = new StringBuilder(MEM_CURRENT_LEVEL);
        key.append(currentSetId);
        // The only int in this batch; the current level goes back to 0 so it indexes the first
        // level result.
        sPrefsEditor.putInt(key.toString(), 0);

        key = new StringBuilder(MEM_LEVEL_RESULTS);
        key.append(currentSetId);
        sPrefsEditor.putString(key.toString(), "");

        // One flush for the six queued mem values.
        commit();
    }

    /**
     * Blanks only the level results and flushes at once.
     */
    public void clearCurrentMemLevelResults() {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_LEVEL_RESULTS);
        key.append(currentStudySetId);
        putString(key.toString(), "");
    }

    /**
     * Parses the appended level-result string into one String[] per level, in the order
     * addMemLevelResult added them.
     */
    public List<String[]> getMemLevelResults() {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_LEVEL_RESULTS);
        key.append(currentStudySetId);

        String levelResultsInString = getString(key.toString(), "");
        List<String[]> levelResults = ListUtil.getLevelResultsInList(
                levelResultsInString);

        return levelResults;
    }

    /**
     * Indexes the parsed list by the current level, which defaults to 0. Precondition: at least
     * currentLevel + 1 results must be stored, otherwise List.get throws
     * IndexOutOfBoundsException.
     */
    public String[] getMemCurrentLevelRightWrongResult() {
        List<String[]> levelResults = getMemLevelResults();
        int currentLevel = getMemCurrentLevel();
        return levelResults.get(currentLevel);
    }

    /**
     * Written per current set, so getMemCurrentLevel sees it only while the same set id is
     * current.
     */
    public void setMemCurrentLevel(int currentLevel) {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_CURRENT_LEVEL);
        key.append(currentStudySetId);

        putInt(key.toString(), currentLevel);
    }

    public int getMemCurrentLevel() {
        String currentStudySetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");

        StringBuilder key = new StringBuilder(MEM_CURRENT_LEVEL);
        key.append(currentStudySetId);

        return getInt(key.toString(), 0);
    }

    /**
     * Same char-based encoding as the cram round results, under the mem prefix.
     */
    public List<Integer> getMemCurrentRoundResult(String setId) {
        StringBuilder key = new StringBuilder(MEM_CURRENT_ROUND_RESULT);
        key.append(setId);

        return ListUtil.getListFromStringChar(getString(key.toString(), ""));
    }

    public void setMemCurrentRoundResult(String setId, List<Integer> roundResult) {
        StringBuilder key = new StringBuilder(MEM_CURRENT_ROUND_RESULT);
        key.append(setId);

        String resultInString = ListUtil.getStringFromCharList(roundResult);
        putString(key.toString(), resultInString);
    }

    /**
     * The stored card-id string is split by ListUtil's space-based parser; a missing key yields ""
     * to it.
     */
    public List<String> getMemCramCardIds(String setId) {
        StringBuilder key = new StringBuilder(MEM_CARD_IDS);
        key.append(setId);

        String cardIdStrGroup = getString(key.toString(), "");
        List<String> cardIds = ListUtil.getListStringFromStringWithSpace(cardIdStrGroup);
        return cardIds;
    }

    public void setMemCramCardIds(String setId, List<String> cardIds) {
        StringBuilder key = new StringBuilder(MEM_CARD_IDS);
        key.append(setId);

        // Joins the ids with getStringFromStrList, which must match the parser used in
        // getMemCramCardIds.
        String cardIdStrGroup = ListUtil.getStringFromStrList(cardIds);
        putString(key.toString(), cardIdStrGroup);
    }

}
