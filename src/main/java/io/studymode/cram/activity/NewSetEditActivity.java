/*
 * Lets the user edit the cards of the set whose id is stored in SharedPrefs, then either commit or
 * discard the whole set. onCreate loads the set's cards from DatabaseHandler into a
 * CardSetEditUiAdapter and wires the toolbar, hints, reorder, add, info and swipe-to-remove
 * controls. Other screens get their inputs through SharedPrefs keys rather than intent extras.
 * Swiping only changes card statuses in the database and rebuilds the list; saveCurrentSet later
 * deletes the marked cards, rewrites statuses and queues an AddSetJob. Back and cancel both open a
 * confirm dialog whose answer arrives as onSave or onNotSave, and onNotSave deletes the set
 * together with all its cards.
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
import com.studymode.cram.R;

import io.studymode.cram.adapter.CardSetEditUiAdapter;
import io.studymode.cram.base.CardItemData;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.dialog.ConfirmSetDialogFragment;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.job.AddSetJob;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.ActivityUtils;
import io.studymode.cram.util.App;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.SwipeDismissListViewTouchListener;

import java.util.List;

public class NewSetEditActivity extends AppCompatActivity implements CardSetEditUiAdapter.OnListener,
    ConfirmSetDialogFragment.OnListener {
  /**
   * Replaced by a fresh instance after every swipe, so the listeners read this field each time
   * instead of keeping a reference to an old adapter.
   */
  private CardSetEditUiAdapter cardSetEditUiAdapter;

  /**
   * Set by onEditCardRequest so the following onPause keeps the tapped card's saved position
   * instead of overwriting it with the first visible row; onResume clears it again.
   */
  private boolean isEditRequest;

  private ListView listView;

  /**
   * Read once in onCreate from the current-studying-set pref; every database call here and every
   * pref handed to child screens uses this id.
   */
  private String setId;

  /**
   * Starts true; the swipe rebuild reapplies it to the new adapter, which would otherwise lose the
   * user's choice.
   */
  private boolean isHintsVisible = true;

  @Override
  public void onBackPressed() {
    ConfirmSetDialogFragment.getInstance(getString(R.string.confirm_new_set_msg)).show(
        getSupportFragmentManager(), "ConfirmSetDialogFragment");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_edit);

    ActivityUtils.initEditSetToolbar(this, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Cancel behaves exactly like the back key and opens the same confirm dialog.
        GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
        ConfirmSetDialogFragment.getInstance(getString(R.string.confirm_new_set_msg)).show(
            getSupportFragmentManager(), "ConfirmSetDialogFragment");
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GaTracker.sendEvent(R.string.cat_navigation, R.string.action_save, 1);
        saveCurrentSet();
      }
    }, R.string.common_edit_set_str, R.string.common_cancel_str, R.string.common_save_str);

    final OpenSansTextView hintsBtn = (OpenSansTextView) findViewById(R.id.set_edit_hints_btn);
    hintsBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Flips the hint state, swaps the button's icon and text colour to match, then pushes the
        // new state to the adapter.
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

    ImageView reorderBtn = (ImageView) findViewById(R.id.set_edit_reorder_btn);
    reorderBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GaTracker.sendEvent(R.string.cat_features, R.string.action_reorder, 1);
        // Cards in undo status are deleted before the reorder screen opens, so they are not
        // carried into the reordering.
        deleteAllUndoCardDatas();
        // The reorder screen gets the set id only through this pref key.
        SharedPrefs.getInstance().putString("cram.reorder.set.id", setId);
        Intent intent = new Intent(NewSetEditActivity.this, NewCardReorderActivity.class);
        startActivity(intent);
      }
    });

    ImageView addBtn = (ImageView) findViewById(R.id.set_edit_add_btn);
    addBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GaTracker.sendEvent(R.string.cat_features, R.string.action_add_card, 1);
        // Adding passes this fixed string in place of a card key id, with side 0.
        startEditCardActivity("offline.add.card.", 0);
      }
    });

    ImageView infoBtn = (ImageView) findViewById(R.id.set_edit_info_btn);
    infoBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GaTracker.sendEvent(R.string.cat_features, R.string.action_set_info, 1);
        // The set info is cached as JSON only when nothing is cached yet, so later openings keep
        // what the info screen left there; saveCurrentSet copies the fields back from this same
        // key.
        String tmpStudyingSetStr = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
        if (tmpStudyingSetStr.isEmpty()) {
          SetData setData = DatabaseHandler.getInstance().getSetData(setId);
          String jsonInString = new GsonBuilder().create().toJson(setData, SetData.class);
          SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", jsonInString);
        }
        Intent intent = new Intent(NewSetEditActivity.this, SetEditInfoActivity.class);
        startActivity(intent);
      }
    });

    listView = (ListView) findViewById(R.id.set_edit_cards_list);

    setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
    AppLog.d("Set ID " + setId);

    List<CardData> cardDataList = DatabaseHandler.getInstance(
        NewSetEditActivity.this).getAllCardDataBySetId(setId);

    cardSetEditUiAdapter = new CardSetEditUiAdapter(NewSetEditActivity.this);
    for (CardData cardData : cardDataList) {
      CardItemData cardItemData = new CardItemData(cardData.getCardId(),
          cardData.getFrontStr(), cardData.getBackStr(), cardData.getHintStr(),
          cardData.getImageFrontUrl(), cardData.getImageBackUrl(), cardData.getImageHintUrl(),
          cardData.getLastModified());
      // Statuses 20..26 mark a card as removed.
      int cardStatus = cardData.getCardStatus();
      cardItemData.setIsRemoved(20 <= cardStatus && cardStatus <= 26);
      cardSetEditUiAdapter.addItem(cardItemData);
    }

    SwipeDismissListViewTouchListener touchListener =
        new SwipeDismissListViewTouchListener(
            listView,
            new SwipeDismissListViewTouchListener.DismissCallbacks() {
              @Override
              public boolean canDismiss(int position) {
                // Swiping is allowed only while the adapter reports more than 3 available cards:
                // at 4 a swipe goes through, and at 3 it is refused.
                return cardSetEditUiAdapter.getNumCardAvailable() > 3;
              }

              @Override
              public void onDismiss(final ListView listView, int[] reverseSortedPositions) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_remove, 1);
                // The first visible row's index and its pixel offset are taken before the adapter
                // is replaced and restored by setSelectionFromTop at the end, so the list does not
                // jump back to the top.
                int firstVisibleItem = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();

                DatabaseHandler databaseHandler = DatabaseHandler.getInstance();

                // Swiped cards are not deleted here: each card's stored status is converted by
                // getCardStatusDeleting and written back under its set-and-card key; the actual
                // deletion waits for saveCurrentSet.
                for (int position : reverseSortedPositions) {
                  String cardId = cardSetEditUiAdapter.getItem(position).getCardId();
                  int cardStatus = databaseHandler.getCardStatus(DbHelper.getCardKeyId(setId, cardId));
                  cardStatus = DbHelper.getCardStatusDeleting(cardStatus);
                  databaseHandler.setCardStatus(DbHelper.getCardKeyId(setId, cardId), cardStatus);
                }

                // Instead of editing rows in place, the whole list is rebuilt from the database,
                // so each removed flag comes from the statuses just written.
                cardSetEditUiAdapter = new CardSetEditUiAdapter(NewSetEditActivity.this);
                List<CardData> cardDataList = databaseHandler.getAllCardDataBySetId(setId);
                for (CardData cardData : cardDataList) {
                  CardItemData cardItemData = new CardItemData(cardData.getCardId(),
                      cardData.getFrontStr(), cardData.getBackStr(), cardData.getHintStr(),
                      cardData.getImageFrontUrl(), cardData.getImageBackUrl(),
                      cardData.getImageHintUrl(), cardData.getLastModified());
                  cardItemData.setIsRemoved(DbHelper.isCardRemovedBySwipe(cardData.getCardStatus()));
                  cardSetEditUiAdapter.addItem(cardItemData);
                }

                // The new adapter starts without the hint state, so the current toggle is applied
                // before it is attached.
                cardSetEditUiAdapter.switchHintsView(isHintsVisible);
                listView.setAdapter(cardSetEditUiAdapter);
                listView.setSelectionFromTop(firstVisibleItem, top);
              }
            }
        );
    listView.setOnTouchListener(touchListener);
    listView.setOnScrollListener(touchListener.makeScrollListener());
    listView.requestDisallowInterceptTouchEvent(true);
    listView.setAdapter(cardSetEditUiAdapter);
    listView.setDivider(null);
  }

  @Override
  public void onEditCardRequest(int position, int cardSide) {
    // Marks this pause as an edit request, so onPause leaves the position stored on the next line
    // untouched.
    isEditRequest = true;
    // Stores the tapped card's position, and onResume scrolls back to it after the edit.
    SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos", position);
    String cardKeyId = DbHelper.getCardKeyId(setId,
        cardSetEditUiAdapter.getItem(position).getCardId());
    startEditCardActivity(cardKeyId, cardSide);
  }

  @Override
  public void onNotSave() {
    // Discarding removes both the set record and all of its cards before the activity closes.
    DatabaseHandler.getInstance().deleteSetData(setId);
    DatabaseHandler.getInstance().deleteAllCardDataBySetID(setId);
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (!isEditRequest) {
      // Stores the scroll position for onResume, except when an edit request has already stored
      // the tapped card's position.
      SharedPrefs.getInstance().putInt("cram.current.set.state.edit.list.card.pos",
          listView.getFirstVisiblePosition());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restores the position saved by onPause or onEditCardRequest, or 0 when nothing is stored.
    listView.setSelection(SharedPrefs.getInstance().getInt(
        "cram.current.set.state.edit.list.card.pos", 0));
    isEditRequest = false;
  }

  @Override
  public void onSave() {
    saveCurrentSet();
  }

  private void deleteAllUndoCardDatas() {
    DatabaseHandler databaseHandler = DatabaseHandler.getInstance();
    List<CardData> undoCardDatas = databaseHandler.getAllCardDataInUndoStatus(setId);
    for (CardData cardData : undoCardDatas) {
      databaseHandler.deleteCardData(cardData.getCardKeyId());
    }
  }

  private void startEditCardActivity(String cardKeyId, int cardSide) {
    SharedPrefs.getInstance().putString("cram.reorder.set.id", setId);
    // The card editor receives the set id, the card key and the requested side only through these
    // three pref keys.
    SharedPrefs.getInstance().putString("cram.current.set.state.edit.card.id", cardKeyId);
    SharedPrefs.getInstance().putInt("cram.current.card.side.request.edit", cardSide);
    Intent intent = new Intent(this, NewMultiCardsEditActivity.class);
    startActivity(intent);
  }

  private void saveCurrentSet() {
    // The set is saved only when its cards pass isSetCardDataValid; otherwise a dialog asks the
    // user to fill all cards and nothing is written.
    if (DatabaseHandler.getInstance().isSetCardDataValid(setId)) {

      Gson gson = new GsonBuilder().create();
      String tmpStudyingSetStr = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");

      // Write new data from local cache to DB
      if (!tmpStudyingSetStr.isEmpty()) {
        // Only the seven editable info fields are copied onto the stored record; its other fields
        // keep their database values.
        SetData tmpStudyingSet = gson.fromJson(tmpStudyingSetStr, SetData.class);
        SetData setData = DatabaseHandler.getInstance().getSetData(setId);
        setData.setTitle(tmpStudyingSet.getTitle());
        setData.setSubject(tmpStudyingSet.getSubject());
        setData.setDescription(tmpStudyingSet.getDescription());
        setData.setAccess(tmpStudyingSet.getAccess());
        setData.setLangFront(tmpStudyingSet.getLangFront());
        setData.setLangBack(tmpStudyingSet.getLangBack());
        setData.setLangHint(tmpStudyingSet.getLangHint());

        DatabaseHandler.getInstance().updateSetData(setData);
      }

      // The card deletions and status changes below run between beginTrans and endTrans.
      DatabaseHandler.getInstance().beginTrans();
      List<CardData> currentCardDataList = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
      for (CardData cardData : currentCardDataList) {
        // Cards marked by swiping are deleted permanently only here, when the set is saved.
        if (DbHelper.isCardRemovedBySwipe(cardData.getCardStatus())) {
          DatabaseHandler.getInstance().deleteCardData(cardData.getCardKeyId());
        }
      }

      // Cards of the new set returned for status 12 are deleted; after that, those returned for
      // status 10 are moved to status 3.
      currentCardDataList = DatabaseHandler.getInstance().getAllCardDataFromNewSet(
          setId, 12);
      for (CardData cardData : currentCardDataList) {
        DatabaseHandler.getInstance().deleteCardData(cardData.getCardKeyId());
      }

      currentCardDataList = DatabaseHandler.getInstance().getAllCardDataFromNewSet(
          setId, 10);
      for (CardData cardData : currentCardDataList) {
        DatabaseHandler.getInstance().setCardStatus(cardData.getCardKeyId(),
            3);
      }

      // Last, the set's status info and status are updated, before the transaction is ended.
      DatabaseHandler.getInstance().updateSetStatusInfo(setId, 3);
      DatabaseHandler.getInstance().updateSetStatus(setId, 6);
      DatabaseHandler.getInstance().endTrans();

      ToastUtils.toastUnSyncedMsgIfNeeded();

      // The job is added in the background, so navigating up does not wait for it.
      App.getInstance().getJobManager().addJobInBackground(new AddSetJob(setId));

      NavUtils.navigateUpFromSameTask(NewSetEditActivity.this);
    } else {
      SimpleDialogFragment.getInstance(0,
          "", getString(R.string.common_fill_all_cards_str))
          .show(getSupportFragmentManager(), "SimpleDialogFragment");
    }

  }
}
