/*
 * Lets the user edit a card set through a working copy of its cards, stored in the database under
 * a temporary set id derived from the real set id. onCreate loads that copy into a list adapter.
 * Swipes, reordering, adding and per-card edits all act on the temporary rows, while edited set
 * info is kept as JSON in shared preferences. Saving copies the changed set info and cards back to
 * the real set inside one database transaction, queues background sync jobs, then deletes the
 * temporary rows; discarding only clears the temporary rows and the preference. Other screens
 * receive the set and card ids through shared preference keys written here just before they are
 * started.
 */
package io.studymode.cram.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.path.android.jobqueue.JobManager;
import com.studymode.cram.R;

import io.studymode.cram.adapter.CardSetEditUiAdapter;
import io.studymode.cram.base.CardItemData;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.DbXml;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.dialog.ConfirmSetDialogFragment;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.job.AddEditJob;
import io.studymode.cram.job.MultiDeleteJob;
import io.studymode.cram.job.ReorderJob;
import io.studymode.cram.job.UpdateSetJob;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.studyprocess.StudyHelper;
import io.studymode.cram.util.ActivityUtils;
import io.studymode.cram.util.App;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives per-card edit requests from the list adapter and the save or discard answer from the
 * confirm dialog.
 */
public class SetEditActivity extends AppCompatActivity implements CardSetEditUiAdapter.OnListener,
        ConfirmSetDialogFragment.OnListener {

    private ListView listView;
    private CardSetEditUiAdapter cardSetEditUiAdapter;

    private String setId;
    /**
     * Id under which the working copy of the cards is stored; it is derived from setId in onCreate
     * and handed to the reorder and card edit screens through preferences.
     */
    private String tempSetId;
    /**
     * Current hint toggle state; it is reapplied to each new adapter built after a swipe, so the
     * list does not fall back to a different hint state.
     */
    private boolean isHintsVisible = true;
    /**
     * Set while a card edit screen is opening, so onPause keeps the list position that
     * onEditCardRequest just stored instead of overwriting it.
     */
    private boolean isEditRequest;


    /**
     * If isSetCardDataValid rejects the temporary cards, nothing is written and only a dialog is
     * shown. Otherwise set info, then each changed card, then card order are written to the real
     * set between beginTrans and endTrans. Only after that are the temporary rows deleted, sync
     * started and the screen left. isSyncAfterSave decides whether the unsynced toast is shown;
     * canSync decides whether the study process is synced.
     */
    private void saveCurrentSet() {
        if (DatabaseHandler.getInstance().isSetCardDataValid(tempSetId)) {
            JobManager jobManager = App.getInstance().getJobManager();
            DatabaseHandler databaseHandler = DatabaseHandler.getInstance(this);
            databaseHandler.beginTrans();
            Gson gson = new GsonBuilder().create();
            boolean isSyncAfterSave = false;
            boolean canSync = false;
            // Set info is written back only when the info screen stored an edited copy; an empty
            // string means no edited info exists.
            String setEditStr = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
            if (!setEditStr.isEmpty()) {
                SetData setData = gson.fromJson(setEditStr, SetData.class);
                SetData rootSetData = databaseHandler.getSetData(setId);
                int setDataStatus = rootSetData.getSetInfoStatus();
                // Only the editable fields are copied onto the stored set, so its other stored
                // fields are kept; its status is then forced to 3.
                rootSetData.setTitle(setData.getTitle());
                rootSetData.setSubject(setData.getSubject());
                rootSetData.setDescription(setData.getDescription());
                rootSetData.setAccess(setData.getAccess());
                rootSetData.setLangFront(setData.getLangFront());
                rootSetData.setLangBack(setData.getLangBack());
                rootSetData.setLangHint(setData.getLangHint());
                rootSetData.setSetInfoStatus(3);
                databaseHandler.updateSetData(rootSetData);
                // The sync job is queued only when the stored status was not already 3. For
                // example, status 1 queues an UpdateSetJob, while status 3 does not queue a second
                // one.
                if (setDataStatus != 3) {
                    jobManager.addJobInBackground(new UpdateSetJob(setId));
                    isSyncAfterSave = true;
                }
            }
            // Each changed temporary card goes down one of three branches, chosen by its status.
            List<CardData> cardDataList = databaseHandler.getAllCardDataUpdated(tempSetId);
            List<String> deletedCardIds = new ArrayList<>();
            for (CardData cardData : cardDataList) {
                // Status 10 cards are moved to the real setId and inserted with status 3, and each
                // one gets its own AddEditJob.
                if (cardData.getCardStatus() == 10) {
                    cardData.setSetId(setId);
                    cardData.setCardStatus(3);
                    databaseHandler.addCardData(cardData);
                    jobManager.addJobInBackground(new AddEditJob(DbHelper.getCardKeyId(cardData), setId));
                    isSyncAfterSave = true;
                    canSync = true;
                } else if (cardData.getCardStatus() == 11) {
                    // An edit whose real card no longer exists is skipped entirely.
                    CardData rootCardData = databaseHandler.getCardData(setId, cardData.getCardId());
                    if (rootCardData == null) {
                        continue;
                    }
                    int cardStatus = rootCardData.getCardStatus();
                    rootCardData.setFrontStr(cardData.getFrontStr());
                    rootCardData.setBackStr(cardData.getBackStr());
                    rootCardData.setHintStr(cardData.getHintStr());
                    rootCardData.setImageFrontUrl(cardData.getImageFrontUrl());
                    rootCardData.setImageBackUrl(cardData.getImageBackUrl());
                    rootCardData.setImageHintUrl(cardData.getImageHintUrl());
                    rootCardData.setCardStatus(3);
                    rootCardData.setCardOrder(cardData.getCardOrder());
                    databaseHandler.updateCardData(rootCardData);
                    // The fields are still updated when the real card was already at status 3, but
                    // no further job is queued for it.
                    if (cardStatus == 3) {
                        continue;
                    }
                    jobManager.addJobInBackground(new AddEditJob(DbHelper.getCardKeyId(rootCardData), setId));
                    isSyncAfterSave = true;
                } else {
                    // Every other status counts as a deletion. The real card is set to status 6
                    // and its key is collected. canSync is set only when setCardStatus returns a
                    // nonzero result.
                    int result = databaseHandler.setCardStatus(DbHelper.getCardKeyId(setId, cardData.getCardId()), 6);
                    deletedCardIds.add(DbHelper.getCardKeyId(setId, cardData.getCardId()));
                    isSyncAfterSave = true;
                    if (result != 0) {
                        canSync = true;
                    }
                }
            }
            // All deletions are sent in a single MultiDeleteJob rather than one job per card.
            if (deletedCardIds.size() > 0) {
                jobManager.addJobInBackground(new MultiDeleteJob(setId, deletedCardIds));
            }
            // Runs only when the temporary set's order flag is on. Each temporary card's order is
            // copied to the matching real card, and swiped-out cards are skipped. A ReorderJob is
            // queued only if the set's order status is not yet 3. The flag is cleared afterwards.
            if (DbXml.getInstance().getIsCardOrderOn(tempSetId)) {
                List<CardData> cardDataList1 = DatabaseHandler.getInstance().getAllCardDataBySetId(tempSetId);
                for (CardData cardData : cardDataList1) {
                    if (DbHelper.isCardRemovedBySwipe(cardData.getCardStatus())) {
                        continue;
                    }
                    DatabaseHandler.getInstance().updateCardOrder(DbHelper.getCardKeyId(setId, cardData.getCardId()), cardData.getCardOrder());
                }
                canSync = true;
                if (DbXml.getInstance().getSetCardOrderStatus(setId) != 3) {
                    DbXml.getInstance().putSetCardOrderStatus(setId, 3);
                    jobManager.addJobInBackground(new ReorderJob(setId));
                }
                DbXml.getInstance().putIsCardOrderOn(tempSetId, false);
            }
            // The transaction closes before the temporary rows are deleted, so that deletion
            // happens outside it.
            databaseHandler.endTrans();
            databaseHandler.deleteAllCardDataBySetID(tempSetId);
            if (canSync) {
                StudyHelper.syncStudyingProcess();
            }
            if (isSyncAfterSave) {
                ToastUtils.toastUnSyncedMsgIfNeeded();
            }
            // Clearing the stored info means the next edit session starts again from the stored
            // set.
            SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", "");
            NavUtils.navigateUpFromSameTask(this);
        } else {
            // With invalid data the user stays on this screen and no transaction was begun.
            SimpleDialogFragment.getInstance(0, "", getString(R.string.common_fill_all_cards_str))
                    .show(getSupportFragmentManager(), "SimpleDialogFragment");
        }
    }
    /**
     * Moves every temporary card that is in undo status to status 12; this runs before the reorder
     * screen opens.
     */
    private void setUndoCardDataToDelete() {
        List<CardData> cardDataList = DatabaseHandler.getInstance().getAllCardDataInUndoStatus(tempSetId);
        for (CardData cardData : cardDataList) {
            DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(), 12);
        }
    }

    /**
     * The target screen gets the temporary set id, the card id and the side through shared
     * preferences; the intent itself carries no extras.
     */
    private void startEditCardActivity(String cardId, int side) {
        SharedPrefs.getInstance().putString("cram.reorder.set.id", tempSetId);
        SharedPrefs.getInstance().putString("cram.current.set.state.edit.card.id", cardId);
        SharedPrefs.getInstance().putInt("cram.current.card.side.request.edit", side);
        Intent intent = new Intent(this, MultiCardsEditActivity.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; the dialog answers through onSave or onNotSave.
        ConfirmSetDialogFragment.getInstance(getString(R.string.confirm_edit_set_msg))
                .show(getSupportFragmentManager(), "ConfirmSetDialogFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_edit);

        // Cancel shows the same confirmation as Back, while Save saves at once with no
        // confirmation.
        ActivityUtils.initEditSetToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
                ConfirmSetDialogFragment.getInstance(getString(R.string.confirm_edit_set_msg))
                        .show(getSupportFragmentManager(), "ConfirmSetDialogFragment");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_save, 1);
                saveCurrentSet();
            }
        }, R.string.common_edit_set_str, R.string.common_cancel_str, R.string.common_save_str);

        final OpenSansTextView hintsBtn = (OpenSansTextView) findViewById(R.id.set_edit_hints_btn);
        hintsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips isHintsVisible, swaps the button's icon and text color, and
                // pushes the new state into the current adapter.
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

        ImageView reOrderBtn = (ImageView)findViewById(R.id.set_edit_reorder_btn);
        reOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_reorder, 1);
                // Undo-status cards are converted first, then the reorder screen gets the
                // temporary set id through preferences.
                setUndoCardDataToDelete();
                SharedPrefs.getInstance().putString("cram.reorder.set.id", tempSetId);
                Intent intent = new Intent(SetEditActivity.this, CardReorderActivity.class);
                startActivity(intent);
            }
        });

        ImageView addBtn = (ImageView) findViewById(R.id.set_edit_add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_add_card, 1);
                // The fixed string "offline.add.card." is passed where other calls pass a card key
                // built from tempSetId, together with side 0.
                startEditCardActivity("offline.add.card.", 0);
            }
        });

        ImageView setInfoBtn = (ImageView) findViewById(R.id.set_edit_info_btn);
        setInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_set_info, 1);
                String setEditStr = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
                // The stored set is serialized into the preference only when it holds nothing yet,
                // so info already edited in this session survives reopening the info screen.
                if (setEditStr.isEmpty()) {
                    SetData rootSetData = DatabaseHandler.getInstance(SetEditActivity.this).getSetData(setId);
                    Gson gson = new GsonBuilder().create();
                    String str = gson.toJson(rootSetData, SetData.class);
                    SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", str);
                }
                Intent intent = new Intent(SetEditActivity.this, SetEditInfoActivity.class);
                startActivity(intent);
            }
        });

        listView = (ListView) findViewById(R.id.set_edit_cards_list);
        // setId falls back to an empty string when the preference is missing. Cards whose status
        // isCardRemovedBySwipe accepts still get a list item, marked as removed.
        setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        tempSetId = DbHelper.getTempSetId(setId);
        List<CardData> cardDataList = DatabaseHandler.getInstance(this).getAllCardDataBySetId(tempSetId);
        cardSetEditUiAdapter = new CardSetEditUiAdapter(this);
        for (CardData cardData : cardDataList) {
            CardItemData cardItemData = new CardItemData(cardData.getCardId(), cardData.getFrontStr(), cardData.getBackStr(),
                    cardData.getHintStr(), cardData.getImageFrontUrl(), cardData.getImageBackUrl(),
                    cardData.getImageHintUrl(), cardData.getLastModified());
            cardItemData.setIsRemoved(DbHelper.isCardRemovedBySwipe(cardData.getCardStatus()));
            cardSetEditUiAdapter.addItem(cardItemData);
        }
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        listView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Swiping is allowed only while more than 3 cards are available:
                                // with 4 available a swipe is allowed, with 3 it is refused.
                                return cardSetEditUiAdapter.getNumCardAvailable() > 3;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_remove, 1);
                                // Remember the scroll position to restore it after the adapter is replaced
                                int firstVisiblePosition = listView.getFirstVisiblePosition();
                                View v = listView.getChildAt(0);
                                int top = (v == null) ? 0 : v.getTop();
                                DatabaseHandler databaseHandler = DatabaseHandler.getInstance(SetEditActivity.this);
                                // Each swiped card's stored status is mapped through
                                // getCardStatusDeleting and written back to its temporary row.
                                for (int position : reverseSortedPositions) {
                                    String cardId = cardSetEditUiAdapter.getItem(position).getCardId();
                                    int cardStatus = databaseHandler.getCardStatus(DbHelper.getCardKeyId(tempSetId, cardId));
                                    cardStatus = DbHelper.getCardStatusDeleting(cardStatus);
                                    databaseHandler.setCardStatus(DbHelper.getCardKeyId(tempSetId, cardId), cardStatus);
                                }
                                // A fresh adapter is rebuilt from the database rather than edited
                                // in place, so the list shows the stored statuses. The hint state
                                // and the saved scroll offset are then reapplied.
                                cardSetEditUiAdapter = new CardSetEditUiAdapter(SetEditActivity.this);
                                List<CardData> cardDataList = databaseHandler.getAllCardDataBySetId(tempSetId);
                                for (CardData cardData : cardDataList) {
                                    CardItemData cardItemData = new CardItemData(cardData.getCardId(), cardData.getFrontStr(), cardData.getBackStr(),
                                            cardData.getHintStr(), cardData.getImageFrontUrl(), cardData.getImageBackUrl(),
                                            cardData.getImageHintUrl(), cardData.getLastModified());
                                    cardItemData.setIsRemoved(DbHelper.isCardRemovedBySwipe(cardData.getCardStatus()));
                                    cardSetEditUiAdapter.addItem(cardItemData);
                                }
                                cardSetEditUiAdapter.switchHintsView(isHintsVisible);
                                listView.setAdapter(cardSetEditUiAdapter);
                                listView.setSelectionFromTop(firstVisiblePosition, top);
                            }
                        });
        // One listener handles the swipe gestures, and the scroll listener it makes is attached as
        // well.
        listView.setOnTouchListener(touchListener);
        listView.setOnScrollListener(touchListener.makeScrollListener());
        listView.requestDisallowInterceptTouchEvent(true);
        listView.setAdapter(cardSetEditUiAdapter);
        listView.setDivider(null);

        GaTracker.sendScreenView(R.string.screen_edit_card_set);
    }

    @Override
    public void onEditCardRequest(int pos, int side) {
        // The clicked position is stored and isEditRequest is set before the edit screen starts,
        // so onPause leaves this position alone and onResume returns to this card.
        isEditRequest = true;
        SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", pos);
        CardItemData cardItemData = cardSetEditUiAdapter.getItem(pos);
        startEditCardActivity(DbHelper.getCardKeyId(tempSetId, cardItemData.getCardId()), side);
    }

    @Override
    public void onNotSave() {
        // Discards the edit: clears the edited info, deletes every temporary card, clears the
        // order flag, and finishes without navigating up.
        SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", "");
        DatabaseHandler.getInstance(this).deleteAllCardDataBySetID(tempSetId);
        DbXml.getInstance().putIsCardOrderOn(tempSetId, false);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isEditRequest) {
            // When leaving for any reason other than a card edit, the first visible row is saved
            // for onResume.
            SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", listView.getFirstVisiblePosition());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the saved row, or row 0 if none is saved, and then clears isEditRequest for the
        // next pause.
        listView.setSelection(SharedPrefs.getInstance().getInt("cram.current.set.state.edit.list.card.pos", 0));
        isEditRequest = false;
    }

    @Override
    public void onSave() {
        // Saving from the confirm dialog goes through the same validation as the toolbar Save
        // button.
        saveCurrentSet();
    }
}
