/*
 * After login, decides whether the locally stored data belongs to the user who just signed in. It
 * keeps the data when the stored user id matches and a token expiry is recorded. Otherwise it
 * wipes the database, preferences and image cache.
 */
package io.studymode.cram.util;

import io.studymode.cram.data.DbHelper;
import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.prefs.SharedPrefs;

public class UserUtils {

    /**
     * Returns true when data was wiped. An empty stored id, or an expiry of 0, counts as a
     * conflict even if the ids match.
     */
    public static boolean clearUserDataIfConflict(AuthLoginResponse response) {
        String lastLoggedUserId = SharedPrefs.getInstance().getString("cram.user.id", "");
        long expiredToken = SharedPrefs.getInstance().getLong("cram.access.token.expired.time", 0);

        //noinspection RedundantIfStatement
        if (response.user_id.equals(lastLoggedUserId) && !lastLoggedUserId.isEmpty()
                && expiredToken != 0) {
            // Same User ID. No Conflict
            SharedPrefs.getInstance().setAuthLoginResponse(response);
            return false;
        } else {
            // conflict userId. Clear all old data for DB & SharedPrefs
            DbHelper.clearAllDbData();
            SharedPrefs.getInstance().clear();
            PicUtils.clearImageCache();
            // restore authToken Info
            SharedPrefs.getInstance().setAuthLoginResponse(response);
            return true;
        }
    }
}
