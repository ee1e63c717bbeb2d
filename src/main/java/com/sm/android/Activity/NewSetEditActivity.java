/*
 * Edits the cards of a set whose id is read from SharedPrefs, listing them in a swipe-to-remove
 * ListView backed by CardSetEditUiAdapter. Swiping, reordering and editing only change card
 * statuses or rows in DatabaseHandler, and the list is rebuilt from the database after each swipe.
 * Other screens receive their inputs through SharedPrefs keys, not intent extras. Saving runs in
 * saveCurrentSet: it copies edited set info back, purges or promotes cards by status inside one
 * transaction, queues an AddSetJob, then navigates up. Cancel and back both open a confirm dialog
 * whose onSave/onNotSave callbacks either save or delete the whole set.
 */
package com.sm.android.Activity;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.sm.android.Adapter.CardSetEditUiAdapter;
import com.sm.android.Base.CardItemData;
import com.sm.android.Component.ConfirmSetDialogFragment;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Data.SetData;
import com.sm.android.JobQueue.AddSetJob;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.App;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.SwipeDismissListViewTouchListener;
import com.studymode.cram.R;

import java.util.List;

public class NewSetEditActivity extends FragmentActivity implements
        CardSetEditUiAdapter.OnListener,
        ConfirmSetDialogFragment.OnListener {

    /**
     * Card set id, loaded in onCreate from SharedPrefs; every database call and key built here
     * depends on it.
     */
    private String setId;
    /**
     * Whether hint fields are shown; it starts true and is reapplied to every adapter this screen
     * creates.
     */
    private boolean isHintsVisible = true;
    /**
     * Set by onEditCardRequest so that the following onPause keeps the tapped card's saved
     * position instead of overwriting it; onResume clears it.
     */
    private boolean isEditRequest;
    /**
     * Replaced with a new instance after each swipe, so callers must read the field rather than
     * keep a reference.
     */
    private CardSetEditUiAdapter cardSetEditUiAdapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_edit);

        ActionBar ab = getActionBar();
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayShowHomeEnabled(false);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because ActionBar.setCustomView attaches it; both Save and
        // Cancel are found inside this custom view, not in the activity layout.
        View actionBarView = inflater.inflate(R.layout.action_bar_set_edit, null);
        ab.setCustomView(actionBarView);

        OpenSansTextView setEditCancelBtn = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_set_edit_cancel_btn);
        setEditCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);

                // Cancel does not leave directly; the dialog reports back through onSave or
                // onNotSave below.
                ConfirmSetDialogFragment confirmSetDialogFragment = FragmentHandler.getConfirmSetDialogFragment(getString(R.string.confirm_new_set_msg));
                confirmSetDialogFragment.show(getSupportFragmentManager(), "ConfirmSetDialogFragment");
            }
        });

        OpenSansTextView setEditSaveBtn = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_set_edit_save_btn);
        setEditSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_save, 1);

                saveCurrentSet();
            }
        });

        final OpenSansTextView hintsBtn = (OpenSansTextView) findViewById(R.id.set_edit_hints_btn);
        hintsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the flag, swaps the icon and text color to match the new state,
                // and then pushes the flag to the adapter.
                if (isHintsVisible) {

                    GaTracker.sendEvent(R.string.cat_navigation, R.string.action_hint_toggle_off, 1);

                    hintsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mzr_flashcardset_icon_visible_2x_v01, 0, 0);
                    hintsBtn.setTextColor(Color.parseColor("#8a959c"));
                    isHintsVisible = false;

                } else {
                    GaTracker.sendEvent(R.string.cat_navigation, R.string.action_hint_toggle_on, 1);

                    hintsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mzr_flashcardset_icon_visible_on_2x_v01, 0, 0);
                    hintsBtn.setTextColor(Color.parseColor("#82bd3f"));
                    isHintsVisible = true;
                }

                cardSetEditUiAdapter.switchHintsView(isHintsVisible);
            }
        });

        ImageView cardReorderBtn = (ImageView) findViewById(R.id.set_edit_reorder_btn);
        cardReorderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Undo-status cards are deleted before leaving, so the reorder screen never sees
                // them.
                GaTracker.sendEvent(R.string.cat_features, R.string.action_reorder, 1);

                // delete all undo cards
                deleteAllUndoCardDatas();

                // start reordering activity
                SharedPrefs.getInstance().putString("cram.reorder.set.id", setId);
                Intent reorderIntent = new Intent(NewSetEditActivity.this, NewCardReorderActivity.class);
                startActivity(reorderIntent);
            }
        });

        ImageView cardAddBtn = (ImageView) findViewById(R.id.set_edit_add_btn);
        cardAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GaTracker.sendEvent(R.string.cat_features, R.string.action_add_card, 1);

                // start adding card
                startEditCardActivity("offline.add.card.", 0);
            }
        });

        ImageView setEditInfoBtn = (ImageView) findViewById(R.id.set_edit_info_btn);
        setEditInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GaTracker.sendEvent(R.string.cat_features, R.string.action_set_info, 1);

                // The set is serialized to JSON and cached under this key only on first use; later
                // opens, and saveCurrentSet, read the cached copy, so edits made in
                // SetEditInfoActivity survive until save.
                String setDataToEditInJson = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");

                if (setDataToEditInJson.isEmpty()) {
                    SetData parentSetData = DatabaseHandler.getInstance().getSetData(setId);
                    Gson gson = new GsonBuilder().create();
                    setDataToEditInJson = gson.toJson(parentSetData, SetData.class);

                    SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", setDataToEditInJson);
                }

                Intent setEditInfoIntent = new Intent(NewSetEditActivity.this, SetEditInfoActivity.class);
                startActivity(setEditInfoIntent);
            }
        });

        listView = (ListView) findViewById(R.id.set_edit_cards_list);
        // An empty string is the fallback when no set id is stored; the card query below is then
        // run with that value.
        setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        AppLog.d("Set ID " + setId);

        List<CardData> cardDatas;
        cardDatas = DatabaseHandler.getInstance(this).getAllCardDataBySetId(setId);
        cardSetEditUiAdapter = new CardSetEditUiAdapter(this);

        // prepare for setting adapter
        for (CardData cardData : cardDatas) {
            CardItemData cardItemData = new CardItemData(cardData.getCardId(),
                    cardData.getFrontStr(), cardData.getBackStr(), cardData.getHintStr(),
                    cardData.getImageFrontUrl(), cardData.getImageBackUrl(), cardData.getImageHintUrl(),
                    cardData.getLastModified());

            // Card statuses 20 through 26 inclusive mark a card as removed; for example, status 22
            // is shown removed, while status 19 or 27 is not.
            if (20 <= cardData.getCardStatus() && cardData.getCardStatus() <= 26) {
                cardItemData.setIsRemoved(true);
            } else {
                cardItemData.setIsRemoved(false);
            }

            cardSetEditUiAdapter.addItem(cardItemData);
        }

        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                listView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // A swipe is allowed only while the adapter counts more than three
                        // available cards; with exactly three, every swipe is refused.
                        return cardSetEditUiAdapter.getNumCardAvailable() > 3;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_remove, 1);

                        // The first visible position and its top pixel offset are captured before
                        // the adapter is swapped, because setAdapter resets scrolling; if item 5
                        // is first and scrolled 40px up, getTop is -40 and setSelectionFromTop
                        // restores item 5 at -40.
                        int visiblePos = listView.getFirstVisiblePosition();
                        View v = listView.getChildAt(0);
                        int offset = v == null ? 0 : v.getTop();

                        DatabaseHandler databaseHandler = DatabaseHandler.getInstance();

                        // Swiped rows are not removed from the adapter; each one only gets a
                        // deleting status derived from its current status, and actual deletion
                        // waits for saveCurrentSet.
                        for (int position : reverseSortedPositions) {
                            String cardId = cardSetEditUiAdapter.getItem(position).getCardId();
                            int cardStatus = databaseHandler.getCardStatus(DbHelper.getCardKeyId(setId, cardId));
                            int cardDeleteStatus = DbHelper.getCardStatusDeleting(cardStatus);
                            databaseHandler.setCardStatus(DbHelper.getCardKeyId(setId, cardId), cardDeleteStatus);
                        }

                        // update
                        cardSetEditUiAdapter = new CardSetEditUiAdapter(NewSetEditActivity.this);
                        List<CardData> cardDatas = databaseHandler.getAllCardDataBySetId(setId);

                        for (CardData cardData : cardDatas) {
                            CardItemData cardItemData = new CardItemData(cardData.getCardId(),
                                    cardData.getFrontStr(), cardData.getBackStr(), cardData.getHintStr(),
                                    cardData.getImageFrontUrl(), cardData.getImageBackUrl(), cardData.getImageHintUrl(),
                                    cardData.getLastModified());

                            cardItemData.setIsRemoved(DbHelper.isCardRemovedBySwipe(cardData.getCardStatus()));

                            cardSetEditUiAdapter.addItem(cardItemData);
                        }

                        // Without this call the rebuilt adapter would not carry the current hint
                        // toggle.
                        cardSetEditUiAdapter.switchHintsView(isHintsVisible);
                        listView.setAdapter(cardSetEditUiAdapter);
                        listView.setSelectionFromTop(visiblePos, offset);
                    }
                });

        // The same listener handles touches and, through its scroll listener, scrolling, so both
        // must be installed for swipes to work.
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        // Asks parent views not to intercept this list's touch events, leaving horizontal swipes
        // to the listener.
        listView.requestDisallowInterceptTouchEvent(true);
        listView.setAdapter(cardSetEditUiAdapter);
        listView.setDivider(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Scrolls to the position saved by onPause or onEditCardRequest; with nothing saved, it
        // scrolls to 0.
        listView.setSelection(SharedPrefs.getInstance().getInt("cram.current.set.state.edit.list.card.pos", 0));
        isEditRequest = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Skipped after an edit request, so the tapped card's position stored by onEditCardRequest
        // is not replaced by the first visible row.
        if (!isEditRequest)
            SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", listView.getFirstVisiblePosition());
    }

    @Override
    public void onBackPressed() {
        // Back press shows the same confirm dialog as Cancel instead of finishing the activity.
        ConfirmSetDialogFragment confirmSetDialogFragment = FragmentHandler.getConfirmSetDialogFragment(getString(R.string.confirm_new_set_msg));
        confirmSetDialogFragment.show(getSupportFragmentManager(), "ConfirmSetDialogFragment");
    }

    @Override
    public void onEditCardRequest(int cardPos, int frontSideRequest) {

        // Called by the adapter when a card is tapped; cardPos must be a valid adapter position
        // because it is used to look up the card id.
        isEditRequest = true;

        // save the current position so that when we go back, we can continue where we left off.
        SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", cardPos);

        String cardId = cardSetEditUiAdapter.getItem(cardPos).getCardId();
        String cardKeyId = DbHelper.getCardKeyId(setId, cardId);
        startEditCardActivity(cardKeyId, frontSideRequest);
    }

    private void startEditCardActivity(String cardKeyId, int frontSideRequest) {
        // All three values are handed to NewMultiCardsEditActivity through SharedPrefs, so they
        // must be written before startActivity.
        SharedPrefs.getInstance().putString("cram.reorder.set.id", setId);
        SharedPrefs.getInstance().putString("cram.current.set.state.edit.card.id", cardKeyId);
        SharedPrefs.getInstance().putInt("cram.current.card.side.request.edit", frontSideRequest);

        Intent intent = new Intent(NewSetEditActivity.this, NewMultiCardsEditActivity.class);
        startActivity(intent);
    }

    private void saveCurrentSet() {
        // If the set's cards fail validation, nothing is written and only an error dialog is
        // shown.
        boolean isSetCardDataValid = DatabaseHandler.getInstance().isSetCardDataValid(setId);

        if (isSetCardDataValid) {
            Gson gson = new GsonBuilder().create();
            String setDataInJson = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
            // The cached JSON exists only if the info screen was opened; its seven editable fields
            // are copied onto a fresh database row so other columns keep their stored values.
            if (!setDataInJson.isEmpty()) {
                SetData setData = gson.fromJson(setDataInJson, SetData.class);
                SetData modifiedSetData = DatabaseHandler.getInstance().getSetData(setId);
                modifiedSetData.setTitle(setData.getTitle());
                modifiedSetData.setSubject(setData.getSubject());
                modifiedSetData.setDescription(setData.getDescription());
                modifiedSetData.setAccess(setData.getAccess());
                modifiedSetData.setLangFront(setData.getLangFront());
                modifiedSetData.setLangBack(setData.getLangBack());
                modifiedSetData.setLangHint(setData.getLangHint());

                DatabaseHandler.getInstance().updateSetData(modifiedSetData);
            }

            // delete cards marked as removed by swipe to delete
            DatabaseHandler.getInstance().beginTrans();
            List<CardData> cardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
            for (CardData cardData : cardDatas) {
                if (DbHelper.isCardRemovedBySwipe(cardData.getCardStatus())) {
                    DatabaseHandler.getInstance().deleteCardData(cardData.getCardKeyId());
                }
            }

            // delete all cards of the new set in status 12
            List<CardData> cardDataListInDelete = DatabaseHandler.getInstance().getAllCardDataFromNewSet(setId, 12);
            for (CardData cardData : cardDataListInDelete) {
                DatabaseHandler.getInstance().deleteCardData(cardData.getCardKeyId());
            }

            // set all cards in status 10 to status 3
            List<CardData> cardDataList = DatabaseHandler.getInstance().getAllCardDataFromNewSet(setId, 10);
            for (CardData cardData : cardDataList) {
                DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 3);
            }

            // The set gets status info 3 and set status 6 before the transaction ends.
            DatabaseHandler.getInstance().updateSetStatusInfo(setId, 3);

            DatabaseHandler.getInstance().updateSetStatus(setId, 6);

            DatabaseHandler.getInstance().endTrans();

            ToastUtils.toastUnSyncedMsgIfNeeded();

            // do it in background
            JobManager jobManager = App.getInstance().getJobManager();
            AddSetJob addSetJob = new AddSetJob(setId);
            jobManager.addJobInBackground(addSetJob);

            NavUtils.navigateUpFromSameTask(NewSetEditActivity.this);
        } else {
            String msg = getString(R.string.common_fill_all_cards_str);
            FragmentHandler.getSimpleDialogFragmentInstance(0, "", msg)
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
        }
    }

    // deletes all cards in undo status before going to another activity
    private void deleteAllUndoCardDatas() {
        // Each undo-status card row of this set is deleted one at a time.
        List<CardData> cardDatas = DatabaseHandler.getInstance().getAllCardDataInUndoStatus(setId);
        for (CardData cardData : cardDatas) {
            DatabaseHandler.getInstance().deleteCardData(cardData.getCardKeyId());
        }
    }

    @Override
    public void onSave() {
        // Confirm dialog callback for saving; it takes the same path as the Save button, so an
        // invalid set keeps the user on this screen.
        this.saveCurrentSet();
    }

    @Override
    public void onNotSave() {
        // Discard path: removes the set row and all of its cards from the database before
        // finishing.
        DatabaseHandler.getInstance().deleteSetData(setId);
        DatabaseHandler.getInstance().deleteAllCardDataBySetID(setId);

        this.finish();
    }
}
