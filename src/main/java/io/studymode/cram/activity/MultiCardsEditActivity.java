/*
 * Lets the user page through and edit every card of one set in a ViewPager whose last page is an
 * add-card page, while tracking a per-card status so Done can commit and Cancel can roll back. The
 * set id and the card to open come from SharedPrefs, and card ids are loaded from DatabaseHandler
 * in page order. On each page change the fragment of the page just left saves its data, which
 * marks that card updated. Deleting marks a card 3, or drops it outright if it was inserted this
 * session. Done validates every card and then cleans up the set, while Cancel reverts changed
 * cards and deletes inserted ones.
 */
package io.studymode.cram.activity;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.studymode.cram.R;

import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.fragment.AddCardFragment;
import io.studymode.cram.fragment.CardEditFragment;
import io.studymode.cram.fragment.dialog.AlertDialogFragment;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.ActivityUtils;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.TimeUtils;
import io.studymode.cram.util.ToastUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MultiCardsEditActivity extends AppCompatActivity implements
    AddCardFragment.OnListener, AlertDialogFragment.OnListener {

  /**
   * Card ids in page order: index i is page i, and the adapter is built from this same list.
   */
  private List<String> cardKeyIds;
  private CardEditPagerAdapter cardEditPagerAdapter;
  private InputMethodManager imm;
  /**
   * Page shown first; stays 0 when the focus id is not found.
   */
  private int firstPos;
  /**
   * Page whose fragment saveCardData reads on the next page change, so it must lag one step behind
   * the selection.
   */
  private int prevPos;
  private String setId;
  // card status: 0 unchanged, 1 inserted, 2 updated, 3 deleted
  private LinkedHashMap<String, Integer> cardKeyIdsStatus;
  private ViewPager viewPager;
  private ImageView deleteBtn;

  @Override
  public void onAddCard(int fieldType) {
    GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_add, 1);
    // Index of the add-card page before adding, which becomes the new card's page: with 5 cards
    // the count is 6, so nextPos is 5, and after adding, the card sits at 5 and the add page at 6.
    int nextPos = cardEditPagerAdapter.getCount() - 1;
    cardEditPagerAdapter.addNewCard(fieldType);
    refreshViewPager(nextPos);
    if (fieldType <= 2) {
      imm.toggleSoftInput(1, InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  @Override
  public void onBackPressed() {
    handleCancelRequest();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_multi_cards_edit);
    ActivityUtils.initEditCardToolbar(this, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GaTracker.sendEvent(R.string.cat_navigation, R.string.action_cancel, 1);
        handleCancelRequest();
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        GaTracker.sendEvent(R.string.cat_navigation, R.string.action_done, 1);
        handleDoneAction();
      }
    });

    imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    cardKeyIdsStatus = new LinkedHashMap<>();

    // Both keys fall back to an empty string, so a missing focus id matches no card.
    setId = SharedPrefs.getInstance().getString("cram.reorder.set.id", "");
    String cardKeyIdToFocus = SharedPrefs.getInstance().getString("cram.current.set.state.edit.card.id", "");
    cardKeyIds = DatabaseHandler.getInstance().getAllCardKeyIdWithNoUndoStatus(setId);

    // Every loaded card starts unchanged (0), and the card matching the focus id sets the starting
    // page.
    for (int i = 0; i < cardKeyIds.size(); i ++) {
      cardKeyIdsStatus.put(cardKeyIds.get(i), 0);
      if (cardKeyIds.get(i).equals(cardKeyIdToFocus)) {
        firstPos = i;
        prevPos = i;
      }
    }

    // This key opens a fresh card: its index is the current size, set before getAddNewCardKeyId
    // appends it.
    if (cardKeyIdToFocus.equals("offline.add.card.")) {
      firstPos = cardKeyIds.size();
      prevPos = cardKeyIds.size();
      getAddNewCardKeyId();
    }

    // Built only after the list is final, because the constructor reads firstPos and makes one
    // fragment per id.
    cardEditPagerAdapter = new CardEditPagerAdapter(getSupportFragmentManager(), cardKeyIds);

    deleteBtn = (ImageView) findViewById(R.id.action_bar_card_edit_delete_btn);
    deleteBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Action code 2 comes back through onDialogPositiveClick and deletes the current page.
        AlertDialogFragment popupDialog = AlertDialogFragment.getInstance(2, "",
            getResources().getString(R.string.alert_dialog_delete_card_str));
        popupDialog.show(getSupportFragmentManager(), "SimpleDialogFragment");
      }
    });

    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(cardEditPagerAdapter);
    viewPager.setCurrentItem(firstPos);
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int currentPos) {
        AppLog.dJob("OnPageSelected");
        // hide the keyboard on the trailing add-card page
        if (currentPos == cardEditPagerAdapter.getCount()-1) {
          imm.hideSoftInputFromWindow(viewPager.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Must run before prevPos is updated, since it saves the page being left.
        saveCardData();
        invalidateDisplay(currentPos, true);
        prevPos = currentPos;
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });
    invalidateDisplay(firstPos, false);
    GaTracker.sendScreenView(R.string.screen_edit_multi_cards);
  }

  @Override
  public void onDialogPositiveClick(int actionCode) {
    // Codes match the dialogs opened here: 3 from handleCancelRequest, 2 from the delete button.
    switch (actionCode) {
      case 3:
        handleCancelAction();
        break;

      case 2:
        handleDeleteAction(viewPager.getCurrentItem());
        break;

      default:
        break;
    }
  }

  /**
   * Runs only after every card passed validation; cards flagged deleted get status 12, then card
   * data stored under DbHelper.getOrgSetId(setId) is removed.
   */
  private void cleanUpSet() {
    for (String cardKeyId : cardKeyIdsStatus.keySet()) {
      if (cardKeyIdsStatus.get(cardKeyId) == 3) {
        DatabaseHandler.getInstance(this).setCardStatus(cardKeyId, 12);
      }
    }
    DatabaseHandler.getInstance().deleteAllCardDataBySetID(DbHelper.getOrgSetId(setId));
  }

  /**
   * Reads each card back from the database, so unsaved edits on screen are not checked; returns
   * the first failing index, or -1.
   */
  private int getCardInvalidPos() {
    for (int i=0; i<cardKeyIds.size(); i ++) {
      if (!DatabaseHandler.getInstance().getCardData(cardKeyIds.get(i)).isValidData()) {
        return i;
      }
    }
    return -1;
  }

  private int getNumOfCards() {
    // Excludes the trailing add-card page.
    return cardEditPagerAdapter.getCount()-1;
  }

  /**
   * Updated and deleted cards go back to their original data, inserted cards are removed, and
   * unchanged cards are left alone.
   */
  private void handleCancelAction() {
    for (String cardKeyId : cardKeyIdsStatus.keySet()) {
      if (cardKeyIdsStatus.get(cardKeyId) == 3 || cardKeyIdsStatus.get(cardKeyId) == 2) {
        AppLog.d("Card Key Id " + cardKeyId + " get reversed");
        DatabaseHandler.getInstance().reverseCardDataToOrig(cardKeyId, setId);
      }
      if (cardKeyIdsStatus.get(cardKeyId) == 1) {
        DatabaseHandler.getInstance().deleteCardData(cardKeyId);
      }
    }
    NavUtils.navigateUpFromSameTask(this);
  }

  private void handleCancelRequest() {
    // Confirmation is asked only when that derived set id has cards; with zero the cancel happens
    // at once.
    long numOfCards = DatabaseHandler.getInstance().getNumOfCardsBySetId(DbHelper.getOrgSetId(setId));
    if (numOfCards > 0) {
      AlertDialogFragment.getInstance(3, "",
          getResources().getString(R.string.alert_dialog_cancel_multi_edit_str))
          .show(getSupportFragmentManager(), "SimpleDialogFragment");
    } else {
      handleCancelAction();
    }
  }

  private void handleDeleteAction(int currentPos) {
    int lastPos = cardKeyIds.size()-1;
    String cardKeyId = cardKeyIds.get(currentPos);
    // A card inserted this session has nothing to revert, so it is deleted now and forgotten; an
    // existing card is only flagged 3 for Done or Cancel.
    if (cardKeyIdsStatus.get(cardKeyId) == 1) {
      DatabaseHandler.getInstance().deleteCardData(cardKeyId);
      cardKeyIdsStatus.remove(cardKeyId);
    } else {
      cardKeyIdsStatus.put(cardKeyIds.get(currentPos), 3);
    }
    cardKeyIds.remove(currentPos);
    cardEditPagerAdapter = new CardEditPagerAdapter(getSupportFragmentManager(), cardKeyIds);
    // Deleting the last card would land on the add-card page, so step back one: with 5 cards,
    // deleting index 4 shows index 3.
    if (currentPos == lastPos) {
      currentPos = currentPos - 1;
    }
    refreshViewPager(currentPos);
  }

  private void handleDoneAction() {
    // Saves the visible page first so the database check sees its latest text.
    saveCardData();
    int pos = getCardInvalidPos();
    if (pos == -1) {
      // good
      cleanUpSet();
      NavUtils.navigateUpFromSameTask(this);
    } else {
      // invalid data
      ToastUtils.toastMsgInShort(getString(R.string.card_filled_in, String.valueOf(pos + 1)));
      viewPager.setCurrentItem(pos);
    }
  }

  /**
   * Card pages get their 1-based position and total, plus the delete button only when more than 3
   * cards exist; the add-card page always hides it.
   */
  private void invalidateDisplay(int currentPos, boolean focusFrontEt) {
    int numOfCards = getNumOfCards();
    if (currentPos < numOfCards) {
      ((CardEditFragment) cardEditPagerAdapter.getItem(currentPos)).updateCardText(
          currentPos + 1, numOfCards, focusFrontEt);
      if (numOfCards <= 3) {
        deleteBtn.setVisibility(View.GONE);
      } else {
        deleteBtn.setVisibility(View.VISIBLE);
      }
    } else if (currentPos == numOfCards) {
      deleteBtn.setVisibility(View.GONE);
    }
  }

  private void saveCardData() {
    if (prevPos < getNumOfCards()) {
      // Uses the fragment the pager actually attached; if it was already destroyed, nothing is
      // saved.
      CardEditFragment cardEditFragment = cardEditPagerAdapter.getRegisteredFragment(prevPos);
      if (cardEditFragment != null) {
        // Inserted cards keep status 1 so Cancel deletes them instead of reverting.
        if (cardEditFragment.saveCardData() && cardKeyIdsStatus.get(cardKeyIds.get(prevPos)) != 1) {
          cardKeyIdsStatus.put(cardKeyIds.get(prevPos), 2);
        }
      }
    }
  }

  public void refreshViewPager(int currentPos) {
    // Detaching and re-setting the adapter makes the pager rebuild all pages after the card list
    // changes.
    viewPager.removeAllViews();
    viewPager.setAdapter(null);
    viewPager.setAdapter(cardEditPagerAdapter);
    viewPager.setCurrentItem(currentPos);
    invalidateDisplay(currentPos, true);
  }

  public String getAddNewCardKeyId() {
    String timeStr = TimeUtils.getSystemTimeInString();
    String cardKeyId = DbHelper.getCardKeyId(setId, timeStr);
    // The new card is ordered one past the current maximum for the set.
    int cardOrder = DatabaseHandler.getInstance().getMaxCardOrder(setId) + 1;
    CardData cardData = new CardData(cardKeyId, timeStr, null, null, null,
        null, null, null, TimeUtils.getDeviceTimeStampAsStringInPST(),
        10, setId, null, cardOrder, null, null, null,
        null, null, null, null, 0, 0,
    0);
    // Stored at once with status 1, so Cancel deletes it and Done validates it.
    DatabaseHandler.getInstance().addCardData(cardData);
    cardKeyIds.add(cardKeyId);
    cardKeyIdsStatus.put(cardKeyId, 1);
    return cardKeyId;
  }

  /**
   * Holds one CardEditFragment per card plus one trailing AddCardFragment; registeredFragments
   * maps positions to currently attached card fragments.
   */
  private class CardEditPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<CardEditFragment> fragments;
    private AddCardFragment addCardFragment;
    private SparseArray<CardEditFragment> registeredFragments = new SparseArray<>();


    public CardEditPagerAdapter(FragmentManager fm, List<String> cardKeyIds) {
      super(fm);
      fragments = new ArrayList<>();
      addCardFragment = new AddCardFragment();
      // Only the first shown card opens on the side stored in prefs; the rest get -1.
      int currentSide = SharedPrefs.getInstance().getInt("cram.current.card.side.request.edit", 0);
      for (int i = 0; i < cardKeyIds.size(); i ++) {
        String cardKeyId = cardKeyIds.get(i);
        if (i == firstPos) {
          fragments.add(CardEditFragment.getInstance(cardKeyId, currentSide, i+1, cardKeyIds.size()));
        } else {
          fragments.add(CardEditFragment.getInstance(cardKeyId, -1, i+1, cardKeyIds.size()));
        }
      }
    }

    public void addNewCard(int side) {
      String cardId = getAddNewCardKeyId();
      // getAddNewCardKeyId has already appended the id, so fragments and cardKeyIds stay the same
      // length, and the new card is numbered as the last of the new total.
      fragments.add(CardEditFragment.getInstance(cardId, side, fragments.size() + 1, fragments.size() + 1));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Unregistered so saveCardData never writes through a destroyed fragment.
      registeredFragments.remove(position);
      super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
      // Plus one for the add-card page.
      return fragments.size() + 1;
    }

    @Override
    public Fragment getItem(int position) {
      if (position == getCount() -1) {
        return addCardFragment;
      } else {
        return fragments.get(position);
      }
    }

    public CardEditFragment getRegisteredFragment(int position) {
      return registeredFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      // Only card pages are registered, so getRegisteredFragment never returns the add-card page.
      if (fragment instanceof CardEditFragment) {
        CardEditFragment cardEditFragment = (CardEditFragment) fragment;
        registeredFragments.put(position, cardEditFragment);
      }
      return fragment;
    }
  }
}
