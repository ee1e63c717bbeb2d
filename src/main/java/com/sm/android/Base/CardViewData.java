/*
 * Holds the content of one card face: its text, image URL, hint text and hint image URL, plus
 * optional audio URLs and presence flags. Both constructors set each flag from whether its
 * matching string is non-null and non-empty. After construction the flags and strings change
 * independently, so a setter on one does not update the other.
 */
package com.sm.android.Base;

public class CardViewData {
    private String text;
    private String imageUrl;
    private String hint;
    private String hintUrl;
    private boolean hasImage;
    private boolean hasText;
    private boolean hasHint;
    private boolean hasHintImage;
    private String audioUrl;
    private String audioHintUrl;

    /**
     * Leaves both audio URLs null. For example, a null text with imageUrl "a.png" gives hasText
     * false and hasImage true.
     */
    public CardViewData(String text, String imageUrl, String hint, String hintUrl) {
        this.text = text;
        this.imageUrl = imageUrl;
        this.hint = hint;
        this.hintUrl = hintUrl;
        hasImage = imageUrl != null && !imageUrl.isEmpty();
        hasText = text != null && !text.isEmpty();
        hasHint = hint != null && !hint.isEmpty();
        hasHintImage = hintUrl != null && !hintUrl.isEmpty();
    }

    /**
     * Uses the same flag rules as the four-argument constructor; the two audio URLs are stored as
     * given and get no presence flags.
     */
    public CardViewData(String text, String imageUrl, String hint, String hintUrl,
                        String audioUrl, String audioHintUrl) {
        this.text = text;
        this.imageUrl = imageUrl;
        this.hint = hint;
        this.hintUrl = hintUrl;
        hasImage = imageUrl != null && !imageUrl.isEmpty();
        hasText = text != null && !text.isEmpty();
        hasHint = hint != null && !hint.isEmpty();
        hasHintImage = hintUrl != null && !hintUrl.isEmpty();

        this.audioUrl = audioUrl;
        this.audioHintUrl = audioHintUrl;
    }

    public boolean isHasText() {
        return hasText;
    }

    /**
     * Overrides the derived flag directly while leaving text unchanged, so after this call the
     * flag may no longer match the text.
     */
    public void setHasText(boolean hasText) {
        this.hasText = hasText;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public String getHintUrl() {
        return hintUrl;
    }

    /**
     * Does not recompute hasHintImage; a caller that changes the URL must also call
     * setHasHintImage to keep the two consistent.
     */
    public void setHintUrl(String hintUrl) {
        this.hintUrl = hintUrl;
    }

    public boolean isHasHint() {
        return hasHint;
    }

    public void setHasHint(boolean hasHint) {
        this.hasHint = hasHint;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Does not recompute hasImage; a caller that replaces the URL must also call setHasImage.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public boolean isHasHintImage() {
        return hasHintImage;
    }

    public void setHasHintImage(boolean hasHintImage) {
        this.hasHintImage = hasHintImage;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getAudioHintUrl() {
        return audioHintUrl;
    }
}
