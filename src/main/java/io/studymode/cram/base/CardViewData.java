/*
 * Holds what one side of a flashcard shows: text, an image URL, a hint and a hint image URL, plus
 * optional audio URLs. Both constructors derive four presence flags from those strings, and
 * getters expose the flags beside the raw values.
 */
package io.studymode.cram.base;

public class CardViewData {

    private String imageUrl;
    private String text;
    private String hint;
    private String hintUrl;
    private boolean hasImage;
    private boolean hasText;
    private boolean hasHint;
    private boolean hasHintImage;
    private String audioUrl;
    private String audioHintUrl;

    public CardViewData(String text, String imageUrl, String hint, String hintUrl) {
        this.imageUrl = imageUrl;
        this.text = text;
        this.hint = hint;
        this.hintUrl = hintUrl;
        // A flag is true only for a non-null, non-empty string: a hint of "" or null gives hasHint
        // false, while "a" gives true.
        hasImage = imageUrl != null && !imageUrl.isEmpty();
        hasText = text != null && !text.isEmpty();
        hasHint = hint != null && !hint.isEmpty();
        hasHintImage = hintUrl != null && !hintUrl.isEmpty();
    }

    /**
     * Same as the four-argument form plus the two audio URLs, which the shorter constructor leaves
     * null; the audio URLs get no presence flags.
     */
    public CardViewData(String text, String imageUrl, String hint, String hintUrl, String audioUrl, String audioHintUrl) {
        this.imageUrl = imageUrl;
        this.text = text;
        this.hint = hint;
        this.hintUrl = hintUrl;
        hasImage = imageUrl != null && !imageUrl.isEmpty();
        hasText = text != null && !text.isEmpty();
        hasHint = hint != null && !hint.isEmpty();
        hasHintImage = hintUrl != null && !hintUrl.isEmpty();
        this.audioUrl = audioUrl;
        this.audioHintUrl = audioHintUrl;
    }

    public String getAudioHintUrl() {
        return audioHintUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getHint() {
        return hint;
    }

    public String getHintUrl() {
        return hintUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getText() {
        return text;
    }

    public boolean isHasHint() {
        return hasHint;
    }

    public boolean isHasHintImage() {
        return hasHintImage;
    }

    public boolean isHasImage() {
        return hasImage;
    }

    public boolean isHasText() {
        return hasText;
    }

    /**
     * The flag setters work apart from the values: changing a flag does not touch its string, and
     * setText, setHint, setHintUrl and setImageUrl recompute no flag, so a value and its flag must
     * be set together to stay consistent.
     */
    public void setHasHint(boolean hasHint) {
        this.hasHint = hasHint;
    }

    public void setHasHintImage(boolean hasHintImage) {
        this.hasHintImage = hasHintImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    public void setHasText(boolean hasText) {
        this.hasText = hasText;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setHintUrl(String hintUrl) {
        this.hintUrl = hintUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setText(String text) {
        this.text = text;
    }
}
