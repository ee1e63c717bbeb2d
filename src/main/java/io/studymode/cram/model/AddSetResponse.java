/*
 * Builds a reply object from raw JSON in two passes: Gson fills the scalar fields through a
 * temporary instance, and the "cards" and "audio" values, read as strings with org.json, are each
 * parsed again into maps. Any parse failure sets status to -1 instead of throwing.
 */
package io.studymode.cram.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddSetResponse {

    public int status;
    public String set_id;
    public String message;
    public String url;
    public int card_count;
    public Map<String, String> cardsMap;
    public Map<String, Audio> audioMap;

    public AddSetResponse(String json) {

        Gson gson = new GsonBuilder().create();
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Both keys are read before anything is copied, so if either is missing the exception
            // leaves every field at its default and status at -1.
            String cards = jsonObj.getString("cards");
            String audio = jsonObj.getString("audio");

            AddSetResponse response = gson.fromJson(json, AddSetResponse.class);
            this.status = response.status;
            this.set_id = response.set_id;
            this.message = response.message;
            this.url = response.url;
            this.card_count = response.card_count;
            this.cardsMap = gson.fromJson(cards, new TypeToken<Map<String, String>>(){}.getType());
            this.audioMap = gson.fromJson(audio, new TypeToken<Map<String, Audio>>(){}.getType());

        } catch (JsonParseException e) {
            status = -1;
            e.printStackTrace();
        } catch (JSONException e) {
            status = -1;
            e.printStackTrace();
        }
    }

}
