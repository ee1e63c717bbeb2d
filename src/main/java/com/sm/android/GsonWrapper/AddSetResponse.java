/*
 * Parses an add-set reply into public fields, with the nested cards and audio objects read as
 * string and Audio maps. Any parse failure sets status to -1.
 */
package com.sm.android.GsonWrapper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSetResponse {

	public int status;
	public String set_id;
	public String message;
	public String url;
	public int card_count;
	public Map<String , String> cardsMap;
	public Map<String , Audio> audioMap;


	public AddSetResponse(String json){

	    Gson gson = new GsonBuilder().create();

        String cardsJson = null;
        String audioJson = null;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Both keys must exist or a JSONException is thrown. org.json returns an object value
            // as its JSON text, which Gson then parses on its own below.
            cardsJson = jsonObj.getString("cards");
            audioJson = jsonObj.getString("audio");

            // Gson fills only the scalar fields here. The two maps have no matching keys, so they
            // are filled separately.
            AddSetResponse addSetResponse = gson.fromJson(json, AddSetResponse.class);
            status = addSetResponse.status;
            set_id = addSetResponse.set_id;
            message = addSetResponse.message;
            url = addSetResponse.url;
            card_count = addSetResponse.card_count;

            final Type strStrType = new TypeToken<Map<String, String>>(){}.getType();
            cardsMap = gson.fromJson(cardsJson, strStrType);

            final Type strAudioType = new TypeToken<Map<String, Audio>>(){}.getType();
            audioMap = gson.fromJson(audioJson, strAudioType);

        } catch (JsonParseException e) {
            // Fields assigned before the failure keep their values. For example, a bad audio
            // object leaves cardsMap already set, while status becomes -1.
            status = -1;
            e.printStackTrace();
        } catch (JSONException e) {
            status = -1;
            e.printStackTrace();
        }
	}
}
