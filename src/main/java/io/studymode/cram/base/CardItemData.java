package io.studymode.cram.base;

/**
 * One row of the set editor's card list. The back image is named imageUrl, as in the card JSON.
 */
public class CardItemData {

    private String cardId;
    private String front;
    private String back;
    private String hint;
    private String imageFront;
    private String imageUrl;
    private String imageHint;
    private String lastModified;
    private boolean isRemoved;

    public CardItemData(String cardId, String front, String back, String hint, String imageFront,
                        String imageUrl, String imageHint, String lastModified) {
        this.cardId = cardId;
        this.front = front;
        this.back = back;
        this.hint = hint;
        this.imageFront = imageFront;
        this.imageUrl = imageUrl;
        this.imageHint = imageHint;
        this.lastModified = lastModified;
    }

    public String getCardId() {
        return cardId;
    }

    public String getFront() {
        return front;
    }

    public String getBack() {
        return back;
    }

    public String getHint() {
        return hint;
    }

    public String getImageFront() {
        return imageFront;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageHint() {
        return imageHint;
    }

    /**
     * True while the row shows the undo view of a card swiped away.
     */
    public boolean isRemoved() {
        return isRemoved;
    }

    public void setIsRemoved(boolean isRemoved) {
        this.isRemoved = isRemoved;
    }
}
