/*
 * Keeps device-level flags in a private preferences file separate from SharedPrefs: tip and
 * privacy acknowledgements, rating prompt state, and stored app and database version codes. One
 * lazily created instance owns a single Editor. Each put method stages one value and pushes it out
 * at once through commit, which hands off to SharedPrefsCompat.apply. Because the file name
 * differs, SharedPrefs.clear leaves these values in place.
 */
package io.studymode.cram.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.studymode.cram.util.App;

public class SysPrefs {
    public static final String ID = "com.studymode.cram.sys.prefs";

    public static final String IS_PRIVACY_POLICY_UPDATE_ACK = "cram.is.privacy.policy_update_ack";
    public static final String IS_FIRST_TIP_SHOW = "cram.is.first.tip.shown";
    public static final String IS_SECOND_TIP_SHOW = "cram.is.second.tip.show";
    public static final String IS_THIRD_TIP_SHOW = "cram.is.third.tip.show";
    public static final String NOT_SHOW_AUTO_SIZE = "cram.not.show.auto.size";

    public static final String RATE_STATUS = "cram.rate.status";
    public static final String RATE_TIME = "cram.rate.time";
    public static final String RATE_COUNTER = "cram.rate.counter";
    public static final String RATE_VERSION = "cram.rate.version";

    public static final String APP_VERSION_CODE = "cram.app.version.code";
    public static final String APP_DB_VERSION = "cramapp.db.version";

    private static SysPrefs mInstance;

    private SharedPreferences sPrefs;
    /**
     * Every put reuses this editor and applies it straight away, so no change stays staged between
     * calls.
     */
    private SharedPreferences.Editor sPrefsEditor;


    /**
     * The instance is created from the application context on first use and reused after that.
     */
    public static SysPrefs getInstance() {
        if (mInstance == null) {
            Context c = App.getInstance().getApplicationContext();
            mInstance = new SysPrefs(c);
        }
        return mInstance;
    }

    public SysPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * Every put in this class ends here, so all writes share the apply behaviour of
     * SharedPrefsCompat.
     */
    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * @param key The name of the preference to retrieve
     * @param defValue Value to return if this preference does not exist
     * @return boolean value returned
     */
    public boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    /**
     * @param key The name of the preference to retrieve
     * @param defValue Value to return if this preference does not exist
     * @return int value returned
     */
    public int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sPrefsEditor.putBoolean(key, value);
        commit();
    }

    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        commit();
    }

    public void putLong(String key, long value) {
        sPrefsEditor.putLong(key, value);
        commit();
    }

    public long getLong(String key, long defValue) {
        return sPrefs.getLong(key, defValue);
    }
}
