/*
 * Checks a fresh login against the stored user. If the stored user id is non-empty and matches,
 * and a token expiry has been stored, it only saves the new auth response and returns false.
 * Otherwise it clears the database, all shared preferences and the image cache, then saves the
 * response and returns true.
 */
package com.sm.android.Utils;

import com.sm.android.Data.DbHelper;
import com.sm.android.GsonWrapper.AuthLoginResponse;
import com.sm.android.Prefs.SharedPrefs;

public class UserUtils {
    // check login AND refresh conflict in case two users use one device
    public static boolean clearUserDataIfConflict(AuthLoginResponse authLoginResponse) {
        String userIdStored = SharedPrefs.getInstance().getString("cram.user.id", "");
        long accessTokenExpiredTime = SharedPrefs.getInstance().getLong
                ("cram.access.token.expired.time", 0);
        if (authLoginResponse.user_id.equals(userIdStored)
                && !userIdStored.isEmpty() && accessTokenExpiredTime != 0) {
            SharedPrefs.getInstance().setAuthLoginResponse(authLoginResponse);
            return false;
        } else {
            // logout from last account
            DbHelper.clearAllDbData();
            // Preferences are wiped before the new response is saved, so the new login data is
            // kept.
            SharedPrefs.getInstance().clear();
            PicUtils.clearImageCache();
            SharedPrefs.getInstance().setAuthLoginResponse(authLoginResponse);
            return true;
        }
    }
}
