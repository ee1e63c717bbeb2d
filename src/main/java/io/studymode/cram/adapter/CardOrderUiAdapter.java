/*
 * Splits a flat list of cards into pages of eight (two columns by four rows) and feeds them to a
 * paged drag-and-drop grid. The grid calls back while the user drags, to swap cards inside a page
 * or to push a card onto a neighbouring page. The pages list is the only model: the constructor
 * builds it once, the drag callbacks reorder it, and getPages hands out that same list. During a
 * drag, swapItems records where the dragged card now sits and the page-move methods use it until
 * onFinishDragDrop clears it.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.View;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import io.studymode.cram.base.Page;
import io.studymode.cram.data.CardData;
import io.studymode.cram.view.CardOrderView;

import java.util.ArrayList;
import java.util.List;

public class CardOrderUiAdapter implements PagedDragDropGridAdapter {

    public static final int COLUMN_COUNT = 2;

    public static final int ROW_COUNT = 4;

    /**
     * Cards per page: 2 × 4 = 8. It is also the last slot index plus one of any full page, which
     * moveItemToPreviousPage relies on.
     */
    public static final int NUM_CARD = COLUMN_COUNT * ROW_COUNT;

    private Context context;
    private List<CardData> cardDatas;
    private List<Page> pages = new ArrayList<Page>();
    /**
     * Only views built after switchSide use the new side; views already built keep theirs.
     */
    private boolean isFront = true;
    /**
     * Slot of the dragged card after the last swap in this drag, or -1 if none has happened yet.
     */
    private int lastIndexInPage = -1;

    public CardOrderUiAdapter(Context context, List<CardData> cardData) {
        this.context = context;
        this.cardDatas = cardData;
        setPages();
    }

    /**
     * Full pages come first, then one short page for the rest. For 19 cards, 19 / 8 = 2 full pages
     * hold cards 0–15, and 19 % 8 = 3 cards fill a third page. An empty list yields no pages.
     */
    private void setPages() {
        int numOfFullPage = cardDatas.size() / NUM_CARD;
        for (int i = 0; i < numOfFullPage; i++) {
            Page page = new Page();
            for (int j = 0; j < NUM_CARD; j++) {
                page.addCardData(cardDatas.get(i * NUM_CARD + j));
            }
            pages.add(page);
        }

        if (cardDatas.size() % NUM_CARD != 0) {
            Page page = new Page();
            for (int i = numOfFullPage * NUM_CARD; i < cardDatas.size();
                    i++) {
                page.addCardData(cardDatas.get(i));
            }
            pages.add(page);
        }
    }

    @Override
    public void deleteItem(int pageIndex, int itemIndex) {

    }

    @Override
    public void moveItemToNextPage(int pageIndex, int itemIndex) {
        // After a swap, the grid's itemIndex may no longer point at the dragged card, so the
        // recorded slot wins.
        if (lastIndexInPage != -1) {
            //  set by swapItems
            itemIndex = lastIndexInPage;
        }

        if (pageIndex + 1 < pageCount()) {
            Page fromPage = pages.get(pageIndex);
            Page toPage = pages.get(pageIndex + 1);
            // The dragged card goes forward and the next page's slot-0 card comes back, so both
            // pages keep their sizes.
            toPage.addCardData(fromPage.removeCardData(itemIndex));
            fromPage.addCardData(toPage.removeCardData(0));
        }
    }

    @Override
    public void moveItemToPreviousPage(int pageIndex, int itemIndex) {
        if (lastIndexInPage != -1) {
            //  set by swapItems
            itemIndex = lastIndexInPage;
        }

        if (pageIndex - 1 >= 0) {
            Page fromPage = pages.get(pageIndex);
            Page toPage = pages.get(pageIndex - 1);
            toPage.addCardData(fromPage.removeCardData(itemIndex));
            // Only the last page can be short and moves keep each page's size, so the previous
            // page is full and slot NUM_CARD - 1 exists. After the trade, the source page swaps
            // its first and last slots.
            fromPage.addCardData(toPage.removeCardData(NUM_CARD - 1));
            fromPage.swapCardDatas(0, fromPage.getCardDatas().size() - 1);
        }
    }

    @Override
    public void onFinishDragDrop() {
        lastIndexInPage = -1;
    }

    @Override
    public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
        pages.get(pageIndex).swapCardDatas(itemIndexA, itemIndexB);
        // A page move that follows in this drag removes the card from this slot.
        lastIndexInPage = itemIndexA;
    }

    @Override
    public View view(int pageIndex, int itemIndex) {
        // A new CardOrderView is built on every call; nothing is recycled.
        CardData cardData = pages.get(pageIndex).getCardDatas().get(itemIndex);
        String content = "";
        String imageUrl = "";
        if (isFront) {
            content = cardData.getFrontStr();
            imageUrl = cardData.getImageFrontUrl();
        } else {
            content = cardData.getBackStr();
            imageUrl = cardData.getImageBackUrl();
        }
        CardOrderView cardView = new CardOrderView(context);
        cardView.setView(content, imageUrl, isFront);
        return cardView;
    }

    @Override
    public Object getItemAt(int pageIndex, int itemIndex) {
        return pages.get(pageIndex).getCardDatas().get(itemIndex);
    }

    public List<Page> getPages() {
        return pages;
    }

    @Override
    public int columnCount() {
        return this.COLUMN_COUNT;
    }

    @Override
    public int rowCount() {
        return this.ROW_COUNT;
    }

    @Override
    public int deleteDropZoneLocation() {
        return 0;
    }

    @Override
    public int pageCount() {
        return pages.size();
    }

    @Override
    public int itemCountInPage(int page) {
        // A page index at or past the end reports 0 items instead of throwing.
        if (pages.size() > page) {
            return pages.get(page).getCardDatas().size();
        } else {
            return 0;
        }
    }

    @Override
    public boolean showRemoveDropZone() {
        return false;
    }

    @Override
    public int getPageWidth(int page) {
        return 0;
    }

    @Override
    public boolean disableZoomAnimationsOnChangePage() {
        return true;
    }

    @Override
    public void printLayout() {
    }

    public void switchSide(boolean isFront) {
        this.isFront = isFront;
    }
}
