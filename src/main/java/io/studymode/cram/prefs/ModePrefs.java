/*
 * Wraps one private preferences file holding study-mode settings: tab position, light, round,
 * start-over and audio toggles, an audio mode number, and a saved fragment position per study set.
 * All writes go through one shared editor, and each put method hands it straight to
 * SharedPrefsCompat.apply, so any value staged on that editor is flushed along with it. The
 * fragment-position accessors read the current set id from SharedPrefs and append it to a key
 * prefix.
 */
package io.studymode.cram.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.studymode.cram.util.App;

public class ModePrefs {

    // sp
    public static final String ID = "cram.mode.prefs";

    // shared preferences variables
    public static final String CURRENT_TAB_POS = "cram.current.tab.pos";
    public static final String SHOW_TAB = "cram.show.tab";
    public static final String CRAM_LIGHT_ON = "cram.cram.light.status";
    public static final String MEM_LIGHT_ON = "cram.mem.light.status";
    public static final String MEM_SAME_ROUND = "cram.mem.same.round";
    public static final String MEM_START_OVER = "cram.mem.start.over";
    public static final String CRAM_SAME_ROUND = "cram.cram.same.round";
    public static final String CRAM_START_OVER = "cram.cram.start.over";
    public static final String MEM_AUDIO_ON = "cram.mem.audio.on";
    public static final String CRAM_AUDIO_ON = "cram.cram.audio.on";
    /**
     * Prefix only; the current study set id is appended, so set 42 is stored under this prefix
     * followed by 42, one position per set.
     */
    public static final String CURRENT_FRAG_OF_CRAM = "cram.current.frag.of.cram?setId=";
    public static final String CURRENT_FRAG_OF_MEM = "cram.current.frag.of.mem?setId=";

    public static final String AUDIO_MODE = "cramaudio.mode";

    // singleton instance
    private static ModePrefs mInstance;

    // shared preferences
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public ModePrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * Lazily creates the instance from the application context on the first call; later calls
     * return the same object.
     */
    public static ModePrefs getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mInstance = new ModePrefs(context);
        }

        return mInstance;
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    /**
     * Reads the set id stored under "cram.current.studying.set.id" in SharedPrefs, defaulting to
     * an empty id, and returns the position saved for that set, or 0 if none was saved.
     */
    public int getCurrentFragOfCram() {
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");

        return getInt(CURRENT_FRAG_OF_CRAM + currentSetId, 0);
    }

    public int getCurrentFragOfMem() {
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");

        return getInt(CURRENT_FRAG_OF_MEM + currentSetId, 0);
    }

    public int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return sPrefs.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    /**
     * Each tab reads its own setting, and every missing value resolves to off: tab 0 is off when
     * AUDIO_MODE is 0 or unset, tabs 1 and 2 are off unless their boolean was saved as true, and
     * any other position counts as off.
     */
    public boolean isCurrentAudioOff() {
        int currentTabPos = getInt(CURRENT_TAB_POS, 0);

        // tab positions: 0 = course, 1 = learn, 2 = cram
        switch (currentTabPos) {
            case 0:
                int currentAudioMode = getInt(AUDIO_MODE, 0);
                return currentAudioMode == 0;

            case 1:
                return !getBoolean(MEM_AUDIO_ON, false);

            case 2:
                return !getBoolean(CRAM_AUDIO_ON, false);

            default:
                return true;
        }
    }

    public void putBoolean(String key, boolean value) {
        sPrefsEditor.putBoolean(key, value);
        commit();
    }

    /**
     * Writes and applies at once under the current set's key; with no set id saved, every set
     * shares the bare prefix key.
     */
    public void putCurrentFragOfCram(int position) {
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");

        putInt(CURRENT_FRAG_OF_CRAM + currentSetId, position);
    }

    public void putCurrentFragOfMem(int position) {
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");

        putInt(CURRENT_FRAG_OF_MEM + currentSetId, position);
    }

    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        commit();
    }

    public void putLong(String key, long value) {
        sPrefsEditor.putLong(key, value);
        commit();
    }

    public void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Stages ten defaults and applies them in one call; AUDIO_MODE and the per-set fragment
     * positions are left as they are.
     */
    public void setDefault() {
        sPrefsEditor.putInt(CURRENT_TAB_POS, 0);
        sPrefsEditor.putBoolean(SHOW_TAB, true);
        sPrefsEditor.putBoolean(MEM_LIGHT_ON, true);
        sPrefsEditor.putBoolean(CRAM_LIGHT_ON, true);
        sPrefsEditor.putBoolean(MEM_SAME_ROUND, false);
        sPrefsEditor.putBoolean(CRAM_SAME_ROUND, false);
        sPrefsEditor.putBoolean(MEM_START_OVER, false);
        sPrefsEditor.putBoolean(CRAM_START_OVER, false);
        sPrefsEditor.putBoolean(MEM_AUDIO_ON, false);
        sPrefsEditor.putBoolean(CRAM_AUDIO_ON, false);

        commit();
    }

}
