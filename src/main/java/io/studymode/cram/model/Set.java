/*
 * Holds one set's metadata, language fields and Card array; cards stays null unless something
 * fills it.
 */
package io.studymode.cram.model;

public class Set {

    public float score;
    public String set_id, last_modified, subject, url, created,
            lang_back, lang_hint, description, lang_front, access,
            title;
    public int views, card_count, has_image;
    public Card cards[];

}
