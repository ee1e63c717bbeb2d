/*
 * Main app preferences, kept in a private file behind a lazily created singleton. They hold login
 * tokens and their expiry times, user identity, the current studying set and its screen state,
 * editing and image-picker state, and mappings between local and online set ids. Most setters
 * stage on the one long-lived Editor and apply at once through SharedPrefsCompat.
 * saveSetTempDataNoCommit only stages, so its value lands with the next apply or commit on this
 * instance. PREFS_VERSION, which PrefsManager reads and rewrites, records how far stored data has
 * been migrated.
 */
package com.sm.android.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.sm.android.GsonWrapper.AuthLoginResponse;
import com.sm.android.Utils.App;
import com.sm.android.Utils.TimeUtils;

public class SharedPrefs {
    public static final String ID = "com.studymode.cram.shared.prefs";

    /**
     * DEFAULT_VERSION is what a read of PREFS_VERSION returns when nothing is stored, and
     * PrefsManager treats it as needing the oldest migration. CURRENT_VERSION is written after
     * migrating and after clear.
     */
    public static final int DEFAULT_VERSION = 0;
    public static final int CURRENT_VERSION = 3;

    public static final String LAST_TIME_TOAST_UN_SYNCED = "cram.last.time.toast.un.synced";

    public static final String PREFS_VERSION = "cram.prefs.version";
    public static final String ACCESS_TOKEN = "cram.access.token";
    public static final String REFRESH_TOKEN = "cram.refresh.token";
    public static final String USER_ID = "cram.user.id";
    public static final String USER_NAME = "cram.user.name";
    public static final String USER_EMAIL = "cram.user.email";

    public static final String ACCESS_TOKEN_EXPIRED_TIME = "cram.access.token.expired.time";
    public static final String REFRESH_TOKEN_EXPIRED_TIME = "cram.refresh.token.expired.time";

    public static final String SET_ID_IN_EDIT = "cram.reorder.set.id";

    public static final String CURRENT_STUDYING_SET_DATA_IN_EDIT = "cram.current.studying.set.data.in.edit";

    public static final String CURRENT_STUDYING_SET_ID = "cram.current.studying.set.id";

    public static final String CURRENT_STUDYING_SET_IS_ABLE_EDIT = "cram.set.is.able.edit";

    public static final String QUICK_RETURN_BAR_IS_VISIBLE = "cram.quick.return.bar.is.visible";

    public static final String CURRENT_PAGE = "cram.app.current.page";

    public static final String CURRENT_IV_CHOSEN = "cram.current.iv.chosen";
    public static final String FRONT_IMG_URI = "cram.front.img.uri";
    public static final String HINT_IMG_URI = "cram.hint.img.uri";
    public static final String BACK_IMG_URI = "cram.back.img.uri";

    public static final String LANG_PICKER_SIDE = "cram.lang.picker.side";
    public static final String OUTPUT_FILE_URI = "cram.output.file.uri";

    public static final String LANG_PICKER_CHOICE = "cram.lang.picker.choice";

    public static final String CURRENT_CARD_SIDE_REQUEST_EDIT = "cram.current.card.side.request.edit";

    public static final String NUM_FORMAT_WARNING = "cramnum.format.warning";
    public static final String SINGLE_FORMAT_WARNING = "cramsingle.format.warning";

    public static final String CURRENT_SET_STATE_LIST_CARD_POS = "cram.current.set.state.list.card.pos";
    public static final String CURRENT_SET_STATE_EDIT_LIST_CARD_POS = "cram.current.set.state.edit.list.card.pos";
    public static final String CURRENT_SET_STATE_EDIT_MODE = "cram.current.set.state.is.in.set.edit.mode";
    public static final String CURRENT_SET_STATE_VIEW_CARD_POS = "cram.current.set.state.view.card.pos";
    public static final String CURRENT_SET_STATE_EDIT_CARD_ID = "cram.current.set.state.edit.card.id";
    public static final String CURRENT_SET_STATE_IS_SET_FAV = "cram.current.set.state.is.set.fav";

    public static final String SOCIAL_LOGIN_EMAIL = "cram.social.login.email";
    public static final String SOCIAL_LOGIN_FIRST_NAME = "cram.social.login.first.name";
    public static final String SOCIAL_LOGIN_LAST_NAME = "cram.social.login.last.name";
    public static final String SOCIAL_LOGIN_ID = "cram.social.login.id";
    public static final String SOCIAL_LOGIN_PROVIDER = "cram.social.login.provider";

    /**
     * Key prefixes completed by a set id. SET_LOCAL_ID is keyed by the online id and SET_ONLINE_ID
     * by the local one, giving a lookup in each direction.
     */
    public static final String SET_LOCAL_ID = "cram.set.local.id?setId=";
    public static final String SET_ONLINE_ID = "cram.set.online.id?setId=";

    /**
     * Same prefix as SetPrefs.SET_TEMP_DATA. Values kept here are the older location that
     * PrefsManager moves into SetPrefs.
     */
    public static final String SET_TEMP_DATA = "cram.set.temp.data?setId="; // + setId

    private static SharedPrefs mInstance;
    private SharedPreferences sPrefs;
    private SharedPreferences.Editor sPrefsEditor;

    public SharedPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    public static SharedPrefs getInstance() {
        if (mInstance == null) {
            Context appContext = App.getInstance().getApplicationContext();
            mInstance = new SharedPrefs(appContext);
        }
        return mInstance;
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * After the file is wiped, the version is put back so that PrefsManager, finding
     * CURRENT_VERSION, runs neither migration step on the cleared file.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
        putInt(PREFS_VERSION, CURRENT_VERSION);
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

    public void putLong(String key, long value) {
        sPrefsEditor.putLong(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public long getLong(String key, long defValue) {
        return sPrefs.getLong(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sPrefsEditor.putBoolean(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    /**
     * Stages only. The caller must call commit, or some other put, afterwards for the value to be
     * written.
     */
    public void saveSetTempDataNoCommit(String setId, String setDataStr) {
        sPrefsEditor.putString(SET_TEMP_DATA + setId, setDataStr);
    }

    public String getSetTempData(String setId) {
        return sPrefs.getString(SET_TEMP_DATA + setId, "");
    }

    public void putSetOnlineId(String setId, String setOnlineId) {
        sPrefsEditor.putString(SET_ONLINE_ID + setId, setOnlineId);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Falls back to the given id when no mapping exists or the stored one is empty. Example: with
     * no entry for "a1" the result is "a1". getSetLocalId does the same in the other direction.
     */
    public String getSetOnlineId(String setId) {
        String setOnlineId = sPrefs.getString(SET_ONLINE_ID + setId, "");
        return !setOnlineId.isEmpty() ? setOnlineId : setId;
    }

    public void putSetLocalId(String setOnlineId, String setLocalId) {
        sPrefsEditor.putString(SET_LOCAL_ID + setOnlineId, setLocalId);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public String getSetLocalId(String setOnlineId) {
        String setLocalId = sPrefs.getString(SET_LOCAL_ID + setOnlineId, "");
        return !setLocalId.isEmpty() ? setLocalId : setOnlineId;
    }

    public boolean isCurrentSetFav() {
        return sPrefs.getBoolean(CURRENT_SET_STATE_IS_SET_FAV, false);
    }

    public void setCurrentSetFavState(boolean isFav) {
        sPrefsEditor.putBoolean(CURRENT_SET_STATE_IS_SET_FAV, isFav);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Resets the current set's screen state in one apply. The edit mode and the list, edit-list
     * and view positions go to 0, the edit card id to a fixed string, and the favorite flag to
     * false.
     */
    public void clearCurrentSetState() {
        sPrefsEditor.putInt(CURRENT_SET_STATE_EDIT_MODE, 0);
        sPrefsEditor.putInt(CURRENT_SET_STATE_EDIT_LIST_CARD_POS, 0);
        sPrefsEditor.putInt(CURRENT_SET_STATE_LIST_CARD_POS, 0);
        sPrefsEditor.putInt(CURRENT_SET_STATE_VIEW_CARD_POS, 0);
        sPrefsEditor.putString(CURRENT_SET_STATE_EDIT_CARD_ID, "offline.add.card.");
        sPrefsEditor.putBoolean(CURRENT_SET_STATE_IS_SET_FAV, false);

        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Stores the two tokens, user id and user name from the login response, plus both expiry
     * timestamps, in one apply. The access expiry is derived from expires_in, and the refresh
     * expiry takes no input from the response. Each is the TimeUtils timestamp minus 1*60*1000 =
     * 60,000, so the stored expiry comes earlier than the computed one. USER_EMAIL is not written
     * here.
     */
    public void setAuthLoginResponse(AuthLoginResponse authLoginRes) {
        sPrefsEditor.putString(ACCESS_TOKEN, authLoginRes.access_token);
        sPrefsEditor.putString(REFRESH_TOKEN, authLoginRes.refresh_token);
        sPrefsEditor.putString(USER_ID, authLoginRes.user_id);
        sPrefsEditor.putString(USER_NAME, authLoginRes.user_name);
        sPrefsEditor.putLong(ACCESS_TOKEN_EXPIRED_TIME, TimeUtils.getAccessTokenExpiredTimeStamp(authLoginRes.expires_in) - 1 * 60 * 1000);
        sPrefsEditor.putLong(REFRESH_TOKEN_EXPIRED_TIME, TimeUtils.getRefreshTokenExpiredTimeStamp() - 1 * 60 * 1000);
        commit();
    }

}
