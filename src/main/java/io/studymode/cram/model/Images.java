/*
 * Pairs an id with a url; UploadPhotoResponse holds an array of these.
 */
package io.studymode.cram.model;

public class Images {

    public String id;
    public String url;

}
