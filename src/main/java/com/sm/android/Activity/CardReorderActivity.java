/*
 * Lets the user drag the cards of one set into a new order across pages of eight slots, then saves
 * that order to the database. onCreate reads the set id from SharedPrefs and loads that set's
 * cards into a CardOrderUiAdapter, which it hands to a PagedDragDropGrid. The action bar switch
 * flips the adapter between fronts and backs, and the page listener renumbers the eight slot
 * labels. Cancel leaves without writing anything. Done runs saveOrderToDb, which reads the
 * adapter's pages back, writes each card's position, resets the stored list position and marks
 * ordering as on for the set before navigating up.
 */
package com.sm.android.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;

import ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.sm.android.Adapter.CardOrderUiAdapter;
import com.sm.android.Base.Page;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbXml;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.GaTracker;
import com.sm.android.View.ActionBarSwitchView;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.util.List;

public class CardReorderActivity extends Activity {
    /**
     * Used both by the side switch, which asks it to redraw, and by the grid setup in onCreate.
     */
    private PagedDragDropGrid gridView;
    /**
     * Holds the pages the user rearranges; saveOrderToDb reads the final order back from it, so it
     * must be the same adapter that is set on gridView.
     */
    private CardOrderUiAdapter cardOrderUiAdapter;

    /**
     * Set being reordered, kept so saveOrderToDb can turn card ordering on for this same set.
     */
    private String setId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_reorder);

        // Hides the standard title, logo and home-up and shows a custom view instead, which
        // carries the side switch and the Cancel and Done buttons.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);

        View actionBarView = getLayoutInflater().inflate(R.layout.action_bar_card_reorder, null);
        actionBar.setCustomView(actionBarView);

        final ActionBarSwitchView cardSideSwitchView =
                (ActionBarSwitchView) actionBarView.findViewById(R.id.card_side_switch_view);
        cardSideSwitchView.setView(
                getString(R.string.common_fronts_str), getString(R.string.common_backs_str),
                new ActionBarSwitchView.OnClickListener() {
                    @Override
                    public void onClick(boolean isLeftChosen, int typeToggle) {
                        //change card side display mode
                        cardOrderUiAdapter.switchSide(isLeftChosen);
                        // The adapter only changes which side it renders; notifyDataSetChanged
                        // makes the grid redraw its cells with the chosen side.
                        gridView.notifyDataSetChanged();
                    }
                }, true, 0);

        OpenSansTextView cancelBtn =
                (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_reorder_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
                // Leaves without touching the database, so any drags made on this screen are
                // dropped.
                NavUtils.navigateUpFromSameTask(CardReorderActivity.this);
            }
        });

        OpenSansTextView doneBtn =
                (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_reorder_done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_done, 1);
                saveOrderToDb();
            }
        });

        // Eight fixed labels, one for each slot on a page; they are final so the page listener
        // below can rewrite them.
        final OpenSansTextView numCard1Tv = (OpenSansTextView) findViewById(R.id.card_num_1);
        final OpenSansTextView numCard2Tv = (OpenSansTextView) findViewById(R.id.card_num_2);
        final OpenSansTextView numCard3Tv = (OpenSansTextView) findViewById(R.id.card_num_3);
        final OpenSansTextView numCard4Tv = (OpenSansTextView) findViewById(R.id.card_num_4);
        final OpenSansTextView numCard5Tv = (OpenSansTextView) findViewById(R.id.card_num_5);
        final OpenSansTextView numCard6Tv = (OpenSansTextView) findViewById(R.id.card_num_6);
        final OpenSansTextView numCard7Tv = (OpenSansTextView) findViewById(R.id.card_num_7);
        final OpenSansTextView numCard8Tv = (OpenSansTextView) findViewById(R.id.card_num_8);

        // The set to reorder is passed in through SharedPrefs rather than through the Intent.
        setId = SharedPrefs.getInstance().getString("cram.reorder.set.id", "");
        List<CardData> cardDatas =
                DatabaseHandler.getInstance(this).getAllCardDataBySetId(setId);

        gridView = (PagedDragDropGrid) findViewById(R.id.card_reorder_grid_view);
        cardOrderUiAdapter = new CardOrderUiAdapter(this, cardDatas);
        gridView.setAdapter(cardOrderUiAdapter);
        gridView.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(PagedDragDropGrid sender, int newPageNumber) {
                // Labels show one-based card numbers, so page n (zero-based) reads n*8+1 through
                // n*8+8; for example, page 2 shows 17 to 24.
                numCard1Tv.setText(String.valueOf(newPageNumber * 8 + 1));
                numCard2Tv.setText(String.valueOf(newPageNumber * 8 + 2));
                numCard3Tv.setText(String.valueOf(newPageNumber * 8 + 3));
                numCard4Tv.setText(String.valueOf(newPageNumber * 8 + 4));
                numCard5Tv.setText(String.valueOf(newPageNumber * 8 + 5));
                numCard6Tv.setText(String.valueOf(newPageNumber * 8 + 6));
                numCard7Tv.setText(String.valueOf(newPageNumber * 8 + 7));
                numCard8Tv.setText(String.valueOf(newPageNumber * 8 + 8));
            }
        });

        GaTracker.sendScreenView(R.string.screen_reorder_cards);
    }

    /**
     * Writes the grid's current arrangement back as the card order, then leaves the screen.
     */
    private void saveOrderToDb() {
        List<Page> pages = cardOrderUiAdapter.getPages();
        int numPages = pages.size();
        for (int i = 0; i < numPages; ++i) {
            Page page = pages.get(i);
            List<CardData> cardDataList = page.getCardDatas();
            for (int j = 0; j < cardDataList.size(); ++j) {
                CardData card = cardDataList.get(j);
                // Zero-based overall position built from page and slot, matching the eight slots
                // per page: the fourth card (j = 3) on the second page (i = 1) gets 1*8+3 = 11.
                int position = i * 8 + j;
                DatabaseHandler.getInstance().updateCardOrder(card.getCardKeyId(), position);
            }
        }
        // set the current position to the first card
        SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", 0);
        // update isCardOrderOn
        DbXml.getInstance().putIsCardOrderOn(setId, true);
        NavUtils.navigateUpFromSameTask(this);
    }
}
