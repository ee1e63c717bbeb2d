/*
 * Parses JSON with Gson into an images array, leaving images null when the input is empty, parses
 * to null, or is not valid JSON.
 */
package io.studymode.cram.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public class UploadPhotoResponse {

    public Images images[];

    public UploadPhotoResponse(String json) {

        Gson gson = new GsonBuilder().create();
        try {
            UploadPhotoResponse response = gson.fromJson(json, UploadPhotoResponse.class);
            // Gson returns null for empty input, so the check avoids dereferencing a missing
            // result.
            this.images = response != null ? response.images : null;

        } catch (JsonParseException e) {
            images = null;
        }

    }
}
