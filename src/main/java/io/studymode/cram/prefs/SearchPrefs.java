/*
 * Keeps the last search term and its results as strings in a private preferences file reached
 * through a lazily created instance. Each setter writes through one shared editor and hands it to
 * SharedPrefsCompat.apply at once; the getters return an empty string when nothing is stored.
 */
package io.studymode.cram.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.studymode.cram.util.App;

public class SearchPrefs {

    // search preference file
    public static final String ID = "cram.search.prefs";

    // saved data
    public static final String PREFS_VERSION = "cram.prefs.version";
    public static final String SEARCH_RESULTS = "search.results";
    public static final String SEARCH_TERM = "search.term";

    // version
    public static final int DEFAULT_VERSION = 0; // initialized at zero
    public static final int CURRENT_VERSION = 1;

    // singleton instance
    private static SearchPrefs mInstance;

    // shared preferences
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public SearchPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * Built from the application context on the first call and reused afterwards.
     */
    public static SearchPrefs getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mInstance = new SearchPrefs(context);
        }

        return mInstance;
    }

    /**
     * Returns defValue when the key is unset.
     */
    private String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    private void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Empties the whole file, both search keys included, and uses the editor's synchronous commit
     * instead of the apply helper the setters use.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public String getSearchResults() {
        return getString(SEARCH_RESULTS, "");
    }

    public String getSearchTerm() {
        return getString(SEARCH_TERM, "");
    }

    /**
     * Writes and applies at once, replacing any earlier results.
     */
    public void setSearchResults(String results) {
        putString(SEARCH_RESULTS, results);
    }

    public void setSearchTerm(String term) {
        putString(SEARCH_TERM, term);
    }
}
