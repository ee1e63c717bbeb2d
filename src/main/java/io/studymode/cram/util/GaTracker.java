/*
 * Sends Google Analytics screen views and events through one shared Tracker, fetched from App on
 * first use and cached in a static field. Overloads that take ints look up string resources
 * through the application context and then call the String overloads, so every hit ends in one of
 * the tracker send calls. Int labels have two reserved values. LABEL_NULL sends the event with no
 * label, and LABEL_SET_ID sends the online id of the set being studied; any other int is read as a
 * string resource id. The other helpers turn UI state or list positions into fixed category,
 * action and label resources.
 */
package io.studymode.cram.util;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.studymode.cram.R;

import io.studymode.cram.prefs.SharedPrefs;

/**
 * This class can be referenced anywhere Google Analytics hits need to be sent out
 */
public class GaTracker {

    // Label types for sendEvent(int, int, int)
    public static final int LABEL_NULL = 0;
    /**
     * These sentinel values are handled only by sendEvent(int, int, int). They must be passed as
     * int so that overload is chosen, because a String label is sent as given with no lookup.
     */
    public static final int LABEL_SET_ID = 1;

    /**
     * Kept after the first non-null fetch; if App returns null, the next call asks again.
     */
    private static Tracker tracker;

    private static Tracker getTracker() {
        if (tracker == null) {
            tracker = App.getInstance().getTracker();
        }

        return tracker;
    }

    public static void sendScreenView(String screenName) {
        Tracker t = getTracker();
        // The screen name stays set on the shared tracker after this hit, so later events sent
        // through it carry this name until something changes it, as sendMultiHits does when it
        // clears it.
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    public static void sendScreenView(int screenName) {
        // The int is a string resource id, resolved against the application context.
        sendScreenView(App.getInstance().getApplicationContext().getString(screenName));
    }

    public static void sendEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * The label is sent unchanged; use the int overload when the label is a sentinel or a resource
     * id.
     */
    public static void sendEvent(int category, int action, String label) {
        Context c = App.getInstance().getApplicationContext();
        sendEvent(c.getString(category), c.getString(action), label);
    }

    /**
     * This sends up to four events. Shuffle is sent only when isShuffle is true, and alphabetize
     * only when isDefaultOrder is false. The mark-right/wrong and front/back events are always
     * sent, one of each.
     */
    public static void sendSettingsEvent(boolean isShuffle,
                                          boolean isDefaultOrder,
                                          boolean isMarkRightWrong,
                                          boolean isFrontFirst) {
        // Settings page
        if (isShuffle) {
            // Example: isShuffle true, isDefaultOrder false, isMarkRightWrong false and
            // isFrontFirst true send four events in this order: shuffle, alphabetize, text input,
            // front first.
            sendEvent(R.string.cat_settings, R.string.action_shuffle, LABEL_SET_ID);
        }
        if (!isDefaultOrder) {
            sendEvent(R.string.cat_settings, R.string.action_alphabetize, LABEL_SET_ID);
        }
        sendMarkRWSwitchEvent(isMarkRightWrong);
        sendShowFrontOrBackEvent(isFrontFirst);
    }

    public static void sendEvent(int category, int action, int label) {
        Context c = App.getInstance().getApplicationContext();
        String catStr = c.getString(category);
        String actionStr = c.getString(action);
        String labelStr = null;

        // LABEL_NULL leaves labelStr null, so the event goes out without a label.
        if (label == LABEL_NULL) {
            // Do nothing
        } else if (label == LABEL_SET_ID) {
            // The id of the set being studied is read from SharedPrefs, with an empty string as
            // the default, and translated by getSetOnlineId before it is used as the label.
            labelStr = SharedPrefs.getInstance().getSetOnlineId(SharedPrefs
                                                                    .getInstance()
                                                                    .getString("cram.current.studying.set.id", ""));
        } else {
            // Any other value must be a valid string resource id, or getString throws
            // Resources.NotFoundException.
            labelStr = c.getString(label);
        }
        sendEvent(catStr, actionStr, labelStr);
    }

    public static void sendShowFrontOrBackEvent(boolean isFrontFirst) {
        // Exactly one of the two settings events is sent, and each is labelled with the current
        // set id.
        if (isFrontFirst) {
            sendEvent(R.string.cat_settings,
                      R.string.action_front_first, LABEL_SET_ID);
        } else {
            sendEvent(R.string.cat_settings,
                      R.string.action_back_first, LABEL_SET_ID);
        }
    }

    /**
     * The screen view and the event are sent back to back while the screen name is set, so the
     * event is attributed to that screen. Clearing the name afterwards keeps later hits from
     * inheriting it.
     */
    public static void sendMultiHits(String screenName, String category, String action, String label) {
        Tracker t = getTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
        t.setScreenName(null);  // reset the screen name
    }

    /**
     * All four ints, the label included, are resource ids here; this overload does no LABEL_NULL
     * or LABEL_SET_ID handling.
     */
    public static void sendMultiHits(int screenName, int category, int action, int label) {
        Context c = App.getInstance().getApplicationContext();
        String screenNameStr = c.getString(screenName);
        String catStr = c.getString(category);
        String actionStr = c.getString(action);
        String labelStr = c.getString(label);

        sendMultiHits(screenNameStr, catStr, actionStr, labelStr);
    }

    /**
     * Sends five hits in order: the set info screen view, the access event, then one feature event
     * per language with the language string as its label. Because sendScreenView leaves the screen
     * name set, the four events after it carry the set info screen name.
     */
    public static void sendSetInfoMultiHits(boolean isPublic,
                                             String frontLang,
                                             String backLang,
                                             String hintLang) {
        // Log screen
        sendScreenView(R.string.screen_set_info);
        sendAccessEvent(isPublic);
        sendEvent(R.string.cat_features,
                  R.string.action_set_lang_front, frontLang);
        sendEvent(R.string.cat_features,
                  R.string.action_set_lang_back, backLang);
        sendEvent(R.string.cat_features,
                  R.string.action_set_lang_hint, hintLang);
    }

    /**
     * Only the label resource depends on isPublic; the category and action are the same in both
     * cases.
     */
    public static void sendAccessEvent(boolean isPublic) {
        if (isPublic) {
            sendEvent(R.string.cat_settings, R.string.action_set_access, R.string.label_public);
        } else {
            sendEvent(R.string.cat_settings, R.string.action_set_access, R.string.label_private);
        }
    }

    /**
     * Only the exact string "offline.add.card." counts as adding a card; any other value is logged
     * as an edit. A null cardId throws NullPointerException.
     */
    public static void sendAddOrEditEvent(String cardId) {
        // Both branches label the event with the current set id.
        if (cardId.equals("offline.add.card.")) {
            sendEvent(R.string.cat_features, R.string.action_add_card, LABEL_SET_ID);
        } else {
            sendEvent(R.string.cat_features, R.string.action_edit_hold, LABEL_SET_ID);
        }

    }

    /**
     * True sends the mark right/wrong action and false sends the text input action, both under the
     * settings category.
     */
    public static void sendMarkRWSwitchEvent(boolean isMarkRightWrong) {
        if (isMarkRightWrong) {
            sendEvent(R.string.cat_settings, R.string.action_mark_right_wrong, LABEL_SET_ID);
        } else {
            sendEvent(R.string.cat_settings, R.string.action_text_input, LABEL_SET_ID);
        }
    }

    /**
     * The position is the row index of the navigation menu, from 0 (create flashcards) to 6 (sign
     * out), and each event is labelled as coming from the menu. Any other position sends nothing.
     */
    public static void sendMenuEvent(int position) {
        // Order of the menu
        switch (position) {
            case 0:
                sendEvent(R.string.cat_navigation,
                          R.string.action_create_flashcards, R.string.label_menu);
                break;
            case 1:
                sendEvent(R.string.cat_navigation,
                          R.string.action_my_flashcards, R.string.label_menu);
                break;
            case 2:
                sendEvent(R.string.cat_navigation,
                          R.string.action_recently_studied, R.string.label_menu);
                break;
            case 3:
                sendEvent(R.string.cat_navigation,
                          R.string.action_my_favorite_sets, R.string.label_menu);
                break;
            case 4:
                sendEvent(R.string.cat_navigation,
                          R.string.action_account_settings, R.string.label_menu);
                break;
            case 5:
                sendEvent(R.string.cat_navigation,
                          R.string.action_feedback, R.string.label_menu);
                break;
            case 6:
                sendEvent(R.string.cat_navigation,
                          R.string.action_sign_out, R.string.label_menu);
                break;
        }
    }

    /**
     * Positions 0 to 4 send the same actions as sendMenuEvent, labelled as coming from the
     * dashboard. There are no feedback or sign-out cases, so 5 and above send nothing.
     */
    public static void sendDashboardEvent(int position) {
        switch (position) {
            case 0:
                sendEvent(R.string.cat_navigation,
                          R.string.action_create_flashcards, R.string.label_dashboard);
                break;
            case 1:
                sendEvent(R.string.cat_navigation,
                          R.string.action_my_flashcards, R.string.label_dashboard);
                break;
            case 2:
                sendEvent(R.string.cat_navigation,
                          R.string.action_recently_studied, R.string.label_dashboard);
                break;
            case 3:
                sendEvent(R.string.cat_navigation,
                          R.string.action_my_favorite_sets, R.string.label_dashboard);
                break;
            case 4:
                sendEvent(R.string.cat_navigation,
                          R.string.action_account_settings, R.string.label_dashboard);
                break;

        }
    }
}
