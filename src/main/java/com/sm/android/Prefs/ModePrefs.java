/*
 * Stores study-mode settings in a private preferences file, reached through a lazily created
 * singleton: tab position and visibility, the per-mode light, same-round, start-over and audio
 * switches, and the audio mode. Every put method writes through one Editor held for the object's
 * lifetime and applies at once, so the value is readable right after the call. The per-set
 * fragment methods build their keys from the current studying set id held by SharedPrefs, so that
 * id must be stored first. isCurrentAudioOff reads the stored tab to choose which audio setting
 * decides.
 */
package com.sm.android.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.sm.android.Utils.App;

public class ModePrefs {

    public static final String ID = "cram.mode.prefs";

    // tab
    public static final String CURRENT_TAB_POS = "cram.current.tab.pos";
    public static final String SHOW_TAB = "cram.show.tab";

    /**
     * Prefixes that get a set id appended, so each set keeps its own current fragment in each
     * mode.
     */
    public static final String CURRENT_FRAG_OF_MEM = "cram.current.frag.of.mem?setId="; // + set id
    public static final String CURRENT_FRAG_OF_CRAM = "cram.current.frag.of.cram?setId="; // + set id

    // mem
    public static final String MEM_LIGHT_ON = "cram.mem.light.status";
    public static final String MEM_SAME_ROUND = "cram.mem.same.round";
    public static final String MEM_START_OVER = "cram.mem.start.over";
    public static final String MEM_AUDIO_ON = "cram.mem.audio.on";

    // cram
    public static final String CRAM_LIGHT_ON = "cram.cram.light.status";
    public static final String CRAM_SAME_ROUND = "cram.cram.same.round";
    public static final String CRAM_START_OVER = "cram.cram.start.over";
    public static final String CRAM_AUDIO_ON = "cram.cram.audio.on";

    public static final String AUDIO_MODE = "cramaudio.mode";

    /**
     * Created on the first getInstance call from the application context, so App must already be
     * set up. The public constructor can still make separate instances over the same file.
     */
    private static ModePrefs mInstance = null;
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public ModePrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    public static ModePrefs getInstance() {
        if (mInstance == null) {
            Context appContext = App.getInstance().getApplicationContext();
            mInstance = new ModePrefs(appContext);
        }
        return mInstance;
    }

    /**
     * Stages the tab, light, same-round, start-over and audio defaults and applies them together.
     * AUDIO_MODE and the per-set fragment keys are left as they are.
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

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public void putBoolean(String key, boolean value) {
        sPrefsEditor.putBoolean(key, value);
        commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        commit();
    }

    public int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        sPrefsEditor.putLong(key, value);
        commit();
    }

    public long getLong(String key, long defValue) {
        return sPrefs.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    /**
     * Example: with current studying set id "42", the value goes under CURRENT_FRAG_OF_MEM
     * followed by "42". The getter reads that same key and returns 0 when nothing is stored.
     */
    public void putCurrentFragOfMem(int currentFrag) {
        String setId = SharedPrefs.getInstance().getString(SharedPrefs.CURRENT_STUDYING_SET_ID, "");
        this.putInt(ModePrefs.CURRENT_FRAG_OF_MEM + setId, currentFrag);
    }

    public int getCurrentFragOfMem() {
        String setId = SharedPrefs.getInstance().getString(SharedPrefs.CURRENT_STUDYING_SET_ID, "");
        return this.getInt(ModePrefs.CURRENT_FRAG_OF_MEM + setId, 0);
    }

    public void putCurrentFragOfCram(int currentFrag) {
        String setId = SharedPrefs.getInstance().getString(SharedPrefs.CURRENT_STUDYING_SET_ID, "");
        this.putInt(ModePrefs.CURRENT_FRAG_OF_CRAM + setId, currentFrag);
    }

    public int getCurrentFragOfCram() {
        String setId = SharedPrefs.getInstance().getString(SharedPrefs.CURRENT_STUDYING_SET_ID, "");
        return this.getInt(ModePrefs.CURRENT_FRAG_OF_CRAM + setId, 0);
    }

    /**
     * Returns true when audio is off for the current tab. Tab 0 treats AUDIO_MODE 0, which is also
     * the default, as off. Tabs 1 and 2 invert MEM_AUDIO_ON and CRAM_AUDIO_ON. Any other tab
     * position keeps the initial true. Example: tab 2 with CRAM_AUDIO_ON true gives false.
     */
    public boolean isCurrentAudioOff() { // true: off
        boolean b = true;
        int currentTabPos = getInt(CURRENT_TAB_POS, 0);

        switch (currentTabPos) {
            case 0:
                b = (getInt(AUDIO_MODE, 0) == 0);
                break;
            case 1:
                b = !getBoolean(MEM_AUDIO_ON, false);
                break;
            case 2:
                b = !getBoolean(CRAM_AUDIO_ON, false);
                break;
            default:
                break;
        }
        return b;
    }
}
