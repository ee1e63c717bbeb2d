/*
 * Stores one temporary data string per set in a private preferences file, keyed by SET_TEMP_DATA
 * plus the set id, through a lazily created instance and one shared editor. Reads come straight
 * from the file, while saveSetTempDataNoCommit only stages a write until commit() applies it,
 * which lets callers batch many sets into one apply.
 */
package io.studymode.cram.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.studymode.cram.util.App;

public class SetPrefs {

    // set preference file
    public static final String ID = "cram.set.prefs";

    // sets
   public static final String SET_TEMP_DATA = "cram.set.temp.data?setId=";

    // version
    public static final int DEFAULT_VERSION = 0; // initialized at zero
    public static final int CURRENT_VERSION = 1;

    // update preferences file to this version
    public static final String PREFS_VERSION = "cram.prefs.version";


    // singleton instance
    private static SetPrefs mInstance;

    // shared preferences
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public SetPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    public static SetPrefs getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mInstance = new SetPrefs(context);
        }

        return mInstance;
    }

    private String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    private void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Removes every key in the file and writes synchronously with the editor's commit, not the
     * apply helper.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * For set id 42 this reads key "cram.set.temp.data?setId=42"; an absent key yields an empty
     * string.
     */
    public String getSetTempData(String setId) {
        return sPrefs.getString(SET_TEMP_DATA + setId, "");
    }

    public void saveSetTempDataNoCommit(String setId, String setData) {
        sPrefsEditor.putString(SET_TEMP_DATA + setId, setData);
    }

}
