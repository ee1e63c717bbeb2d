/*
 * Wraps one private Android preferences file that holds the signed-in user's account data, auth
 * tokens, per-set id mappings and the state of the set being studied. A single instance is built
 * lazily from the application context and owns one SharedPreferences reader and one Editor, and
 * every write goes through that Editor. The single-value put methods stage a change and push it
 * out at once through SharedPrefsCompat.apply. Grouped updates stage several keys and then call
 * commit once so they are written together. Reads go straight to SharedPreferences, so a staged
 * value is visible only after the editor has been applied.
 */
package io.studymode.cram.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.model.MemberType;
import io.studymode.cram.util.App;
import io.studymode.cram.util.TimeUtils;

public class SharedPrefs {
    public static final String ID = "com.studymode.cram.shared.prefs";

    public static final String PREFS_VERSION = "cram.prefs.version";

    public static final String USER_ID = "cram.user.id";
    public static final String USER_TYPE = "cram.user.type";
    public static final String USER_LOGIN = "cram.user.login";
    public static final String USER_NAME = "cram.user.name";
    public static final String USER_EMAIL = "cram.user.email";

    public static final String ACCESS_TOKEN = "cram.access.token";
    public static final String REFRESH_TOKEN = "cram.refresh.token";
    public static final String ALL_SETS_HTML = "cramall.sets.html";
    public static final String ACCESS_TOKEN_EXPIRED_TIME = "cram.access.token.expired.time";
    public static final String REFRESH_TOKEN_EXPIRED_TIME = "cram.refresh.token.expired.time";

    public static final String AUTO_SIZE_ON = "cramauto.size.on";
    public static final String AUTO_PLAY_TIME = "cramauto.play.time";


    /**
     * The keys from here to SET_HTML_YET are prefixes that callers extend with a set id, so set id
     * 42 gets the key SET_LOCAL_ID + "42" and each set has its own entry.
     */
    public static final String SET_LOCAL_ID = "cram.set.local.id?setId=";
    public static final String SET_ONLINE_ID = "cram.set.online.id?setId=";
    public static final String SET_TEMP_DATA = "cram.set.temp.data?setId=";
    public static final String SET_HTML_YET = "cram.set.html.yet?setId=";

    public static final String SOCIAL_LOGIN_PROVIDER = "cram.social.login.provider";
    public static final String SOCIAL_LOGIN_ID = "cram.social.login.id";
    public static final String SOCIAL_LOGIN_EMAIL = "cram.social.login.email";
    public static final String SOCIAL_LOGIN_FIRST_NAME = "cram.social.login.first.name";
    public static final String SOCIAL_LOGIN_LAST_NAME = "cram.social.login.last.name";

    public static final String SET_ID_IN_EDIT = "cram.reorder.set.id";
    public static final String OUTPUT_FILE_URI = "cram.output.file.uri";
    public static final String CURRENT_PAGE = "cram.app.current.page";

    public static final String CURRENT_PERIOD_STARTED = "cram.current.period.started";
    public static final String CURRENT_PERIOD_ENDS = "cram.current.period.ends";
    public static final String USER_AGREEMENT_ACCEPT = "cram.user.meta.agreementDate";
    public static final String QUICK_RETURN_BAR_IS_VISIBLE = "cram.quick.return.bar.is.visible";

    public static final String LAST_TIME_CHECK_MEMBER_TYPE = "cram.last.time.check.member.type";

    // SetStates

    public static final String CURRENT_SET_STATE_IS_SET_FAV = "cram.current.set.state.is.set.fav";
    public static final String CURRENT_SET_STATE_VIEW_CARD_POS = "cram.current.set.state.view.card.pos";
    public static final String CURRENT_SET_STATE_LIST_CARD_POS = "cram.current.set.state.list.card.pos";
    public static final String CURRENT_SET_STATE_EDIT_CARD_ID = "cram.current.set.state.edit.card.id";
    public static final String CURRENT_SET_STATE_EDIT_MODE = "cram.current.set.state.is.in.set.edit.mode";
    public static final String CURRENT_SET_STATE_EDIT_LIST_CARD_POS = "cram.current.set.state.edit.list.card.pos";
    public static final String CURRENT_STUDYING_SET_ID = "cram.current.studying.set.id";
    public static final String CURRENT_STUDYING_SET_IS_ABLE_EDIT = "cram.set.is.able.edit";
    public static final String CURRENT_STUDYING_SET_DATA_IN_EDIT = "cram.current.studying.set.data.in.edit";
    public static final String CURRENT_CARD_SIDE_REQUEST_EDIT = "cram.current.card.side.request.edit";
    public static final String LANG_PICKER_CHOICE = "cram.lang.picker.choice";
    public static final String LANG_PICKER_SIDE = "cram.lang.picker.side";

    // Time
    public static final String LAST_TIME_TOAST_UN_SYNCED = "cram.last.time.toast.un.synced";

    public static final int DEFAULT_VERSION = 0;
    /**
     * clear writes this value under PREFS_VERSION, so even a wiped store carries version 3.
     */
    public static final int CURRENT_VERSION = 3;

    private static SharedPrefs mInstance;

    private SharedPreferences sPrefs;
    /**
     * Every write shares this editor, so a change staged by one method stays pending until a later
     * call applies or commits the editor.
     */
    private SharedPreferences.Editor sPrefsEditor;


    /**
     * The instance is built on the first call from the application context, so it never keeps an
     * Activity alive, and later calls return the same object.
     */
    public static SharedPrefs getInstance() {
        if (mInstance == null) {
            Context c = App.getInstance().getApplicationContext();
            mInstance = new SharedPrefs(c);
        }
        return mInstance;
    }

    public SharedPrefs(Context context) {
        sPrefs = context.getSharedPreferences(ID, Context.MODE_PRIVATE);
        sPrefsEditor = sPrefs.edit();
    }

    /**
     * The editor's own commit writes the wipe synchronously before the version key is put back, so
     * the stored version survives every clear.
     */
    public void clear() {
        sPrefsEditor.clear();
        sPrefsEditor.commit();
        putInt(PREFS_VERSION, CURRENT_VERSION);
    }

    /**
     * Resets edit mode and the three card positions to 0, the edit card id to a fixed string and
     * the favourite flag to false, then writes all six in one commit.
     */
    public void clearCurrentSetState() {
        sPrefsEditor.putInt(CURRENT_SET_STATE_EDIT_MODE, 0);
        sPrefsEditor.putInt(CURRENT_SET_STATE_EDIT_LIST_CARD_POS, 0);
        sPrefsEditor.putInt(CURRENT_SET_STATE_LIST_CARD_POS, 0);
        sPrefsEditor.putInt(CURRENT_SET_STATE_VIEW_CARD_POS, 0);
        sPrefsEditor.putString(CURRENT_SET_STATE_EDIT_CARD_ID, "offline.add.card.");
        sPrefsEditor.putBoolean(CURRENT_SET_STATE_IS_SET_FAV, false);
        commit();
    }

    public void commit() {
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sPrefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sPrefs.getInt(key, defValue);
    }

    /**
     * Returns true when the key has never been written.
     */
    public boolean isAutoSizeOn() {
        return getBoolean(AUTO_SIZE_ON, true);
    }

    public void setAutoSizeOn(boolean isOn) {
        putBoolean(AUTO_SIZE_ON, isOn);
    }


    /**
     * Returns 4 when no value has been saved.
     */
    public int getAutoPlayTime() {
        return getInt(AUTO_PLAY_TIME, 4);
    }

    public void setAutoPlayTime(int autoPlayTime) {
        putInt(AUTO_PLAY_TIME, autoPlayTime);
    }

    public void putBoolean(String key, boolean value) {
        sPrefsEditor.putBoolean(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public void putInt(String key, int value) {
        sPrefsEditor.putInt(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public String getString(String key, String defValue) {
        return sPrefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sPrefsEditor.putString(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    /**
     * Returns an empty string when no user id is stored, which includes the state after a full
     * log-out.
     */
    public String getUserId() {
        return getString(USER_ID, "");
    }

    /**
     * Falls back to the stored email when the login is empty or missing; when neither is stored,
     * the result is an empty string.
     */
    public String getUserDisplayName() {
        String userLogin = getString(USER_LOGIN, "");

        if (userLogin.isEmpty()) {
            return getString(USER_EMAIL, "");
        } else {
            return userLogin;
        }
    }

    /**
     * Stages the tokens, user id, user name and both expiry stamps, then writes them in one apply.
     * A null response throws NullPointerException before anything is staged.
     */
    public void setAuthLoginResponse(AuthLoginResponse response) {
        sPrefsEditor.putString(ACCESS_TOKEN, response.access_token);
        sPrefsEditor.putString(REFRESH_TOKEN, response.refresh_token);
        sPrefsEditor.putString(USER_ID, response.user_id);
        sPrefsEditor.putString(USER_NAME, response.user_name);
        // Expiry times are stored one minute early
        sPrefsEditor.putLong(ACCESS_TOKEN_EXPIRED_TIME, TimeUtils.getAccessTokenExpiredTimeStamp(response.expires_in) - 60000L);
        sPrefsEditor.putLong(REFRESH_TOKEN_EXPIRED_TIME, TimeUtils.getRefreshTokenExpiredTimeStamp() - 60000L);
        commit();
    }


    /**
     * Maps an online set id to its local id. When no mapping is stored, the given id comes back
     * unchanged, so id 42 with no entry returns 42.
     */
    public String getSetLocalId(String setId) {
        String localIdToReturn = getString(SET_LOCAL_ID + setId, "");
        if (localIdToReturn.isEmpty()) {
            localIdToReturn = setId;
        }
        return localIdToReturn;
    }

    /**
     * The value is stored under the online id, which is the key getSetLocalId reads.
     */
    public void putSetLocalId(String onlineId, String tmpSetId) {
        sPrefsEditor.putString(SET_LOCAL_ID + onlineId, tmpSetId);
        commit();
    }

    /**
     * Works the other way from getSetLocalId: it looks up by the temporary id and falls back to
     * the id passed in when nothing is stored.
     */
    public String getSetOnlineId(String setId) {
        String onlineIdToReturn = getString(SET_ONLINE_ID + setId, "");
        if (onlineIdToReturn.isEmpty()) {
            onlineIdToReturn = setId;
        }
        return onlineIdToReturn;
    }

    public void putSetOnlineId(String tmpSetId, String onlineId) {
        sPrefsEditor.putString(SET_ONLINE_ID + tmpSetId, onlineId);
        commit();
    }

    /**
     * Returns an empty string when no temporary data was saved for the set.
     */
    public String getSetTempData(String setId) {
        return getString(SET_TEMP_DATA + setId, "");
    }

    /**
     * Only stages the value. It reaches storage when a later call such as commit or any put method
     * applies the shared editor, and until then getSetTempData does not see it.
     */
    public void saveSetTempDataNoCommit(String setId, String tmpData) {
        sPrefsEditor.putString(SET_TEMP_DATA + setId, tmpData);
    }

    /**
     * Always blanks the access token, login, member type and the period and member-check
     * timestamps. Only a full log-out also blanks USER_ID, and the refresh token, user name and
     * email are left in place either way.
     */
    public void handleUserLogOut(boolean isFullLogOut) {
        sPrefsEditor.putString(ACCESS_TOKEN, "");
        if (isFullLogOut) {
            sPrefsEditor.putString(USER_ID, "");
        }
        sPrefsEditor.putString(USER_LOGIN, "");
        sPrefsEditor.putInt(USER_TYPE, 0);
        sPrefsEditor.putLong(CURRENT_PERIOD_STARTED, 0);
        sPrefsEditor.putLong(CURRENT_PERIOD_ENDS, 0);
        sPrefsEditor.putLong(LAST_TIME_CHECK_MEMBER_TYPE, 0);
        commit();
    }

    public boolean isCurrentSetFav() {
        return sPrefs.getBoolean(CURRENT_SET_STATE_IS_SET_FAV, false);
    }

    public void setCurrentSetFavState(boolean isFav) {
        sPrefsEditor.putBoolean(CURRENT_SET_STATE_IS_SET_FAV, isFav);
        commit();
    }

    /**
     * Replaces the login, member type, email and current period bounds in one apply, and leaves
     * LAST_TIME_CHECK_MEMBER_TYPE untouched.
     */
    public void setMemberTypePrefs(MemberType meta) {
        sPrefsEditor.putString(USER_LOGIN, meta.getUserLogin());
        sPrefsEditor.putInt(USER_TYPE, meta.getUserType());
        sPrefsEditor.putString(USER_EMAIL, meta.getEmail());
        sPrefsEditor.putLong(CURRENT_PERIOD_STARTED, meta.getCurrentPeriodStarted());
        sPrefsEditor.putLong(CURRENT_PERIOD_ENDS, meta.getCurrentPeriodEnds());
        commit();
    }

    public void putLong(String key, long value) {
        sPrefsEditor.putLong(key, value);
        SharedPrefsCompat.apply(sPrefsEditor);
    }

    public long getLong(String key, long defValue) {
        return sPrefs.getLong(key, defValue);
    }

    public boolean isSetHtmlYet(String setId) {
        return getBoolean(SET_HTML_YET + setId, false);
    }

    public void setSetHtmlYet(String setId, boolean isYet) {
        putBoolean(SET_HTML_YET + setId, isYet);
    }

    /**
     * Takes a comma-separated id list, so "3,7" flags sets 3 and 7. No trimming is done, which
     * means "3, 7" flags " 7" as its own key. The editor's synchronous commit also writes any
     * other changes already staged.
     */
    public void setMultiSetsHtmlYet(String setIds) {
        String[] setIdsList = setIds.split(",");
        for (String setId : setIdsList) {
            sPrefsEditor.putBoolean(SET_HTML_YET + setId, true);
        }
        sPrefsEditor.commit();
    }
}
