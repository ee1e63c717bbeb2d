/*
 * Wraps a private SharedPreferences file as a lazily created singleton. Its typed putters write
 * through immediately, and its per-set helpers store the card-order flag and card-order status
 * under keys made by appending a set id to a fixed prefix. clear empties the whole file and is
 * called by DbHelper.clearAllDbData.
 */
package io.studymode.cram.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.studymode.cram.prefs.SharedPrefsCompat;
import io.studymode.cram.util.App;

public class DbXml {
    public static final String ID = "cram.db.xml";

    /**
     * Created on the first getInstance call from the App application context, then reused for the
     * life of the process.
     */
    private static DbXml mInstance;

    private SharedPreferences sPrefs;
    /**
     * A single editor is reused for every write. Each put call applies its change at once through
     * SharedPrefsCompat.
     */
    private SharedPreferences.Editor sPrefsEditor;

    public static final String IS_CARD_ORDER_ON = "cram.is.card.order.on?setId=";
    public static final String SET_CARD_ORDER_STATUS = "cram.set.card.order.status.id?setId=";

    public DbXml(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    public static DbXml getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mInstance = new DbXml(context);
        }
        return mInstance;
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Uses a synchronous commit instead of apply, so the file is already empty when the caller
     * continues.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
    }

    public void putBoolean(String key, boolean value) {
        sPrefsEditor.putBoolean(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    public void putLong(String key, long value) {
        sPrefsEditor.putLong(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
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

    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    public void putIsCardOrderOn(String setId, boolean isOn) {
        // For set "42", the key is "cram.is.card.order.on?setId=42".
        String id = IS_CARD_ORDER_ON + setId;
        putBoolean(id, isOn);
    }

    public boolean getIsCardOrderOn(String setId) {
        String id = IS_CARD_ORDER_ON + setId;
        // A set that was never stored reads as false.
        return getBoolean(id, false);
    }

    public void putSetCardOrderStatus(String setId, int status) {
        String id = SET_CARD_ORDER_STATUS + setId;
        putInt(id, status);
    }

    public int getSetCardOrderStatus(String setId) {
        String id = SET_CARD_ORDER_STATUS + setId;
        // A set that was never stored reads as 0, which equals
        // DbHelper.STATUS_SET_CARD_ORDER_SYNCED.
        return getInt(id, 0);
    }
}
