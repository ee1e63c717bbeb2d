/*
 * Keeps an ordered list of CardData that callers fill, reorder by swapping two positions, and
 * shrink by index.
 */
package com.sm.android.Base;

import com.sm.android.Data.CardData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Page {
    private List<CardData> cardDatas;

    public Page() {
        cardDatas = new ArrayList<>();
    }

    public List<CardData> getCardDatas() {
        return cardDatas;
    }

    /**
     * Replaces the list reference itself, so later adds, swaps and removes act on the caller's
     * list.
     */
    public void setCardDatas(List<CardData> cardDatas) {
        this.cardDatas = cardDatas;
    }

    public void addCardData(CardData cardData) {
        cardDatas.add(cardData);
    }

    public void swapCardDatas(int itemA, int itemB) {
        Collections.swap(cardDatas, itemA, itemB);
    }

    /**
     * Returns the removed item so the caller can reinsert it elsewhere; deleteCardData discards it
     * instead. Both fail for an index outside the list.
     */
    public CardData removeCardData(int itemIndex) {
        CardData item = cardDatas.get(itemIndex);
        cardDatas.remove(itemIndex);
        return item;
    }

    public void deleteCardData(int itemIndex) {
        cardDatas.remove(itemIndex);
    }
}
