/*
 * Edits a flashcard set through a working copy of its cards, stored under a temporary set id
 * derived from the real set id and shown in a swipeable list. Adding or editing a card,
 * reordering, and editing set info each happen in another screen, and the ids they need are handed
 * over through SharedPrefs keys. Swiping a card away changes that card's status in the temporary
 * set, and the list is then rebuilt from the database. Saving copies the temporary cards and any
 * pending set info onto the real set inside a transaction, queues background sync jobs, deletes
 * the temporary cards and navigates up. Declining to save discards the same working data instead.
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
import com.sm.android.Data.DbXml;
import com.sm.android.Data.SetData;
import com.sm.android.JobQueue.AddEditJob;
import com.sm.android.JobQueue.MultiDeleteJob;
import com.sm.android.JobQueue.ReorderJob;
import com.sm.android.JobQueue.UpdateSetJob;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.StudyProcess.StudyHelper;
import com.sm.android.Utils.App;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.SwipeDismissListViewTouchListener;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the adapter's listener, so a tap on a card arrives as onEditCardRequest, and as the
 * confirm dialog's listener, so the dialog's answer arrives as onSave or onNotSave.
 */
public class SetEditActivity extends FragmentActivity implements CardSetEditUiAdapter.OnListener, ConfirmSetDialogFragment.OnListener {

    /**
     * Starts true and is flipped by the hints button. It is re-applied to each adapter rebuilt
     * after a swipe, so the hint state survives the rebuild.
     */
    private boolean isHintsVisible = true;

    private CardSetEditUiAdapter cardSetEditUiAdapter;

    private String setId;

    /**
     * Derived from setId in onCreate. Every card read and write before saving uses this id, so the
     * real set's cards stay untouched until saveCurrentSet runs.
     */
    private String tempSetId;

    private ListView listView;

    /**
     * Set by onEditCardRequest, so that onPause keeps the tapped card's position instead of
     * overwriting it with the first visible row. onResume clears it again.
     */
    private boolean isEditRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_edit);

        // Hides the standard title, logo and home parts and inflates a custom bar layout that
        // holds the Cancel and Save buttons.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        LayoutInflater inflater = getLayoutInflater();
        View actionBarView = inflater.inflate(R.layout.action_bar_set_edit, null);
        actionBar.setCustomView(actionBarView);

        OpenSansTextView cancelBtn = (OpenSansTextView)actionBarView.findViewById(R.id.action_bar_set_edit_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
                // Cancel does not leave the screen directly. The confirm dialog reports back
                // through onSave or onNotSave, and back presses take the same route.
                FragmentHandler.getConfirmSetDialogFragment(getString(R.string.confirm_edit_set_msg)).show(getSupportFragmentManager(), "ConfirmSetDialogFragment");
            }
        });

        OpenSansTextView saveBtn = (OpenSansTextView)actionBarView.findViewById(R.id.action_bar_set_edit_save_btn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_save, 1);
                saveCurrentSet();
            }
        });

        final OpenSansTextView hintsBtn = (OpenSansTextView)findViewById(R.id.set_edit_hints_btn);
        hintsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isHintsVisible) {
                    GaTracker.sendEvent(R.string.cat_navigation, R.string.action_hint_toggle_off, 1);
                    // Each toggle swaps the icon and text colour to match the new state and then
                    // passes the state to the adapter.
                    hintsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mzr_flashcardset_icon_visible_2x_v01, 0, 0);
                    hintsBtn.setTextColor(Color.parseColor("#8a959c"));
                    isHintsVisible = false;
                }
                else {
                    GaTracker.sendEvent(R.string.cat_navigation, R.string.action_hint_toggle_on, 1);
                    hintsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.mzr_flashcardset_icon_visible_on_2x_v01, 0, 0);
                    hintsBtn.setTextColor(Color.parseColor("#82bd3f"));
                    isHintsVisible = true;
                }
                cardSetEditUiAdapter.switchHintsView(isHintsVisible);
            }
        });

        ImageView cardReorderBtn = (ImageView)findViewById(R.id.set_edit_reorder_btn);
        cardReorderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_reorder, 1);
                // Every temporary card still in undo status is moved to status 12 before the
                // reorder screen opens. That screen gets the temporary set id through the same
                // prefs key that card editing uses.
                setUndoCardDataToDelete();
                SharedPrefs.getInstance().putString("cram.reorder.set.id", tempSetId);
                Intent intent = new Intent(SetEditActivity.this, CardReorderActivity.class);
                startActivity(intent);
            }
        });

        ImageView addCardBtn = (ImageView)findViewById(R.id.set_edit_add_btn);
        addCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_add_card, 1);
                // Adding passes the fixed prefix "offline.add.card." with side 0 in place of a
                // real card key id, whereas onEditCardRequest passes the key id of an existing
                // card.
                startEditCardActivity("offline.add.card.", 0);
            }
        });

        ImageView editSetInfoBtn = (ImageView)findViewById(R.id.set_edit_info_btn);
        editSetInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_set_info, 1);

                // Set current set to edit
                String setInJson = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
                // only add current set to edit if current set to edit is empty
                if (setInJson.isEmpty()) {
                    // Loaded from the real set only when no set-info edit is pending, so info
                    // changed earlier in this session and not yet saved is kept.
                    SetData setData = DatabaseHandler.getInstance(SetEditActivity.this).getSetData(setId);
                    Gson gson = new GsonBuilder().create();
                    setInJson = gson.toJson(setData, SetData.class);
                    SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", setInJson);
                }

                Intent intent = new Intent(SetEditActivity.this, SetEditInfoActivity.class);
                startActivity(intent);
            }
        });

        // Get the cards of the temporary edit set from db
        listView = (ListView)findViewById(R.id.set_edit_cards_list);
        // An empty default is used when no set id has been stored, and the temporary id and card
        // query are derived from whatever value is found.
        setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        tempSetId = DbHelper.getTempSetId(setId);
        List<CardData> cardDatas = DatabaseHandler.getInstance(this).getAllCardDataBySetId(tempSetId);

        cardSetEditUiAdapter = new CardSetEditUiAdapter(this);
        for (CardData card : cardDatas) {
            CardItemData cardItemData = new CardItemData(card.getCardId(),
                    card.getFrontStr(), card.getBackStr(), card.getHintStr(),
                    card.getImageFrontUrl(), card.getImageBackUrl(), card.getImageHintUrl(), card.getLastModified());
            // Cards already swiped away stay in the list and are only flagged as removed, so the
            // adapter can show them differently.
            cardItemData.setIsRemoved(DbHelper.isCardRemovedBySwipe(card.getCardStatus()));
            cardSetEditUiAdapter.addItem(cardItemData);
        }

        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Dismissal is refused once three or fewer cards are still
                                // available. For example, with four available one swipe succeeds
                                // and then no further swipes do.
                                return cardSetEditUiAdapter.getNumCardAvailable() > 3;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_remove, 1);
                                // keep the scroll position while the adapter is rebuilt
                                int visiblePos = listView.getFirstVisiblePosition();
                                View v = listView.getChildAt(0);
                                int topOffset = (v == null) ? 0 : v.getTop();

                                DatabaseHandler databaseHandler = DatabaseHandler.getInstance(SetEditActivity.this);
                                // The positions index the old adapter, which is still attached at
                                // this point, so every card id must be read before the adapter is
                                // replaced below. Each card's stored status is converted to its
                                // deleting form and written back under the temporary key.
                                for (int position : reverseSortedPositions) {
                                    String cardId = cardSetEditUiAdapter.getItem(position).getCardId();
                                    int cardStatus = databaseHandler.getCardStatus(DbHelper.getCardKeyId(tempSetId, cardId));
                                    cardStatus = DbHelper.getCardStatusDeleting(cardStatus);
                                    databaseHandler.setCardStatus(DbHelper.getCardKeyId(tempSetId, cardId), cardStatus);
                                }

                                // The new adapter starts with default hint visibility, which is
                                // why the saved hint state is re-applied before it is attached.
                                cardSetEditUiAdapter = new CardSetEditUiAdapter(SetEditActivity.this);
                                List<CardData> cardDatas = databaseHandler.getAllCardDataBySetId(tempSetId);
                                for (CardData card : cardDatas) {
                                    CardItemData cardItemData = new CardItemData(card.getCardId(),
                                            card.getFrontStr(), card.getBackStr(), card.getHintStr(),
                                            card.getImageFrontUrl(), card.getImageBackUrl(), card.getImageHintUrl(), card.getLastModified());
                                    cardItemData.setIsRemoved(DbHelper.isCardRemovedBySwipe(card.getCardStatus()));
                                    cardSetEditUiAdapter.addItem(cardItemData);
                                }

                                cardSetEditUiAdapter.switchHintsView(isHintsVisible);
                                listView.setAdapter(cardSetEditUiAdapter);
                                listView.setSelectionFromTop(visiblePos, topOffset);
                            }
                        }
                );
        // The same swipe listener handles touches and, through its scroll listener, scrolling.
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.requestDisallowInterceptTouchEvent(true);
        listView.setAdapter(cardSetEditUiAdapter);
        listView.setDivider(null);

        GaTracker.sendScreenView(R.string.screen_edit_card_set);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // restore the saved list position
        listView.setSelection(SharedPrefs.getInstance().getInt("cram.current.set.state.edit.list.card.pos", 0));
        // Cleared so that the next pause saves the first visible row again, unless a new edit
        // request sets it first.
        isEditRequest = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save list position unless an edit request already stored it
        if (!isEditRequest) {
            SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", listView.getFirstVisiblePosition());
        }
    }

    @Override
    public void onBackPressed() {
        // Back behaves like Cancel and asks for confirmation instead of finishing.
        FragmentHandler.getConfirmSetDialogFragment(getString(R.string.confirm_edit_set_msg)).show(getSupportFragmentManager(), "ConfirmSetDialogFragment");
    }

    @Override
    public void onEditCardRequest(int position, int cardSide) {
        isEditRequest = true;
        // Stores the tapped position itself, so the list returns to this card when the screen
        // resumes after the edit.
        SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", position);
        CardItemData card = cardSetEditUiAdapter.getItem(position);
        // The card is addressed by a key that combines the temporary set id with the card id, so
        // the editor works on the copy and not on the real card.
        String cardId = DbHelper.getCardKeyId(tempSetId, card.getCardId());
        startEditCardActivity(cardId, cardSide);
    }

    private void startEditCardActivity(String cardId, int cardSide) {
        // The set id, card key and requested side are handed over through SharedPrefs rather than
        // intent extras, so all three are written before the edit screen starts.
        SharedPrefs.getInstance().putString("cram.reorder.set.id", tempSetId);
        SharedPrefs.getInstance().putString("cram.current.set.state.edit.card.id", cardId);
        SharedPrefs.getInstance().putInt("cram.current.card.side.request.edit", cardSide);
        Intent intent = new Intent(this, MultiCardsEditActivity.class);
        startActivity(intent);
    }

    private void saveCurrentSet() {
        // If the cards are not valid, only a dialog asking the user to fill in all cards appears,
        // and nothing is written.
        boolean setCardValid = DatabaseHandler.getInstance().isSetCardDataValid(tempSetId);
        if (setCardValid) {
            JobManager jobManager = App.getInstance().getJobManager();
            boolean isNeedToCheckToast = false;
            DatabaseHandler databaseHandler = DatabaseHandler.getInstance(this);
            // The set-info and card writes below run between beginTrans and endTrans. The
            // temporary cards are deleted only after the transaction ends.
            databaseHandler.beginTrans();

            // save set info
            Gson gson = new GsonBuilder().create();
            String setDataInJson = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
            if (!setDataInJson.isEmpty()) {
                // The pending edit is copied field by field onto the stored set, and the set-info
                // status is forced to 3.
                SetData setModified = gson.fromJson(setDataInJson, SetData.class);

                SetData currentSet = databaseHandler.getSetData(setId);
                int setInfoStatusPre = currentSet.getSetInfoStatus();
                currentSet.setTitle(setModified.getTitle());
                currentSet.setSubject(setModified.getSubject());
                currentSet.setDescription(setModified.getDescription());
                currentSet.setAccess(setModified.getAccess());
                currentSet.setLangFront(setModified.getLangFront());
                currentSet.setLangBack(setModified.getLangBack());
                currentSet.setLangHint(setModified.getLangHint());
                currentSet.setSetInfoStatus(3);
                databaseHandler.updateSetData(currentSet);

                // add job to sync set info
                if (setInfoStatusPre != 3) {
                    isNeedToCheckToast = true;
                    UpdateSetJob updateSetJob = new UpdateSetJob(setId);
                    jobManager.addJobInBackground(updateSetJob);
                }
            }

            // save cards
            boolean isNeedToSync = false;
            // Each changed temporary card is handled by its status. A card with status 10 is added
            // to the real set with status 3. A card with status 11 is merged into its real
            // counterpart. Any other status marks the real card with status 6 and queues it for
            // deletion.
            List<CardData> tempCardDatas = databaseHandler.getAllCardDataUpdated(tempSetId);
            List<String> cardKeyIdsDel = new ArrayList<String>();
            for (CardData tempCardData : tempCardDatas) {
                if (tempCardData.getCardStatus() == 10) {
                    tempCardData.setSetId(setId);
                    tempCardData.setCardStatus(3);
                    databaseHandler.addCardData(tempCardData);

                    // add new job to add offline new card to server
                    isNeedToSync = true;
                    isNeedToCheckToast = true;
                    AddEditJob addEditJob = new AddEditJob(DbHelper.getCardKeyId(tempCardData), setId);
                    jobManager.addJobInBackground(addEditJob);
                }
                else if (tempCardData.getCardStatus() == 11) {
                    // If the real set has no card with this id, the edit is dropped without error.
                    CardData cardData = databaseHandler.getCardData(setId, tempCardData.getCardId());
                    if (cardData != null) {
                        int cardStatusPre = cardData.getCardStatus();
                        cardData.setFrontStr(tempCardData.getFrontStr());
                        cardData.setBackStr(tempCardData.getBackStr());
                        cardData.setHintStr(tempCardData.getHintStr());
                        cardData.setImageFrontUrl(tempCardData.getImageFrontUrl());
                        cardData.setImageBackUrl(tempCardData.getImageBackUrl());
                        cardData.setImageHintUrl(tempCardData.getImageHintUrl());
                        cardData.setCardStatus(3);
                        cardData.setCardOrder(tempCardData.getCardOrder());
                        databaseHandler.updateCardData(cardData);

                        // add job to sync card
                        if (cardStatusPre != 3) {
                            isNeedToCheckToast = true;
                            AddEditJob addEditJob = new AddEditJob(DbHelper.getCardKeyId(cardData), setId);
                            jobManager.addJobInBackground(addEditJob);
                        }
                    }
                }
                else {
                    // A non-zero return from setCardStatus also asks for a study-progress sync
                    // once saving ends.
                    int status = databaseHandler.setCardStatus(DbHelper.getCardKeyId(setId, tempCardData.getCardId()), 6);
                    cardKeyIdsDel.add(DbHelper.getCardKeyId(setId, tempCardData.getCardId()));
                    if (status != 0) {
                        isNeedToSync = true;
                    }
                    isNeedToCheckToast = true;
                }
            }
            // add delete cards job
            if (cardKeyIdsDel.size() > 0) {
                MultiDeleteJob multiDeleteJob = new MultiDeleteJob(setId, cardKeyIdsDel);
                jobManager.addJobInBackground(multiDeleteJob);
            }

            // if card order is on, update order and status
            if (DbXml.getInstance().getIsCardOrderOn(tempSetId)) {
                isNeedToSync = true;

                // update card orders in database
                List<CardData> tempCardDataList = DatabaseHandler.getInstance().getAllCardDataBySetId(tempSetId);
                for (CardData cardData : tempCardDataList) {
                    if (!DbHelper.isCardRemovedBySwipe(cardData.getCardStatus())) {
                        DatabaseHandler.getInstance().updateCardOrder(DbHelper.getCardKeyId(setId, cardData.getCardId()), cardData.getCardOrder());
                    }
                }

                // mark the order status and add a reorder job if not already marked
                if (DbXml.getInstance().getSetCardOrderStatus(setId) != 3) {
                    DbXml.getInstance().putSetCardOrderStatus(setId, 3);
                    ReorderJob reorderJob = new ReorderJob(setId);
                    jobManager.addJobInBackground(reorderJob);
                }
                // Turning the flag off keeps a later edit session from copying stale orders.
                DbXml.getInstance().putIsCardOrderOn(tempSetId, false);
            }

            databaseHandler.endTrans();
            // This runs after the transaction ends, so the working copy is removed only once the
            // real set holds the result.
            databaseHandler.deleteAllCardDataBySetID(tempSetId);
            if (isNeedToSync) {
                // Runs only if a card was added, a removed card's status write returned non-zero,
                // or card order was applied.
                StudyHelper.syncStudyingProcess();
            }
            if (isNeedToCheckToast) {
                // toast msg to notify user this set has unsynced data
                ToastUtils.toastUnSyncedMsgIfNeeded();
            }

            // clear current set data being edited
            SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", "");

            // Saving leaves by navigating up to the parent screen, while onNotSave only finishes
            // this activity.
            NavUtils.navigateUpFromSameTask(this);
        }
        else {
            String msg = getString(R.string.common_fill_all_cards_str);
            FragmentHandler.getSimpleDialogFragmentInstance(0, "", msg).show(getSupportFragmentManager(), "SimpleDialogFragment");
        }
    }

    private void setUndoCardDataToDelete() {
        // Every card in the temporary set that is in undo status is set to status 12.
        List<CardData> cardDatas = DatabaseHandler.getInstance().getAllCardDataInUndoStatus(tempSetId);
        for (CardData cardData : cardDatas) {
            DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 12);
        }
    }

    @Override
    public void onSave() {
        // The dialog's save choice uses the same validation as the Save button, so invalid cards
        // keep the user on this screen.
        saveCurrentSet();
    }

    @Override
    public void onNotSave() {
        // revert the changes:
        // 1. clear current set data being edited
        // 2. remove temp card data
        // 3. turn off the card order flag
        SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", "");
        DatabaseHandler.getInstance(this).deleteAllCardDataBySetID(tempSetId);
        DbXml.getInstance().putIsCardOrderOn(tempSetId, false);

        // Finishes without saving, after the pending set info, the temporary cards and the order
        // flag have all been cleared.
        finish();
    }
}
