/*
 * Turns server JSON into app data with one Gson held by a lazily created singleton. prepSetData
 * takes a JSON array of sets and, for each one, stores the raw set JSON in SetPrefs under its
 * local id, updates the last-modified time in the database and prefetches the card images.
 * SetPrefs is committed once after the loop. The other methods load a single set into the
 * database, flatten sign-up error JSON into one message, and convert search results to and from
 * JSON.
 */
package com.sm.android.Utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Base.SetItemData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.GsonWrapper.Card;
import com.sm.android.GsonWrapper.ErrorJoinResponse;
import com.sm.android.GsonWrapper.ErrorResponse;
import com.sm.android.GsonWrapper.Set;
import com.sm.android.Prefs.SetPrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.squareup.picasso.Picasso;
import com.studymode.cram.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Parser {
	private static Parser mInstance;
	private Gson gSon;

	private Parser() {
		gSon = new GsonBuilder().create();
	}

	public static Parser getInstance() {
		if (mInstance == null)
			mInstance = new Parser();
		return mInstance;

	}

	/**
	 * If the JSON can't be parsed partway through, the loop stops and the commit is skipped; the
	 * stack trace is printed and nothing is thrown to the caller.
	 */
	public void prepSetData(String setData) {
		Context context = App.getInstance().getApplicationContext();
		try {
			JSONArray arr = new JSONArray(setData);

			for (int i = 0; i < arr.length(); i++) {
				String setStr = arr.getString(i);
				Set temp = gSon.fromJson(setStr, Set.class);
				// The server's set_id is mapped to the local id that keys both the stored JSON and
				// the database row.
				String setLocalId = SharedPrefs.getInstance().getSetLocalId(
						temp.set_id);
				SetPrefs.getInstance().saveSetTempDataNoCommit(
						setLocalId,
						setStr);
				DatabaseHandler.getInstance().updateSetDataLastModified(
						setLocalId, temp.last_modified);

				// preload set card images
				if (temp.cards != null) {
					// Each non-empty image URL (front, url, hint) is fetched into Picasso's cache
					// without being shown.
					for (Card card : temp.cards) {
						if (card.image_front != null
								&& !card.image_front.isEmpty())
							Picasso.with(context).load(card.image_front)
									.fetch();
						if (card.image_url != null && !card.image_url.isEmpty())
							Picasso.with(context).load(card.image_url).fetch();
						if (card.image_hint != null
								&& !card.image_hint.isEmpty())
							Picasso.with(context).load(card.image_hint)
									.fetch();
					}
				}
			}
			SetPrefs.getInstance().commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first and last character, so "[{...}]" becomes "{...}", which is then parsed as
	 * a single Set.
	 */
	public void loadSetResponseToDb(String response) {
		// we have to remove the extra [ ] because the response gives us the
		// array of json
		String data = response.substring(1, response.length() - 1);
		loadSetStrToDb(data);
	}

	public void loadSetStrToDb(String data) {

		Set temp = gSon.fromJson(data, Set.class);
		DatabaseHandler.getInstance().loadSetToDb(temp);
	}

	/**
	 * Joins every error_description from the username, then password, then email lists, each
	 * followed by a newline. If all lists are null the result is "", and if errors or the parsed
	 * response is null the NullPointerException gives the default error message.
	 */
	public String getErrorJoinResponseInStr(String result) {
		Context context = App.getInstance().getApplicationContext();
		String errorMsg = "";
		ErrorJoinResponse errorJoinResponse = gSon.fromJson(result,
				ErrorJoinResponse.class);
		try {
			if (errorJoinResponse.errors.username != null) {
				for (ErrorResponse errorObj : errorJoinResponse.errors.username) {
					errorMsg += errorObj.error_description + "\n";
				}
			}

			if (errorJoinResponse.errors.password != null) {
				for (ErrorResponse errorObj : errorJoinResponse.errors.password) {
					errorMsg += errorObj.error_description + "\n";
				}
			}

			if (errorJoinResponse.errors.email != null) {
				for (ErrorResponse errorObj : errorJoinResponse.errors.email) {
					errorMsg += errorObj.error_description + "\n";
				}

			}
		} catch (NullPointerException e) {
			errorMsg = context.getString(R.string.app_default_error_msg_str);

		}

		return errorMsg;
	}

	/**
	 * Its output is what getSearchSetUIAdapterData reads back as an array.
	 */
	public String serializeSearchResults(ArrayList<SetItemData> mData) {
		return gSon.toJson(mData);
	}

	public SetItemData[] getSearchSetUIAdapterData(String searchResults) {
		return gSon.fromJson(searchResults, SetItemData[].class);
	}

}
