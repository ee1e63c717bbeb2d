/*
 * Holds per-set temp data strings in their own private preferences file, keyed by SET_TEMP_DATA
 * plus the set id, behind a lazily created singleton. saveSetTempDataNoCommit only stages a value
 * on the shared Editor. Nothing is written until commit is called, as PrefsManager does once after
 * staging every set. getSetTempData returns an empty string for a set with no entry.
 */
package com.sm.android.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.sm.android.Utils.App;

public class SetPrefs {
    public static final int DEFAULT_VERSION = 0;
    public static final int CURRENT_VERSION = 1;

    public static final String ID = "cram.set.prefs";
    private static SetPrefs mInstance = null;

    public static final String PREFS_VERSION = "cram.prefs.version";

    public static final String SET_TEMP_DATA = "cram.set.temp.data?setId="; // + setId

    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public SetPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    public static SetPrefs getInstance() {
        if (mInstance == null) {
            Context appContext = App.getInstance().getApplicationContext();
            mInstance = new SetPrefs(appContext);
        }
        return mInstance;
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Removes every stored key and commits synchronously. Under the Editor contract the clear is
     * done before any puts staged on the same Editor, so those staged values are still written.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
    }

    private void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    private String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    public void saveSetTempDataNoCommit(String setId, String setDataStr) {
        sPrefsEditor.putString(SET_TEMP_DATA + setId, setDataStr);
    }

    public String getSetTempData(String setId) {
        return sPrefs.getString(SET_TEMP_DATA + setId, "");
    }
}
