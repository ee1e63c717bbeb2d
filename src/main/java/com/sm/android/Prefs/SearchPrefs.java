/*
 * Keeps the last search term and its results as strings in a private preferences file behind a
 * lazily created singleton. The setters write and apply at once, and the getters return an empty
 * string when nothing is stored. clear wipes the whole file with a synchronous commit instead of
 * going through SharedPrefsCompat.
 */
package com.sm.android.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.sm.android.Utils.App;

public class SearchPrefs {
    public static final int DEFAULT_VERSION = 0;
    public static final int CURRENT_VERSION = 1;

    public static final String ID = "cram.search.prefs";

    public static final String PREFS_VERSION = "cram.prefs.version";
    public static final String SEARCH_TERM = "search.term";
    public static final String SEARCH_RESULTS = "search.results";

    private static SearchPrefs mInstance = null;
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public SearchPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * The first call needs App to be initialized, since the application context comes from it;
     * later calls return the same object.
     */
    public static SearchPrefs getInstance() {
        if (mInstance == null) {
            Context appContext = App.getInstance().getApplicationContext();
            mInstance = new SearchPrefs(appContext);
        }
        return mInstance;
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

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

    public void setSearchTerm(String term) {
        putString(SEARCH_TERM, term);
    }

    public String getSearchTerm() {
        return getString(SEARCH_TERM, "");
    }

    /**
     * Results are stored as the single string passed in.
     */
    public void setSearchResults(String results) {
        putString(SEARCH_RESULTS, results);
    }

    public String getSearchResults() {
        return getString(SEARCH_RESULTS, "");
    }
}
