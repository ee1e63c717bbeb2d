/*
 * Sends Google Analytics hits through one Tracker that is fetched lazily and shared by every
 * method. The int overloads turn string resource ids into text through the application context and
 * pass it to the String overloads, which build and send the hits. Helpers further down map UI
 * choices (a dashboard group, a menu position, setting flags) to fixed category, action and label
 * ids. The tracker's screen name is shared state: sendScreenView sets it and leaves it set, while
 * sendMultiHits clears it after its event.
 */
package com.sm.android.Utils;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sm.android.Prefs.SharedPrefs;
import com.studymode.cram.R;

public class GaTracker {
	public static final int LABEL_NULL = 0;
	public static final int LABEL_SET_ID = 1;
	/**
	 * Cached tracker; it stays null until the first hit is sent.
	 */
	private static Tracker tracker;

	/**
	 * The first call takes the tracker from the App instance, and later calls reuse the cached
	 * one.
	 */
	private static Tracker getTracker() {
		if (tracker == null)
			tracker = App.getInstance().getTracker();
		return tracker;
	}

	public static void sendScreenView(int screenId) {
		Context context = App.getInstance().getApplicationContext();
		sendScreenView(context.getString(screenId));
	}

	public static void sendScreenView(String screenName) {
		Tracker t = getTracker();
		// Set screen name.
		t.setScreenName(screenName);
		// The screen view carries the name just set, and that name stays on the tracker for any
		// later hits.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * labelId is LABEL_NULL (0) for no label, LABEL_SET_ID (1) for the current set's online id, or
	 * any other value, which is read as a string resource id.
	 */
	public static void sendEvent(int categoryId, int actionId, int labelId) {
		Context context = App.getInstance().getApplicationContext();
		String categoryStr = context.getString(categoryId);
		String actionStr = context.getString(actionId);
		String labelStr = null;

		switch (labelId) {

		case LABEL_NULL:
			// nothing to do
			break;
		// Reads the local id of the set being studied (default "") and maps it to that set's
		// online id.
		case LABEL_SET_ID:
			// label with the online id of the set currently being studied
			labelStr = SharedPrefs.getInstance().getSetOnlineId(
					SharedPrefs.getInstance().getString(
							"cram.current.studying.set.id", ""));
			break;
		// Any value other than 0 or 1 is looked up as a string resource.
		default:
			labelStr = context.getString(labelId);
		}

		sendEvent(categoryStr, actionStr, labelStr);
	}

	/**
	 * The label is sent as given, with no lookup, as with the language names in
	 * sendSetInfoMultiHits.
	 */
	public static void sendEvent(int categoryId, int actionId, String labelStr) {
		Context context = App.getInstance().getApplicationContext();
		String categoryStr = context.getString(categoryId);
		String actionStr = context.getString(actionId);

		sendEvent(categoryStr, actionStr, labelStr);
	}

	public static void sendEvent(String categoryStr, String actionStr,
			String labelStr) {
		Tracker t = getTracker();
		t.send(new HitBuilders.EventBuilder().setCategory(categoryStr)
				.setAction(actionStr).setLabel(labelStr).build());
	}

	/**
	 * All four ids, including labelId, are read as string resources, so the LABEL_ constants have
	 * no special meaning here.
	 */
	public static void sendMultiHits(int screenId, int categoryId, int actionId,
			int labelId) {
		Context context = App.getInstance().getApplicationContext();
		String screenName = context.getString(screenId);
		String categoryStr = context.getString(categoryId);
		String actionStr = context.getString(actionId);
		String labelStr = context.getString(labelId);

		sendMultiHits(screenName, categoryStr, actionStr, labelStr);
	}

	public static void sendMultiHits(String screenName, String categoryStr,
			String actionStr, String labelStr) {

		// The event is sent under the screen name set just before it, and the name is then cleared
		// so later hits don't carry it.
		Tracker t = getTracker();
		// Set screen name.
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());

		// Build and send an Event.
		t.send(new HitBuilders.EventBuilder().setCategory(categoryStr)
				.setAction(actionStr).setLabel(labelStr).build());

		// Clear the screen name field when we're done.
		t.setScreenName(null);
	}

	/**
	 * Sends five hits in order: the set info screen view, the public or private access event, then
	 * three feature events whose labels are the front, back and hint languages.
	 */
	public static void sendSetInfoMultiHits(boolean isPublic,
			String frontLang, String backLang, String hintLang) {
		sendScreenView(R.string.screen_set_info);
		sendAccessEvent(isPublic);
		sendEvent(R.string.cat_features, R.string.action_set_lang_front,
				frontLang);
		sendEvent(R.string.cat_features, R.string.action_set_lang_back,
				backLang);
		sendEvent(R.string.cat_features, R.string.action_set_lang_hint,
				hintLang);
	}

	public static void sendAccessEvent(boolean isPublic) {
		if (isPublic)
			sendEvent(R.string.cat_settings, R.string.action_set_access,
					R.string.label_public);
		else
			sendEvent(R.string.cat_settings, R.string.action_set_access,
					R.string.label_private);

	}

	/**
	 * The id "offline.add.card." marks a new card, and any other id counts as an edit. The labelId
	 * of 1 equals LABEL_SET_ID, so the label is the current set's online id.
	 */
	public static void sendAddOrEditEvent(String editCardId) {
		if (editCardId.equals("offline.add.card."))
			sendEvent(R.string.cat_features, R.string.action_add_card, 1);
		else
			sendEvent(R.string.cat_features, R.string.action_edit_hold, 1);
	}

	/**
	 * Groups 0 to 4 each send one navigation event labelled as from the dashboard, and any other
	 * group sends nothing.
	 */
	public static void sendDashboardEvent(int groupPosition) {
		switch (groupPosition) {
		case 0:
			sendEvent(R.string.cat_navigation,
					R.string.action_create_flashcards,
					R.string.label_dashboard);
			break;
		case 1:
			sendEvent(R.string.cat_navigation, R.string.action_my_flashcards,
					R.string.label_dashboard);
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
		default:
			// nothing to do
		}
	}

	/**
	 * Positions 0 to 4 use the same actions as the dashboard, 5 is feedback and 6 is sign out, all
	 * labelled as from the menu; other positions send nothing.
	 */
	public static void sendMenuEvent(int position) {
		switch (position) {
		case 0:
			sendEvent(R.string.cat_navigation,
					R.string.action_create_flashcards, R.string.label_menu);
			break;
		case 1:
			sendEvent(R.string.cat_navigation, R.string.action_my_flashcards,
					R.string.label_menu);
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
			sendEvent(R.string.cat_navigation, R.string.action_feedback,
					R.string.label_menu);
			break;
		case 6:
			sendEvent(R.string.cat_navigation, R.string.action_sign_out,
					R.string.label_menu);
			break;
		default:
			// nothing to do
		}
	}

	public static void sendMarkRWSwitchEvent(boolean isMarkRightWrongType) {
		if (isMarkRightWrongType)
			sendEvent(R.string.cat_settings, R.string.action_mark_right_wrong,
					LABEL_SET_ID);
		else
			sendEvent(R.string.cat_settings, R.string.action_text_input,
					LABEL_SET_ID);
	}

	public static void sendShowFrontOrBackEvent(boolean isFrontFirst) {
		if (isFrontFirst)
			sendEvent(R.string.cat_settings, R.string.action_front_first,
					LABEL_SET_ID);
		else
			sendEvent(R.string.cat_settings, R.string.action_back_first,
					LABEL_SET_ID);
	}

	/**
	 * Sends two to four events, each labelled with the current set's online id. Shuffle is sent
	 * only when it is on, and alphabetize only when the order isn't the default. One
	 * mark-or-text-input event and one front-or-back event are always sent. For example, shuffle
	 * on with the default order sends three events.
	 */
	public static void sendSettingsEvent(final boolean isShuffleOn,
			final boolean isDefaultOrder, final boolean isMarkRightWrongType,
			final boolean isFrontFirst) {

		if (isShuffleOn) {
			sendEvent(R.string.cat_settings, R.string.action_shuffle,
					LABEL_SET_ID);
		}

		if (!isDefaultOrder) {
			sendEvent(R.string.cat_settings, R.string.action_alphabetize,
					LABEL_SET_ID);
		}

		sendMarkRWSwitchEvent(isMarkRightWrongType);

		sendShowFrontOrBackEvent(isFrontFirst);
	}

}
