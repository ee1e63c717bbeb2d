/*
 * Builds REST and web URLs as plain strings: constants for fixed endpoints, and static methods
 * that concatenate ids and query parameters onto a base. Values are inserted exactly as passed,
 * and only the search term goes through Uri.encode. Ids and query fragments must therefore already
 * be URL-safe. Only getViewSetByIdUrl reads state: it checks the stored access token to choose
 * between an anonymous form and a plain form. Every other method depends only on its arguments.
 */
package io.studymode.cram.util;

import android.net.Uri;

import io.studymode.cram.prefs.SharedPrefs;

public class UrlBuilder {

    public static final String SOCIAL_LOGIN_URL = "https://api.studydeck.example/v2/user-social/";
    /**
     * Ends with a slash, so the user helpers append the id and then a path segment.
     */
    public static final String RETRIEVE_USER_PROFILE = "https://api.studydeck.example/v2/users/";
    @SuppressWarnings({"UnusedDeclaration"})
    public static final String CHANGE_EMAIL = "https://api.studydeck.example/v2/user/change-email";
    public static final String CHANGE_PASSWORD = "https://api.studydeck.example/v2/user/change-password";
    public static final String TERMS_CHANGE_URL = "http://www.studydeck.example/archive/tos-summary.pdf";
    public static final String PRIVACY_URL = "http://www.studydeck.example/about-us/privacy?mobile=1";
    public static final String TERM_URL = "http://www.studydeck.example/about-us/terms?mobile=1";

    public static final String LOGIN_URL =
            "https://api.studydeck.example/v2/user/login";
    public static final String SIGN_UP_URL =
            "https://api.studydeck.example/v2/user";
    public static final String VIEW_SET_BY_ID =
            "https://api.studydeck.example/v2/sets/";
    public static final String UPLOAD_PHOTO_URL =
            "https://api.studydeck.example/v2/images";
    /**
     * Ends with "?", so callers append query pairs directly.
     */
    public static final String RETRIEVE_SETS =
            "https://api.studydeck.example/v2/search/sets?";
    public static final String VIEW_DEFAULT_SET_CRAM =
            "https://api.studydeck.example/v2/sets/3534460";
    public static final String USER_URL =
            "https://api.studydeck.example/v2/user/";
    public static final String REFRESH_TOKEN =
            "https://api.studydeck.example/oauth2/token";
    public static final String FORGOT_PASSWORD =
            "https://api.studydeck.example/v2/user/forgot-password";
    /**
     * Ends with "id=", so the id list follows immediately.
     */
    public static final String VIEW_MULTI_SETS_BY_IDS =
            "https://api.studydeck.example/v2/sets?id=";

    /**
     * For userId "42" the path ends in "users/42/sets".
     */
    public static String getRetrieveUserAllSetsUrl(String userId) {
        return RETRIEVE_USER_PROFILE + userId + "/sets";
    }

    public static String getRetrieveUserStudiedSetsUrl(String userId) {
        return RETRIEVE_USER_PROFILE + userId + "/studied";
    }

    public static String getRetrieveUserListFavoritesUrl(String userId) {
        return RETRIEVE_USER_PROFILE + userId + "/favorites";
    }

    public static String getRetrieveUserProfileUrl(String userId) {
        return RETRIEVE_USER_PROFILE + userId;
    }

    /**
     * An empty token, which is also the default when none is stored, selects the form carrying the
     * client_id parameter. A stored token gives the plain set path. Both forms request html=2. For
     * example, setId "7" without a token gives "v2/sets/7?client_id=…&html=2".
     */
    public static String getViewSetByIdUrl(String setId) {
        SharedPrefs prefs = SharedPrefs.getInstance();
        String token = prefs.getString("cram.access.token", "");
        String url;
        if (token.isEmpty()) {
            url = "https://api.studydeck.example/"
                    + "v2/sets/" + setId + "?client_id=YOUR_CLIENT_ID&html=2";
        } else {
            url = VIEW_SET_BY_ID + setId + "?html=2";
        }
        return url;
    }

    /**
     * idList is inserted raw, so the caller decides how the ids are separated.
     */
    public static String getViewMultiSetsByIdsUrl(String idList) {
        return "https://api.studydeck.example/"
                + "v2/sets?id=" + idList + "&html=2";
    }

    /**
     * A null or empty cardId gives the cards collection path. Otherwise the card id is appended,
     * so ("5", "9") gives "v2/sets/5/cards/9".
     */
    public static String getAddOrEditCardToSetUrl(String setId, String cardId) {
        String url = "https://api.studydeck.example/"
                + "v2/sets/" + setId + "/cards";
        if (cardId != null && !cardId.isEmpty()) {
            url = url + "/" + cardId;
        }
        return url;
    }

    public static String getMultiAddEditCardsUrl(String setId) {
        return "http://www.studydeck.example/"
                + "v2/sets/" + setId + "/multi_cards";
    }

    /**
     * cardIds is inserted as a single path segment exactly as passed.
     */
    public static String getMultiDelCardsUrl(String setId, String cardIds) {
        return "https://api.studydeck.example/"
                + "v2/sets/" + setId + "/multi_cards/" + cardIds;
    }

    public static String getDeleteCardUrl(String setId, String cardId) {
        return "https://api.studydeck.example/"
                + "v2/sets/" + setId + "/cards/" + cardId;
    }

    /**
     * getEditSetInfoUrl, getDeleteSetUrl and getReorderCardsUrl all build the same set path.
     */
    public static String getEditSetInfoUrl(String setId) {
        return "https://api.studydeck.example/"
                + "v2/sets/" + setId;
    }

    public static String getDeleteSetUrl(String setId) {
        return "https://api.studydeck.example/"
                + "v2/sets/" + setId;
    }

    /**
     * The term is percent-encoded, so "cell biology" becomes "cell%20biology". Results are sorted
     * by best_match, and num is sent unchanged as the page number.
     */
    public static String getSearchForSetByTermUrl(String term, int num) {
        return "https://api.studydeck.example/" + "v2/search/sets?qstr="
                + Uri.encode(term)
                + "&sortby=best_match" + "&page=" + num;
    }

    /**
     * queries follows the "?" directly and must not begin with one.
     */
    public static String getRetrievingSetsUrl(String queries) {
        return "https://api.studydeck.example/"
                + "v2/search/sets?" + queries;
    }

    /**
     * Adds the refresh grant type, the client credentials and a scope already percent-encoded with
     * %20, then tokenId unchanged.
     */
    public static String getRefreshTokenUrl(String tokenId) {
        return REFRESH_TOKEN
                + "?grant_type=refresh_token&client_id=YOUR_CLIENT_ID"
                + "&client_secret=YOUR_CLIENT_SECRET"
                + "&scope=read%20read_write%20read_write_delete&refresh_token=" + tokenId;
    }

    public static String getUserMemberTypeUrl(String userId) {
        // The membership=1 query distinguishes this from the plain profile URL.
        return RETRIEVE_USER_PROFILE + userId + "?membership=1";
    }

    public static String getReorderCardsUrl(String setId) {
        return "https://api.studydeck.example/"
                + "v2/sets/" + setId;
    }

    public static String getPolicyAcceptUrl(String policyId) {
        return "https://api.studydeck.example/" + "v2/user/accept-terms-agreement";
    }

    public static String getJewelGameUrl(String setId) {
        // Web game pages are tagged with source=app.
        return "https://www.studydeck.example/flashcards/games/jewel/" + setId + "?source=app";
    }

    public static String getStellarGameUrl(String setId) {
        return "https://www.studydeck.example/flashcards/games/stellar-speller/" + setId + "?source=app";
    }

    public static String getModifyFavoriteSetUrl(String userId, String setId) {
        // Both ids become path segments under the user's favorites.
        return "https://api.studydeck.example/v2/users/" + userId + "/favorites/" + setId;
    }

    public static String getAddSetUrl() {
        // Same text as VIEW_SET_BY_ID.
        return "https://api.studydeck.example/v2/sets/";
    }
}
