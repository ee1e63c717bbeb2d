/*
 * Lets the user drag one set's cards into a new order on a grid with eight cards per page, then
 * writes that order to the database. onCreate reads the set id from SharedPrefs, loads that set's
 * cards into a CardOrderUiAdapter and binds the adapter to the PagedDragDropGrid. The toolbar
 * switch changes which card side the adapter shows. Done calls saveOrderToDb, which reads the
 * adapter's pages, stores each card's position, flags the set as using custom order and navigates
 * up. Cancel navigates up without writing, so the stored order stays as it was.
 */
package io.studymode.cram.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.studymode.cram.R;

import io.studymode.cram.adapter.CardOrderUiAdapter;
import io.studymode.cram.base.Page;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.view.ActionBarSwitchView;
import io.studymode.cram.view.OpenSansTextView;

import java.util.List;

public class CardReorderActivity extends AppCompatActivity {
    /**
     * The side-switch listener uses this to force a redraw after the adapter changes side, and the
     * page listener is attached to it.
     */
    private PagedDragDropGrid gridView;
    /**
     * Holds the cards in their current drag order; saveOrderToDb reads its page lists at the
     * moment Done is pressed.
     */
    private CardOrderUiAdapter cardOrderUiAdapter;
    /**
     * Kept from onCreate so saveOrderToDb flags the same set whose cards were loaded.
     */
    private String setId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_reorder);
        Toolbar toolbar = findViewById(R.id.card_order_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ActionBarSwitchView actionBarSwitchView = toolbar.findViewById(R.id.card_side_switch_view);
        actionBarSwitchView.setView(getString(R.string.common_fronts_str), getString(R.string.common_backs_str), new ActionBarSwitchView.OnClickListener() {
            @Override
            public void onClick(boolean isFront, int typeToggle) {
                // This only changes which side the adapter renders; the grid does not redraw until
                // notifyDataSetChanged below.
                cardOrderUiAdapter.switchSide(isFront);
                gridView.notifyDataSetChanged();
            }
        }, true, 0);

        OpenSansTextView cancelBtn = toolbar.findViewById(R.id.action_bar_reorder_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
                NavUtils.navigateUpFromSameTask(CardReorderActivity.this);
            }
        });

        OpenSansTextView doneBtn = toolbar.findViewById(R.id.action_bar_reorder_done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_done, 1);
                saveOrderToDb();
            }
        });

        final OpenSansTextView numCard1Tv = findViewById(R.id.card_num_1);
        final OpenSansTextView numCard2Tv = findViewById(R.id.card_num_2);
        final OpenSansTextView numCard3Tv = findViewById(R.id.card_num_3);
        final OpenSansTextView numCard4Tv = findViewById(R.id.card_num_4);
        final OpenSansTextView numCard5Tv = findViewById(R.id.card_num_5);
        final OpenSansTextView numCard6Tv = findViewById(R.id.card_num_6);
        final OpenSansTextView numCard7Tv = findViewById(R.id.card_num_7);
        final OpenSansTextView numCard8Tv = findViewById(R.id.card_num_8);

        // The set to reorder comes from shared preferences rather than the intent, so the caller
        // must store it under this key before starting the activity.
        setId = SharedPrefs.getInstance().getString("cram.reorder.set.id", "");
        List<CardData> cardDatas = DatabaseHandler.getInstance(this).getAllCardDataBySetId(setId);

        gridView = findViewById(R.id.card_reorder_grid_view);

        cardOrderUiAdapter = new CardOrderUiAdapter(this, cardDatas);
        gridView.setAdapter(cardOrderUiAdapter);

        gridView.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(PagedDragDropGrid pagedDragDropGrid, int pageNumber) {
                // The labels show one-based positions for the eight slots of the visible page, so
                // for pageNumber 2 they read 17 through 24.
                numCard1Tv.setText(String.valueOf(1 + 8 * pageNumber));
                numCard2Tv.setText(String.valueOf(2 + 8 * pageNumber));
                numCard3Tv.setText(String.valueOf(3 + 8 * pageNumber));
                numCard4Tv.setText(String.valueOf(4 + 8 * pageNumber));
                numCard5Tv.setText(String.valueOf(5 + 8 * pageNumber));
                numCard6Tv.setText(String.valueOf(6 + 8 * pageNumber));
                numCard7Tv.setText(String.valueOf(7 + 8 * pageNumber));
                numCard8Tv.setText(String.valueOf(8 + 8 * pageNumber));
            }
        });

        GaTracker.sendScreenView(R.string.screen_reorder_cards);
    }

    private void saveOrderToDb() {
        // Save the changes to db
        List<Page> pages = cardOrderUiAdapter.getPages();
        for (int i = 0; i < pages.size(); i++) {
            List<CardData> pageCardDatas = pages.get(i).getCardDatas();
            for (int j = 0; j < pageCardDatas.size(); j++) {
                // 8 cards per page
                String cardKeyId = pageCardDatas.get(j).getCardKeyId();
                // This gives a zero-based position across all pages: card j=3 on page i=1 gets
                // 8*1+3 = 11. The numbering assumes every page before the last holds exactly eight
                // cards.
                int cardOrder = 8 * i + j;
                DatabaseHandler.getInstance().updateCardOrder(cardKeyId, cardOrder);
            }
        }
        // Reset the card position
        SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", 0);
        // Records that card order is on for this set, alongside the order values just written.
        DbXml.getInstance().putIsCardOrderOn(setId, true);

        // Navigation happens only after an update has been issued for every card above.
        NavUtils.navigateUpFromSameTask(this);
    }
}
