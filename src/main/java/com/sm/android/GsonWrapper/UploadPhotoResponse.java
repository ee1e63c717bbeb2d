/*
 * Parses an image-upload reply with Gson and keeps only its images array; malformed JSON leaves it
 * null.
 */
package com.sm.android.GsonWrapper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public class UploadPhotoResponse {

	public Images[] images;

	public UploadPhotoResponse(String json) {

        Gson gson = new GsonBuilder().create();

        try {

			UploadPhotoResponse  uploadPhotoResponse = gson.fromJson(json, UploadPhotoResponse.class);
            // Gson returns null for empty input, so an empty body also gives null images.
            images = uploadPhotoResponse != null ? uploadPhotoResponse.images : null;

        } catch (JsonParseException e) {
            images = null ;
        }

	}

}
