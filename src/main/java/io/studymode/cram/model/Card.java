/*
 * Holds one card's text, image, audio and hint fields plus int codes for sides and images. Each
 * audio field starts as a fixed placeholder string rather than null, and has_html starts false.
 */
package io.studymode.cram.model;

public class Card {

    public static final int DEFAULT_SIDE = -1;
    public static final int FRONT_SIDE = 0;
    public static final int BACK_SIDE = 1;
    public static final int HINT_SIDE = 2;
    public static final int FRONT_IMAGE = 3;
    public static final int BACK_IMAGE = 4;
    public static final int HINT_IMAGE = 5;

    public String front, back, image_front, image_hint, image_url,
            audio_front = "null.audio.url",
            audio_back = "null.audio.url",
            last_modified, card_id, hint, audio_hint = "null.audio.url";
    public boolean has_html = false;

}
