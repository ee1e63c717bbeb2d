/*
 * Shared constants for task codes, navigation entries, edit modes, play states, load sources, view
 * switches, games, rating choices, durations, database versions and limits. There is no behavior
 * here: meaning comes from the code that compares against these values. Numbers repeat across
 * groups and within the TASK_ names (TASK_TYPE_SEARCH and TASK_VIEW_MULTI_SETS_BY_IDS are both 1),
 * so a value is only meaningful alongside the constants it is compared with.
 */
package io.studymode.cram.util;

public class Utils {
    public static final int TASK_VIEW_MULTI_SETS_BY_IDS = 1;
    public static final int TASK_DEFAULT = -1;
    public static final int TASK_TYPE_SEARCH = 1;
    public static final int TASK_TYPE_URL = 2;
    public static final int TASK_TYPE_DASHBOARD = 3;
    public static final int TASK_RETRIEVE_USER_PROFILE_WITH_NO_LOADING = 2;
    public static final int TASK_SEARCH_FOR_SET_BY_TERM = 3;
    public static final int TASK_SEARCH_FOR_SET_BY_TERM_ADD_PAGE = 4;
    public static final int TASK_SEARCH_FOR_SET_WITH_CLIENT_ID = 5;
    public static final int TASK_SEARCH_FOR_SET_WITH_CLIENT_ID_ADD_PAGE = 6;

    public static final int TASK_ADD_SET_TO_FAVORITE = 7;
    public static final int TASK_REMOVE_SET_FROM_FAVORITE = 8;

    /**
     * Numbered 0 through 6 in declaration order.
     */
    public static final int NAV_CREATE_SET = 0;
    public static final int NAV_MY_FLASHCARDS = 1;
    public static final int NAV_RECENTLY_STUDIED = 2;
    public static final int NAV_MY_FAVORITE_SETS = 3;
    public static final int NAV_ACCOUNT_SETTINGS = 4;
    public static final int NAV_CONTACT_US = 5;
    public static final int NAV_SIGN_OUT = 6;

    public static final int MODE_EDIT_CARD = 0;
    public static final int MODE_EDIT_SET = 1;
    public static final int MODE_NEW_SET = 2;
    public static final int MODE_NEW_SET_INFO = 3;

    public static final int MEMBER_PREMIUM = 3;

    /**
     * The values do not follow declaration order: PLAY_N is 2 and PLAY_R_SEEN is 3.
     */
    public static final int PLAY_W = 0;
    public static final int PLAY_R = 1;
    public static final int PLAY_R_SEEN = 3;
    public static final int PLAY_N = 2;

    public static final int LOAD_SERVER = 1;
    public static final int LOAD_PREFS = 2;
    public static final int LOAD_DB = 3;
    public static final int LOAD_NO_NETWORK = 4;
    public static final int LOAD_DB_DRAFT = 5;

    public static final int SWITCH_VIEW_CARD_ORDER = 0;
    public static final int SWITCH_VIEW_STUDY_TYPE = 1;
    public static final int SWITCH_VIEW_DISPLAY_TYPE = 2;

    public static final String PREPARE_SET_SUCCESS = "cram.prepare.set.success";

    public static final int GAME_JEWEL = 0;
    public static final int GAME_STELLAR = 1;

    public static final int RATE_VERSION = 1;

    /**
     * RATE_NOT_YET is -1, outside the 0 to 3 range of the chosen answers.
     */
    public static final int RATE_YES = 0;
    public static final int RATE_NO = 1;
    public static final int RATE_LATER = 2;
    public static final int RATE_LATER_1 = 3;
    public static final int RATE_NOT_YET = -1;

    /**
     * The product stays an int (604,800) until the final multiply by 1000L makes it a long:
     * 604,800,000 ms for 7 days and 259,200,000 ms for 3 days.
     */
    public static final long DAYS_7 = 7 * 24 * 60 * 60 * 1000L;
    public static final long DAYS_3 = 3 * 24 * 60 * 60 * 1000L;
    public static final int MAX_COUNTER = 7;

    public static final int DEFAULT_WIDTH = 600;

    // DB
    public static final int APP_DEFAULT_DB_VERSION = 0;
    /**
     * APP_DEFAULT_DB_VERSION is 0 and the current version is 1, so the two can be told apart by
     * comparison.
     */
    public static final int APP_DB_VERSION = 1;

    public static final int LIMIT_NUM_CARDS = 3000;

    public static final String NULL_AUDIO_URL = "null.audio.url";
    public static final int MAX_TTS_CHARS = 300;

    public static final int CRAM_OUT = 0;
    public static final int CRAM_IN = 1;
    public static final int CRAM_PLAY = 2;

    /**
     * Both values are JPEG qualities on the 0 to 100 scale: 50 for one use and full quality for
     * uploads.
     */
    public static final int JPEG_QUALITY = 50;
    public static final int JPEG_UPLOAD_QUALITY = 100;
}
