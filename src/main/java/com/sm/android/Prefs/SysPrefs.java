/*
 * Keeps app-wide system values in a private preferences file behind a lazily created singleton.
 * They cover stored database and app version codes, flags for tips already shown, and the
 * rating-prompt counter, status, time and version. Every put stages on one long-lived Editor and
 * applies at once via SharedPrefsCompat, and every get returns the caller's default when the key
 * is absent. It has no clear method, and being a separate file it is untouched by
 * SharedPrefs.clear.
 */
package com.sm.android.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.sm.android.Utils.App;

public class SysPrefs {

    public static final String ID = "com.studymode.cram.sys.prefs";

    public static final String APP_DB_VERSION = "cramapp.db.version";
    public static final String APP_VERSION_CODE = "cram.app.version.code";

    public static final String IS_FIRST_TIP_SHOW = "cram.is.first.tip.shown";
    public static final String IS_SECOND_TIP_SHOW = "cram.is.second.tip.show";
    public static final String IS_THIRD_TIP_SHOW = "cram.is.third.tip.show";

    public static final String RATE_COUNTER = "cram.rate.counter";
    public static final String RATE_STATUS = "cram.rate.status";
    public static final String RATE_TIME = "cram.rate.time";
    public static final String RATE_VERSION = "cram.rate.version";

    private static SysPrefs mInstance = null;
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public SysPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * The first call needs App to be ready, since the application context comes from it; later
     * calls return the same object.
     */
    public static SysPrefs getInstance() {
        if (mInstance == null) {
            Context appContext = App.getInstance().getApplicationContext();
            mInstance = new SysPrefs(appContext);
        }
        return mInstance;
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

}
