package com.sm.android.Utils;

/**
 * Build all kinds of URL for the app
 */
public class UrlBuilder {

    /**
     * All values are used as given. VIEW_SET_BY_ID ends in "/", so appending an id gives
     * ".../sets/<id>".
     */
    public static final String SIGN_UP_URL = "https://api.flashcards.example/v2/user";
    public static final String LOGIN_URL = "https://api.flashcards.example/v2/user/login";
    public static final String SOCIAL_LOGIN_URL = "https://api.flashcards.example/v2/user-social/";
    public static final String VIEW_DEFAULT_SET_CRAM = "https://api.flashcards.example/v2/sets/3534460";
    public static final String UPLOAD_PHOTO_URL = "https://api.flashcards.example/v2/images";
    public static final String CHANGE_PASSWORD = "https://api.flashcards.example/v2/user/change-password";
    public static final String CHANGE_EMAIL = "https://api.flashcards.example/v2/user/change-email";
    public static final String FORGOT_PASSWORD = "https://api.flashcards.example/v2/user/forgot-password";
    public static final String TERM_URL = "http://www.flashcards.example/terms?mobile=1";
    public static final String PRIVACY_URL = "http://www.flashcards.example/privacy?mobile=1";
    public static final String VIEW_SET_BY_ID = "https://api.flashcards.example/v2/sets/";
    /**
     * The caller must format the id list that follows "id=".
     */
    public static final String VIEW_MULTI_SETS_BY_IDS = "https://api.flashcards.example/v2/sets?id=";
    public static final String RETRIEVE_USER_PROFILE = "https://api.flashcards.example/v2/users/";
    /**
     * Ends in "?", so any param appended to it must not begin with "?".
     */
    public static final String RETRIEVE_SETS = "https://api.flashcards.example/v2/search/sets?";
    public static final String REFRESH_TOKEN = "https://api.flashcards.example/oauth2/token";


    /**
     * Both ids are inserted as given.
     */
    public static String getModifyFavoriteSetUrl(String userId, String setId) {
        return String.format("https://api.flashcards.example/v2/users/%s/favorites/%s",
                userId,
                setId);
    }

    /**
     * Construct the search for set by term Url with the query string and number page
     * @return the search for set by term url
     */
    public static String getSearchForSetByTermUrl(String query, int pageNumber) {
        // query is inserted as given, so the caller must URL-encode it. Example: query "cell bio"
        // must arrive as "cell%20bio".
        return "https://api.flashcards.example/v2/search/sets?qstr=" + query
                + "&sortby=best_match&page=" + pageNumber;
    }

    /**
     * Construct the retrieve sets url using the params
     * @return the retrieve sets url
     */
    public static String getRetrievingSetsUrl(String param) {
        return RETRIEVE_SETS + param;
    }


    /**
     * Construct a view set by the set id url
     * @return the view set by id url
     */
    public static String getViewSetByIdUrl(String setId) {
        return VIEW_SET_BY_ID + setId;
    }

    /**
     * Construct the retrieve user profile url using the user id
     * @return  the retrieve user profile url
     */
    public static String getRetrieveUserProfileUrl(String username) {
        return RETRIEVE_USER_PROFILE + username;
    }

    /**
     * Construct a view multiple sets url
     * @return the url to view multiple sets
     */
    public static String getViewMultiSetsByIdsUrl(String param) {
        return VIEW_MULTI_SETS_BY_IDS + param;
    }


    /**
     * Construct the list favorites url using the username
     */
    public static String getRetrieveUserListFavoritesUrl(String userName) {
        return RETRIEVE_USER_PROFILE + userName + "/favorites";
    }


    /**
     * Construct the url to retrieve user studied sets
     */
    public static String getRetrieveUserStudiedSetsUrl(String userName) {
        return RETRIEVE_USER_PROFILE + userName + "/studied";
    }

    /**
     * Construct the url to retrieve user all sets
     */
    public static String getRetrieveUserAllSetsUrl(String userName) {
        return RETRIEVE_USER_PROFILE + userName + "/sets";
    }

    /**
     * Construct the url to refresh token from the current refresh token
     */
    public static String getRefreshTokenUrl(String refreshToken) {
        // The refresh token is appended last and as given. The spaces in scope are already encoded
        // as %20.
        return REFRESH_TOKEN +
                "?grant_type=refresh_token&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&scope=read%20read_write%20read_write_delete"+
                "&refresh_token=" + refreshToken;
    }


    /**
     * Construct the add or edit card url using a card Id
     * to decide if this is add or edit action
     * @return the add or edit card url
     */
    public static String getAddOrEditCardToSetUrl(String setId, String cardId) {
        // A null or empty cardId gives the collection URL ".../sets/<setId>/cards" for adding. Any
        // other value gives ".../cards/<cardId>" for editing.
        String url = VIEW_SET_BY_ID + setId + "/cards";
        if (cardId != null && !cardId.isEmpty()) {
            url += "/" + cardId;
        }
        return url;
    }


    public static String getDeleteCardUrl(String setId, String cardId) {
        return VIEW_SET_BY_ID + setId + "/cards/" + cardId;
    }

    /**
     * Construct the Edit Set Info url using a setId
     * @return the edit set info url
     */
    public static String getEditSetInfoUrl(String setId) {
        return VIEW_SET_BY_ID + setId;
    }

    /**
     * Construct the Delete Set url using a setId
     * @return the delete set url
     */
    public static String getDeleteSetUrl(String setId) {
        return VIEW_SET_BY_ID + setId;
    }


    /**
     * Construct the Add Set url, this url doesn't need a set id
     * @return the add set url
     */
    public static String getAddSetUrl() {
        // Returns the base with its trailing "/" and no id.
        return VIEW_SET_BY_ID;
    }

    /**
     * Reorder the cards inside a set using the set id
     */
    public static String getReorderCardsUrl(String setId) {
        return VIEW_SET_BY_ID + setId;
    }

    /**
     * Construct the multi edit or add card url using a set Id
     * @return the multiple edit/add cards url
     */
    public static String getMultiAddEditCardsUrl(String setId) {
        // Unlike the other card URLs, this one is built on the www host, not the api host.
        return "https://www.flashcards.example/v2/sets/" + setId + "/multi_cards";
    }

    /**
     * Construct the multi del url to delete multiple cards at the same time
     */
    public static String getMultiDelCardsUrl(String setId, String cardIds) {
        // cardIds goes in as a single path segment, so the caller must join the ids beforehand.
        return VIEW_SET_BY_ID + setId + "/multi_cards/" + cardIds;
    }

    /**
     * Game URLs carry "?source=app" after the set id.
     */
    public static String getJewelGameUrl(String setId) {
        return "http://www.flashcards.example/flashcards/games/jewel/" + setId
                + "?source=app";
    }

    public static String getStellarGameUrl(String setId) {
        return "http://www.flashcards.example/flashcards/games/stellar-speller/" + setId
                + "?source=app";
    }

}
