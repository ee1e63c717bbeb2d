/*
 * Keeps an ordered list of CardData and lets callers add, delete, take out or swap cards by index.
 */
package io.studymode.cram.base;

import io.studymode.cram.data.CardData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Page {

    private List<CardData> cardDatas = new ArrayList<>();

    public void addCardData(CardData cardData) {
        cardDatas.add(cardData);
    }

    public void deleteCardData(int pos) {
        cardDatas.remove(pos);
    }

    /**
     * Returns the live list, and setCardDatas adopts the caller's list, so edits on either side
     * change the page.
     */
    public List<CardData> getCardDatas() {
        return cardDatas;
    }

    public CardData removeCardData(int pos) {
        CardData cardData = cardDatas.get(pos);
        cardDatas.remove(pos);
        return cardData;
    }

    public void setCardDatas(List<CardData> cardDatas) {
        this.cardDatas = cardDatas;
    }

    public void swapCardDatas(int i, int j) {
        Collections.swap(cardDatas, i, j);
    }
}
