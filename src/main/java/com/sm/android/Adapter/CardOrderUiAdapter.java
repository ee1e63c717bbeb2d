package com.sm.android.Adapter;

import android.content.Context;
import android.view.View;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.sm.android.Base.Page;
import com.sm.android.Data.CardData;
import com.sm.android.View.CardOrderView;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages cards in a grid of ROW_COUNT x COLUMN_COUNT cells, so NUM_CARD (8) must equal 4 x 2 to
 * fill one page exactly.
 */
public class CardOrderUiAdapter implements PagedDragDropGridAdapter {

    public static final int NUM_CARD = 8;
    public static final int ROW_COUNT = 4;
    public static final int COLUMN_COUNT = 2;

    private Context context;
    private List<CardData> cardDatas;
    private List<Page> pages = new ArrayList<Page>();

    private boolean isFront = true;
    private int lastIndexInPage = -1;

    public CardOrderUiAdapter(Context context, List<CardData> cardDatas) {
        this.context = context;
        this.cardDatas = cardDatas;
        setPages();
    }

    /**
     * Only affects views built after the call; views already returned keep the side they were
     * built with.
     */
    public void switchSide(boolean isFrontSide){
        isFront = isFrontSide;
    }

    /**
     * Splits cardDatas into pages in list order, e.g. 19 cards give pages of 8, 8 and 3; an empty
     * list gives no pages. Every page except the last therefore holds exactly NUM_CARD cards.
     */
    private void setPages(){
        int numPage = cardDatas.size() / NUM_CARD;
        // Fill the full pages of NUM_CARD cards first, the rest goes to a last partial page.
        for (int j = 0; j < numPage; j++) {
            Page page = new Page();
            for (int i = 0; i < NUM_CARD; i++) {
               CardData cardData = cardDatas.get(j * NUM_CARD + i);
                page.addCardData(cardData);
            }
            pages.add(page);
        }
        if (cardDatas.size() % NUM_CARD != 0) {
            Page page = new Page();
            for (int i = numPage * NUM_CARD; i < cardDatas.size(); i++) {
                page.addCardData(cardDatas.get(i));
            }
            pages.add(page);
        }
    }

    public List<Page> getPages() {
        return pages;
    }

    @Override
    public Object getItemAt(int pageIndex, int index) {
        return pages.get(pageIndex).getCardDatas().get(index);

    }

    @Override
    public int pageCount() {
        return pages.size();
    }

    @Override
    public int itemCountInPage(int page) {
        // A page index past the end yields 0 rather than throwing.
        return pages.size() > page ? pages.get(page).getCardDatas().size() : 0;
    }

    @Override
    public View view(int pageIndex, int index) {
        CardData cardData = (CardData) pages.get(pageIndex).getCardDatas().get(index);
        String cardTextStr;
        String cardImageStr;
        if (isFront) {
            cardTextStr = cardData.getFrontStr();
            cardImageStr = cardData.getImageFrontUrl();

        } else {
            cardTextStr = cardData.getBackStr();
            cardImageStr = cardData.getImageBackUrl();
        }

        CardOrderView cardOrderView = new CardOrderView(context);
        cardOrderView.setView(cardTextStr, cardImageStr, isFront);
        return cardOrderView;
    }



    @Override
    public int rowCount() {
        return ROW_COUNT;
    }

    @Override
    public int columnCount() {
        return COLUMN_COUNT;
    }


    @Override
    public void swapItems(int pageIndex, int itemIndexA, int itemIndexB) {
        Page page = pages.get(pageIndex);
        page.swapCardDatas(itemIndexA, itemIndexB);
        // Until the drag ends, moves between pages use the index of the most recent swap in
        // place of the itemIndex they are given.
        lastIndexInPage = itemIndexA;

    }

    /**
     * Page sizes stay the same. The left page is never the last page, so it holds NUM_CARD cards.
     * The dragged card is appended there as a ninth card.
     */
    @Override
    public void moveItemToPreviousPage(int currentPageIndex, int itemIndex) {

        if (lastIndexInPage != -1) {
            itemIndex = lastIndexInPage;
        }
        int leftPageIndex = currentPageIndex - 1;
        if (leftPageIndex >= 0) {
            Page currentPage = pages.get(currentPageIndex);
            Page leftPage = pages.get(leftPageIndex);

            // remove the current card data, and add it to the left page.
            CardData currentCardData = currentPage.removeCardData(itemIndex);
            leftPage.addCardData(currentCardData);

            // remove the last card data in the left page and add it to
            // the current page.
            CardData leftCardData = leftPage.removeCardData(CardOrderUiAdapter.NUM_CARD - 1);
            currentPage.addCardData(leftCardData);

            // move the card taken from the left page to the front of the current page.
            int lastIndex = currentPage.getCardDatas().size() - 1;
            currentPage.swapCardDatas(0, lastIndex);
        }
    }


    /**
     * Swaps one card with the right page's first card, so both pages keep their sizes; the dragged
     * card lands at the end of the right page.
     */
    @Override
    public void moveItemToNextPage(int currentPageIndex, int itemIndex) {

        if (lastIndexInPage != -1) {
            itemIndex = lastIndexInPage;
        }
        int rightPageIndex = currentPageIndex + 1;
        if (rightPageIndex < pageCount()) {
            Page currentPage = pages.get(currentPageIndex);
            Page rightPage = pages.get(rightPageIndex);

            // remove the current card data, and add it to the right page.
            CardData currentCardData = currentPage.removeCardData(itemIndex);
            rightPage.addCardData(currentCardData);

            // remove the first card data (index = 0) in the right page and add it to
            // the current page.
            CardData rightCardData = rightPage.removeCardData(0);
            currentPage.addCardData(rightCardData);
        }
    }


    @Override
    public void deleteItem(int pageIndex, int itemIndex) {
    }

    @Override
    public void onFinishDragDrop() {
        lastIndexInPage = -1;
    }

    @Override
    public void printLayout() {

    }

    @Override
    public int deleteDropZoneLocation() {
        return 0;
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
}
