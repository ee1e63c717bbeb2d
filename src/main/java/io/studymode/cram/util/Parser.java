/*
 * Turns server JSON into model objects with one Gson instance held by a lazily created singleton.
 * Most getters wrap gSon.fromJson and return null on a parse error or null input, so callers test
 * for null rather than catch. The error helpers build display text and fall back to the default
 * error message resource. Set strings come wrapped in a one-element JSON array, so
 * loadSetResponseToDb and getSet drop the outer brackets first. prepSetData walks an array of
 * sets, caching each raw set string in SetPrefs by local id, updating last-modified in
 * DatabaseHandler and prefetching card images, then commits the prefs once.
 */
package io.studymode.cram.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.squareup.picasso.Picasso;
import com.studymode.cram.R;

import io.studymode.cram.base.SetItemData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.model.AuthLoginResponse;
import io.studymode.cram.model.Card;
import io.studymode.cram.model.ErrorJoinResponse;
import io.studymode.cram.model.ErrorLoginResponse;
import io.studymode.cram.model.ErrorResponse;
import io.studymode.cram.model.MemberType;
import io.studymode.cram.model.MultiErrorResponse;
import io.studymode.cram.model.RetrieveSetsResponse;
import io.studymode.cram.model.Set;
import io.studymode.cram.model.SocialLoginResponse;
import io.studymode.cram.model.UpdateRequestResponse;
import io.studymode.cram.prefs.SetPrefs;
import io.studymode.cram.prefs.SharedPrefs;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Parser {
    private Gson gSon;
    /**
     * Created on the first getInstance call and kept from then on; every parse call shares its
     * Gson, which keeps no state between calls.
     */
    private static Parser mInstance = null;

    private Parser() {
        gSon = new GsonBuilder().create();
    }

    public static Parser getInstance() {
        if (mInstance == null) {
            mInstance = new Parser();
        }
        return mInstance;
    }

    public void loadSetResponseToDb(String response) {
        // The response is in a pair of [], so we need to strip it out
        response = response.substring(1, response.length() - 1);
        loadSetStrToDb(response);
    }

    public boolean loadSetStrToDb(String set) {
        boolean success;
        // Gson returns null for null or empty input, which is the case the false result reports.
        // Malformed JSON throws JsonParseException out of this method instead.
        Set setObj = gSon.fromJson(set, Set.class);
        if (setObj == null) {
            // nothing was parsed from the string
            success = false;
        } else {
            DatabaseHandler dbHandler = DatabaseHandler.getInstance();
            dbHandler.loadSetToDb(setObj);
            success = true;
        }
        return success;
    }

    public Set getSet(String setStr) {
        try {
            // strip the surrounding "[" and "]"
            return gSon.fromJson(setStr.substring(1, setStr.length() - 1), Set.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public SetItemData[] getSearchSetUIAdapterData(String searchSets) {
        // Expects a bare JSON array. Unlike the other getters, parse errors propagate to the
        // caller, and null input returns null.
        return gSon.fromJson(searchSets, SetItemData[].class);
    }

    public ErrorLoginResponse getErrorLoginResponse(String responseStr) {
        try {
            return gSon.fromJson(responseStr,
                    ErrorLoginResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public ErrorResponse getErrorResponse(String responseStr) {
        try {
            return gSon.fromJson(responseStr,
                    ErrorResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public String getMultiErrorResponseMsg(Context context,
                                           String errorStr) {
        String msg;
        try {
            MultiErrorResponse errorResponse =
                    gSon.fromJson(errorStr, MultiErrorResponse.class);
            // A missing error_description array and an empty one both fall through to the default
            // message.
            if (errorResponse.error_description != null
                    && errorResponse.error_description.length > 0) {
                String[] errStrs = errorResponse.error_description;
                msg = "";
                // Each entry is appended with ", " and the trailing separator is cut off after the
                // loop. Example: ["Bad email", "Too short"] becomes "Bad email, Too short".
                for (String err : errStrs) {
                    msg += err + ", ";
                }
                msg = msg.substring(0, msg.length() - 2);
            } else {
                msg = App.getInstance().getString(R.string.app_default_error_msg_str);
            }
        } catch (JsonParseException | NullPointerException e) {
            // This branch is also reached when errorStr parses to null, because reading
            // error_description then throws NullPointerException.
            msg = context.getString(R.string.app_default_error_msg_str);
        }

        return msg;
    }

    public String getErrorMsg(String responseStr) {
        String msg;
        // Check error responses
        try {
            ErrorResponse errorResponse =
                    gSon.fromJson(responseStr, ErrorResponse.class);
            // error_description is used before error. If neither passes StrUtils.isValid, or the
            // body is not an ErrorResponse, the caller gets null and must supply its own text.
            if (StrUtils.isValid(errorResponse.error_description)) {
                msg = errorResponse.error_description;
            } else if (StrUtils.isValid(errorResponse.error)) {
                msg = errorResponse.error;
            } else {
                msg = null;
            }
        } catch (JsonParseException | NullPointerException e) {
            msg = null;
        }
        return msg;
    }

    public MemberType getMemberType(String response) {
        try {
            return gSon.fromJson(response,
                    MemberType.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public String getErrorJoinResponseInStr(String response) {
        Context context = App.getInstance().getApplicationContext();
        String msg = "";
        try {
            // Descriptions are collected in a fixed order, username, then password, then email,
            // each ending in a newline. Example: a username error "taken" and an email error
            // "invalid" give "taken\ninvalid\n".
            ErrorJoinResponse errorResponses = gSon.fromJson(response, ErrorJoinResponse.class);
            // A field list that is null is skipped, and if all three are null the result is the
            // empty string. A missing errors object throws NullPointerException and yields the
            // default message.
            if (errorResponses.errors.username != null) {
                for (ErrorResponse errorResponse : errorResponses.errors.username) {
                    msg += errorResponse.error_description + "\n";
                }
            }
            if (errorResponses.errors.password != null) {
                for (ErrorResponse errorResponse : errorResponses.errors.password) {
                    msg += errorResponse.error_description + "\n";
                }
            }
            if (errorResponses.errors.email != null) {
                for (ErrorResponse errorResponse : errorResponses.errors.email) {
                    msg += errorResponse.error_description + "\n";
                }
            }
        } catch (JsonParseException e) {
            msg = context.getString(R.string.app_default_error_msg_str);
        } catch (NullPointerException e) {
            msg = context.getString(R.string.app_default_error_msg_str);
        }
        return msg;
    }

    public AuthLoginResponse getAuthLoginResponse(String loginResponse) {
        try {
            return gSon.fromJson(loginResponse,
                    AuthLoginResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public SocialLoginResponse getSocialLoginResponse(String loginResponse) {
        try {
            return gSon.fromJson(loginResponse,
                    SocialLoginResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public RetrieveSetsResponse getRetrieveSetsResponse(String response) {
        try {
            return gSon.fromJson(response, RetrieveSetsResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }



    // Serializes the search results list to JSON
    public String serializeSearchResults(ArrayList<SetItemData> searchResults) {
        // Writes a JSON array in the shape that getSearchSetUIAdapterData reads back into
        // SetItemData[].
        return gSon.toJson(searchResults);
    }

    public UpdateRequestResponse getUpdateRequestResponse(String response) {
        try {
            return gSon.fromJson(response, UpdateRequestResponse.class);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Generic variant for targets that need a full Type, such as a parameterized collection from a
     * Gson TypeToken. The cast to T is unchecked, so the caller's declared type must match.
     */
    public <T> T getTypeResponse(String response, Type type) {
        try {
            return gSon.fromJson(response, type);
        } catch (JsonParseException | NullPointerException e) {
            return null;
        }
    }

    public void prepSetData(String jsonStrWithSetArray) {
        Context context = App.getInstance().getApplicationContext();

        try {
            // The whole string must be a JSON array. A JSONException anywhere aborts the loop and
            // skips the final commit.
            JSONArray setData = new JSONArray(jsonStrWithSetArray);

            for (int index = 0; index < setData.length(); index++) {
                // getString returns an object element as its JSON text, so Gson can parse it again
                // as a Set.
                String setStr = setData.getString(index);

                // Saving the temp set data into Shared Pref
                Set setObj = gSon.fromJson(setStr, Set.class);
                // The server's set_id is mapped to the local id, which keys both the temp data in
                // SetPrefs and the database row that is updated.
                String setId = SharedPrefs.getInstance().getSetLocalId(setObj.set_id);
                // Written without committing; the single commit after the loop applies all sets at
                // once.
                SetPrefs.getInstance().saveSetTempDataNoCommit(setId, setStr);
                DatabaseHandler.getInstance()
                               .updateSetDataLastModified(setId, setObj.last_modified);

                // Preloading images
                if (setObj.cards != null) {
                    for (Card card : setObj.cards) {
                        if (card.image_front != null && !card.image_front.isEmpty()) {
                            // fetch downloads into Picasso's cache without a target, so later
                            // loads of the same URL can be served from it. Each of the three card
                            // image fields is fetched only when it is non-null and non-empty.
                            Picasso.with(context).load(card.image_front).fetch();
                        }
                        if (card.image_url != null && !card.image_url.isEmpty()) {
                            Picasso.with(context).load(card.image_url).fetch();
                        }
                        if (card.image_hint != null && !card.image_hint.isEmpty()) {
                           Picasso.with(context).load(card.image_hint).fetch();
                        }
                    }
                }
            }
            SetPrefs.getInstance().commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
