/*
 * Lets the user edit the cards of one set page by page in a ViewPager whose last page adds a new
 * card, then either keeps or undoes the session's changes on leaving. onCreate reads the set id
 * and the starting card from shared preferences, loads the card key ids and builds the pager
 * adapter. Each page change saves the page being left through saveCardData and records a per-card
 * status in cardKeyIdsStatus. Edits and added cards are written to the database as they happen,
 * while deletions of existing cards are only recorded as status 3. Done validates every card
 * before finalizing deletions and dropping the original copy of the set; Cancel or Back restores
 * or deletes rows according to each card's status.
 */
package com.sm.android.Activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.sm.android.Component.AddCardFragment;
import com.sm.android.Component.AlertDialogFragment;
import com.sm.android.Component.CardEditFragment;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.AppWindow;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.TimeUtils;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Receives add-page callbacks through onAddCard and dialog button callbacks through
 * onDialogPositiveClick and onDialogNegativeClick.
 */
public class MultiCardsEditActivity extends FragmentActivity implements AddCardFragment.OnListener, AlertDialogFragment.OnListener {

    private ViewPager viewPager;
    private CardEditPagerAdapter cardEditPagerAdapter;
    private String setId;
    /**
     * Card key ids in page order: index i is page i, and the add page sits at index size(), so
     * this list and the adapter's fragment list must stay in step.
     */
    private List<String> cardKeyIds;
    // Card status: 0 = unchanged, 1 = newly added and unsaved, 2 = content changed, 3 = deleted
    private LinkedHashMap<String, Integer> cardKeyIdsStatus;
    /**
     * Stays 0 if the stored card id matches no card; each new CardEditPagerAdapter also reads it
     * to decide which page gets the requested card side.
     */
    private int firstPos;        // first position, different at each entry
    /**
     * Moved to the newly selected page only after that page is drawn, so on the next page change
     * saveCardData saves the page being left.
     */
    private int prevPos;        // previous position, used to retrieve ui for saving
    private InputMethodManager imm;
    private ImageView deleteBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_cards_edit);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        cardKeyIdsStatus = new LinkedHashMap<String, Integer>();

        //-- set up action bar view - start
        View actionBarView = AppWindow.getActionBarView(this, R.layout.action_bar_card_edit);

        OpenSansTextView cancelBtn = (OpenSansTextView) actionBarView.findViewById(R.id
                .action_bar_card_edit_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
                
                handleCancelRequest();
            }
        });

        OpenSansTextView doneBtn = (OpenSansTextView) actionBarView.findViewById(R.id
                .action_bar_card_edit_done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_done, 1);
                
                handleDoneAction();
            }
        });
        //-- set up action bar view - end

        SharedPrefs sharedPrefs = SharedPrefs.getInstance();
        this.setId = sharedPrefs.getString("cram.reorder.set.id", "");
        // Holds the id of the card to open first, or the marker "offline.add.card." when the
        // screen should open on a new blank card.
        String cardKeyId = sharedPrefs.getString("cram.current.set.state.edit.card.id", "");
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
        // Cards with an undo status are left out, so they get neither a page nor a status entry.
        this.cardKeyIds = databaseHandler.getAllCardKeyIdWithNoUndoStatus(setId);
        for (int i = 0; i < cardKeyIds.size(); i++) {
            this.cardKeyIdsStatus.put(cardKeyIds.get(i), 0);     // Initialize status to be none
            // If no id matches, firstPos and prevPos keep their default of 0 and the pager opens
            // on the first card.
            if (cardKeyIds.get(i).equals(cardKeyId)) {
                this.firstPos = i;
                this.prevPos = i;
            }
        }

        // Example: with 5 existing cards, firstPos becomes 5 and getAddNewCardKeyId appends the
        // blank card at index 5, so the pager opens on it and the add page moves to index 6.
        if (cardKeyId.equals("offline.add.card.")) {
            this.firstPos = cardKeyIds.size();      // Make sure add uses the proper card key id
            this.prevPos = cardKeyIds.size();
            // Create the new blank card and register it in cardKeyIdsStatus
            getAddNewCardKeyId();
        }

        // Built after the optional blank card is appended so that card gets a page.
        this.cardEditPagerAdapter = new CardEditPagerAdapter(getSupportFragmentManager(), cardKeyIds);


        this.deleteBtn = (ImageView) actionBarView.findViewById(R.id
                .action_bar_card_edit_delete_btn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Result group 2 routes the confirmation to handleDeleteAction, which deletes
                // whichever page is current when the user confirms.
                FragmentHandler.getAlertDialogFragmentInstance(2,
                        "",
                        getResources().getString(R.string
                                .alert_dialog_delete_card_str))
                        .show(getSupportFragmentManager(), "SimpleDialogFragment");
            }
        });

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.cardEditPagerAdapter);
        this.viewPager.setCurrentItem(this.firstPos);

        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                AppLog.dJob("OnPageSelected");
                if (i == (cardEditPagerAdapter.getCount() - 1)) {
                    // Auto-dismiss keyboard when navigate back to add card
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager
                            .HIDE_NOT_ALWAYS);
                }
                // Order matters: saveCardData reads prevPos, the page being left, so it must run
                // before prevPos is moved to i.
                saveCardData();
                invalidateDisplay(i, true);
                prevPos = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The listener was attached after setCurrentItem, so the first page is drawn here, without
        // requesting focus.
        invalidateDisplay(this.firstPos, false);
        GaTracker.sendScreenView(R.string.screen_edit_multi_cards);
    }


    private void handleCancelRequest() {
        DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
        long orgSetCardsNum = databaseHandler.getNumOfCardsBySetId(DbHelper.getOrgSetId(setId));

        // Ask for confirmation only when the original set has cards, otherwise cancel directly
        if (orgSetCardsNum > 0) {
            // Result group 3 makes onDialogPositiveClick call handleCancelAction; when the
            // original copy has no cards the dialog is skipped.
            FragmentHandler.getAlertDialogFragmentInstance(3,
                    "",
                    getResources().getString(R.string.alert_dialog_cancel_multi_edit_str))
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
        } else {
            handleCancelAction();
        }

    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the cancel button
        handleCancelRequest();
    }

    /**
     * Undoes the session from the status map: changed (2) and deleted (3) cards are restored
     * through reverseCardDataToOrig, unsaved new cards (1) are deleted, and unchanged cards (0)
     * are left alone. Added cards that were deleted in this session are no longer in the map,
     * since handleDeleteAction already removed their rows and entries.
     */
    private void handleCancelAction() {
        // Reversed contents with changes
        Set<String> cardKeyIdsSet = this.cardKeyIdsStatus.keySet();
        for (String key : cardKeyIdsSet) {
            if ((this.cardKeyIdsStatus.get(key) == 3)        // manually delete existing card
                    || (this.cardKeyIdsStatus.get(key) == 2)) {      // content changed
                // reverse orig data back to data if necessary
                AppLog.d("Card Key Id " + key + " get reversed");
                DatabaseHandler.getInstance().reverseCardDataToOrig(key, this.setId);
            }
            if (this.cardKeyIdsStatus.get(key) == 1) {        // added but non-saved newly created card
                DatabaseHandler.getInstance().deleteCardData(key);
            }
        }

        // navigate up to the parent page
        NavUtils.navigateUpFromSameTask(this);
    }


    //-------------------------------
    // ------------- Delete card related action and function -------------------------------- start
    private void handleDeleteAction(int pos) {
        // Read before the removal below so it can tell whether the last card is being deleted.
        int numOfCards = this.cardKeyIds.size();
        String cardKeyId = this.cardKeyIds.get(pos);
        // A card added this session has no original to restore, so its row is deleted now and its
        // status dropped; any other card keeps its row and is marked 3 until Done or Cancel
        // settles it.
        if (this.cardKeyIdsStatus.get(cardKeyId) == 1) {
            // Added, but not saved yet, just remove the added card
            DatabaseHandler.getInstance().deleteCardData(cardKeyId);
            this.cardKeyIdsStatus.remove(cardKeyId);
        } else {
            // otherwise, including content change case, mark the card as deleted
            this.cardKeyIdsStatus.put(this.cardKeyIds.get(pos), 3);
        }
        //update ui(viewpager, delete button) after delete
        this.cardKeyIds.remove(pos);
        // A fresh adapter is built from the shortened list, so every remaining fragment gets its
        // new position and total.
        this.cardEditPagerAdapter = new CardEditPagerAdapter(getSupportFragmentManager(), this
                .cardKeyIds);
        // Example: with 5 cards, deleting index 4 (the last card) shows index 3, while deleting
        // index 2 shows the card that moved into index 2.
        refreshViewPager((pos == (numOfCards - 1)) ? (pos - 1) : pos);

    }


    public void refreshViewPager(int pos) {
        // Removing the views and detaching the adapter first makes the pager drop its current
        // pages and build new ones from cardEditPagerAdapter, which may be a new instance.
        this.viewPager.removeAllViews();
        this.viewPager.setAdapter(null);
        this.viewPager.setAdapter(this.cardEditPagerAdapter);
        // move to the given position
        this.viewPager.setCurrentItem(pos);
        invalidateDisplay(pos, true);
    }


    //-------------------------------
    // ------------- Delete card related action and function -------------------------------- end


    private int getNumOfCards() {
        // Subtracts the trailing add page; a getCount() of 5 means 4 cards.
        return this.cardEditPagerAdapter.getCount() - 1;
    }

    /**
     * Gives the card page at pos its 1-based number and the card total, and shows the delete
     * button only while more than 3 cards exist, so this button cannot take the set below 3 cards.
     * Example: pos 0 with 4 cards shows card 1 of 4 with the button; the add page at pos 4 hides
     * it.
     */
    private void invalidateDisplay(int pos, boolean requestFocus) {
        int numOfCards = getNumOfCards();
        if (pos < numOfCards) {
            CardEditFragment cardEditFragment = (CardEditFragment) this.cardEditPagerAdapter
                    .getItem(pos);
            cardEditFragment.updateCardText((pos + 1), numOfCards, requestFocus);
            if (numOfCards <= 3) {
                this.deleteBtn.setVisibility(View.GONE);
            } else {
                this.deleteBtn.setVisibility(View.VISIBLE);
            }
        } else if (pos == numOfCards) {
            this.deleteBtn.setVisibility(View.GONE);
        }
    }

    private void saveCardData() {
        // The add page, where prevPos equals the card count, has nothing to save.
        if (this.prevPos < getNumOfCards()) {    // not add card

            CardEditFragment cardEditFragment;
            try {
                // instantiateItem returns the fragment the pager already holds for that position,
                // or creates one through getItem, so the save reads the fragment holding the
                // user's input.
                cardEditFragment = (CardEditFragment) this.cardEditPagerAdapter
                        .instantiateItem(MultiCardsEditActivity.this.viewPager, this.prevPos);
                // On a true result the card is marked 2; status 1 cards stay 1 so Cancel still
                // deletes them instead of trying to restore an original.
                boolean isOrgCardSaved = cardEditFragment.saveCardData();
                // mark the card as content changed unless it is a newly added one
                if (isOrgCardSaved && (this.cardKeyIdsStatus.get(this.cardKeyIds.get(this.prevPos)) !=
                        1)) {
                    this.cardKeyIdsStatus.put(this.cardKeyIds.get(this.prevPos),
                            2);
                }


            } catch (ClassCastException ex) {
                // On a cast failure the trace is printed and no status changes.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Saves the page at prevPos first so its edits are in the database before every card is
     * validated.
     */
    private void handleDoneAction() {

        // save card content if needed
        saveCardData();

        // Auto navigate if needed
        int cardInvalidPos = getCardInvalidPos();    // the first invalid pos

        // Deletions are finalized and the original copy is dropped only when every card is valid;
        // otherwise nothing is committed and the user stays on the screen.
        if (cardInvalidPos == -1) {
            cleanUpSet();

            // navigate up to the parent page
            NavUtils.navigateUpFromSameTask(this);

        } else {
            // Auto toast remind message and navigate to the invalid pos
            ToastUtils.toastMsgInShort(getString(R.string.card_filled_in, String.valueOf
                    (cardInvalidPos + 1)));
            // Example: an invalid card at index 2 produces a toast with "3" and moves the pager to
            // index 2, whose page change listener then saves the page being left.
            this.viewPager.setCurrentItem(cardInvalidPos);
        }
    }

    //return -1 for valid or invalid pos for the first one invalid
    private int getCardInvalidPos() {
        // Reads each card from the database in page order, so the first invalid card by position
        // wins; with no cards the loop is skipped and -1 is returned.
        for (int i = 0; i < this.cardKeyIds.size(); i++) {
            CardData cardData = DatabaseHandler.getInstance().getCardData(this.cardKeyIds.get(i));
            if (!cardData.isValidData()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Commits the session: cards marked deleted (3) get status 12 in the database, then all card
     * rows of the set's original copy, found through DbHelper.getOrgSetId, are deleted.
     */
    private void cleanUpSet() {

        Set<String> cardKeyIdsSet = this.cardKeyIdsStatus.keySet();
        for (String key : cardKeyIdsSet) {
            if (this.cardKeyIdsStatus.get(key) == 3) {        // manually delete existing card
                DatabaseHandler.getInstance(this).setCardStatus(key, 12);
            }
        }

        // Clean up the card data of the original set
        DatabaseHandler.getInstance().deleteAllCardDataBySetID(DbHelper.getOrgSetId(this.setId));

    }


    @Override
    public void onAddCard(int requestCode) {
        GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_add, 1);

        // The card count before the add, which is also the index the new card takes. Example: 4
        // cards give 4; after addNewCard the new card is page 4 and the add page moves to 5.
        int numOfCards = this.cardEditPagerAdapter.getCount() - 1;
        // add a new card
        this.cardEditPagerAdapter.addNewCard(requestCode);

        // refresh view pager
        refreshViewPager(numOfCards);

        // open keyboard
        if (requestCode <= 2) {
            // Only request codes up to 2 open the keyboard.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager
                    .HIDE_NOT_ALWAYS);
        }

    }


    /**
     * Creates a blank card row for the set and registers it at the end of cardKeyIds with status
     * 1, returning its key. The card id comes from the current system time string, and the card
     * order is one past the set's highest, so the new card sorts last.
     */
    public String getAddNewCardKeyId() {
        String cardId = TimeUtils.getSystemTimeInString();
        String lastCardKeyId = DbHelper.getCardKeyId(this.setId, cardId);
        int cardOrder = DatabaseHandler.getInstance().getMaxCardOrder(setId) + 1;
        CardData cardData = new CardData(lastCardKeyId, cardId, null, null, null, null,
                null, null, TimeUtils.getDeviceTimeStampAsStringInPST(), 10, setId, null,
                cardOrder, null, null, null, null, null, null, null, 0, 0, 0);
        // The row is written at once, which is why Cancel must delete status 1 cards and why
        // handleDeleteAction deletes them directly.
        DatabaseHandler.getInstance().addCardData(cardData);
        this.cardKeyIds.add(lastCardKeyId);

        this.cardKeyIdsStatus.put(lastCardKeyId, 1);
        return lastCardKeyId;
    }


    //-------------------------------
    // --------------  Pager Adater - start ----------------------------- start
    private class CardEditPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * One fragment per card in cardKeyIds order; the single addCardFragment is always the last
         * page.
         */
        private ArrayList<CardEditFragment> fragments = new ArrayList<CardEditFragment>();
        private AddCardFragment addCardFragment = new AddCardFragment();


        public CardEditPagerAdapter(FragmentManager fm, List<String> cardKeyIds) {
            super(fm);
            // pick the correct fragment to show

            // cram.current.card.side.request.edit is the first card-side-request, make sure
            // correct card-side will be picked
            int cardSide = SharedPrefs.getInstance().getInt("cram.current.card.side.request.edi"
                            + "t", 0);
            // Only the page at firstPos gets the card side stored in preferences, all others get
            // -1; each fragment receives its 1-based position and the card total.
            for (int i = 0; i < cardKeyIds.size(); i++) {
                if (i == MultiCardsEditActivity.this.firstPos) {
                    this.fragments.add(FragmentHandler.getCardEditFragment(cardKeyIds.get(i),
                            cardSide, (i + 1), cardKeyIds.size()));
                } else {
                    this.fragments.add(FragmentHandler.getCardEditFragment(cardKeyIds.get(i),
                            -1, (i + 1), cardKeyIds.size()));
                }
            }
        }

        @Override
        public Fragment getItem(int index) {
            // The last index maps to the add page, so every index below it indexes fragments
            // directly.
            if (index == (getCount() - 1)) {
                return this.addCardFragment;
            } else {
                return this.fragments.get(index);
            }
        }

        @Override
        public int getCount() {
            // number of cards plus last add new card
            return this.fragments.size() + 1;
        }


        public void addNewCard(int requestCode) {

            // getAddNewCardKeyId runs first and appends to cardKeyIds, while fragments.size() is
            // still the old count when read, so the new card gets position and total n+1. Example:
            // with 4 fragments it becomes card 5 of 5, opened with requestCode as its card side.
            this.fragments.add(FragmentHandler.getCardEditFragment(getAddNewCardKeyId(), requestCode, this.fragments.size() + 1, this.fragments.size() + 1));
        }

    }
    //-------------------------------
    // --------------  Pager Adater - end ---------------------------


    //-------------------------------
    // -------------- alert dialog fragment related listener - start
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, int resultGroup) {
        dialog.dismiss();
        // Groups match the numbers passed to getAlertDialogFragmentInstance: 2 from the delete
        // button, 3 from handleCancelRequest; any other group only dismisses.
        switch (resultGroup) {
            case 2:
                // Delete the currently shown card

                handleDeleteAction(viewPager.getCurrentItem());

                break;
            case 3:
                // discard changes and leave
                handleCancelAction();
                break;
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // A negative answer only closes the dialog, leaving the edit session unchanged.
        dialog.dismiss();
    }
// -------------- alert dialog fragment related listener - end
//----------------------------------

}
