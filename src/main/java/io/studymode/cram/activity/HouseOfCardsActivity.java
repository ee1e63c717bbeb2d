/*
 * Hosts the study screen for the current set: one of four fragments (cards, memorize, cram, games)
 * fills the content frame, and a drop-down tabs menu chooses which. The menu is a TabsView parked
 * above the screen at minus its own height; opening it slides it to y 0 and pushes the content
 * frame down by that height. The saved tab position and the show-menu flag live in ModePrefs,
 * while the studying set id, favorite state and edit rights live in SharedPrefs. Callbacks from
 * child fragments are forwarded to whichever fragment sits in content_frame, by cast. Favorite
 * toggling and edit-data preparation run as headless fragment tasks that report back through
 * onPostExecute and onFinishPrepEditDataTask.
 */
package io.studymode.cram.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.studymode.cram.R;

import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.CardsFragment;
import io.studymode.cram.fragment.GamesFragment;
import io.studymode.cram.fragment.dialog.AlertDialogFragment;
import io.studymode.cram.fragment.study.CramFragment;
import io.studymode.cram.fragment.study.CramLandFragment;
import io.studymode.cram.fragment.study.CramResultFragment;
import io.studymode.cram.fragment.study.CramSubResultFragment;
import io.studymode.cram.fragment.study.CramWrapperFragment;
import io.studymode.cram.fragment.study.MemFragment;
import io.studymode.cram.fragment.study.MemLandFragment;
import io.studymode.cram.fragment.study.MemResultFragment;
import io.studymode.cram.fragment.study.MemSubResultFragment;
import io.studymode.cram.fragment.study.MemWrapperFragment;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.task.HttpModifyUserDataFragTask;
import io.studymode.cram.task.PrepEditDataFragTask;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.view.ContentLayout;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.TabsView;

/**
 * Implements the listener and task-callback interfaces of every fragment and task it hosts, so
 * each one reaches its wrapper fragment through this activity.
 */
public class HouseOfCardsActivity extends AppCompatActivity implements CardsFragment.OnListener,
        AlertDialogFragment.OnListener, MemFragment.OnListener, MemLandFragment.OnListener,
        MemSubResultFragment.OnListener, MemResultFragment.OnListener,
        CramFragment.OnListener, CramLandFragment.OnListener, CramSubResultFragment.OnListener,
        CramResultFragment.OnListener, HttpModifyUserDataFragTask.TaskCallbacks,
        PrepEditDataFragTask.TaskCallbacks {

    private AudioManager audioManager;

    private Toolbar toolbar;
    private OpenSansTextView tabsTitleBtn;
    private TabsView tabsView;
    private ContentLayout contentFrame;

    /**
     * Set once in onWindowFocusChanged; until then it is 0, so open and close animate to y 0 only.
     */
    private int tabsViewHeight;
    /**
     * Set to false when the current set has no cards; the title button then ignores clicks.
     */
    private boolean navBarEnable = true;
    /**
     * onWindowFocusChanged fires on every focus change, so this limits measuring and the auto-open
     * to the first call.
     */
    private boolean hasMeasured = false;

    public HouseOfCardsActivity() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house_of_cards);

        toolbar = findViewById(R.id.tabs_toolbar);
        tabsTitleBtn = findViewById(R.id.action_bar_menu_tabs_title_btn);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setElevation(0);
        }

        tabsView = findViewById(R.id.menu_tabs_view);
        contentFrame = findViewById(R.id.content_frame);

        tabsTitleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!navBarEnable) {
                    return;
                }

                // Hide keyboard.
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Dismisses any open soft keyboard before the content slides.
                imm.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);

                // A y other than 0 means the menu is parked off screen, so the button opens it; at
                // y 0 it is open and the button closes it.
                if (tabsView.getY() != 0) {
                    openNavMenu();
                } else {
                    closeNavMenu();
                }
            }
        });

        tabsView.setView(0, new TabsView.OnTabsListener() {
            @Override
            public void onClick(final int pos) {
                // Any tab click closes the menu; tapping the tab already shown does not rebuild
                // its fragment.
                closeNavMenu();
                if (pos != ModePrefs.getInstance().getInt("cram.current.tab.pos", 0)) {
                    selectFragment(pos);
                }
            }
        });

        // Restores the last tab from prefs, defaulting to 0, the cards tab.
        selectFragment(ModePrefs.getInstance().getInt("cram.current.tab.pos", 0));

        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With the menu closed, returning false lets the content handle the touch; with it
                // open, the touch only closes the menu and is consumed.
                if (tabsView.getY() != 0) {
                    return false;
                } else {
                    closeNavMenu();
                    return true;
                }
            }
        });

        // Disable the tabs menu when the set has no cards.
        String currentSetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        long numOfCards = DatabaseHandler.getInstance().getNumOfCardsBySetId(currentSetId);
        // An empty set disables the menu and clears the show flag, so onWindowFocusChanged will
        // not auto-open it.
        if (numOfCards == 0) {
            navBarEnable = false;
            ModePrefs.getInstance().putBoolean("cram.show.tab", false);
        }

        prepOnCreate();

        // Used by the volume hardware keys.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Snaps the menu shut without animation, so the screen shows it closed on return.
        closeNavMenuInstantly();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasMeasured) {
            // The height is only known once layout has run; for example a height of 120 parks the
            // menu at y -120.
            tabsViewHeight = tabsView.getHeight();
            tabsView.setY(-tabsViewHeight);

            // The show flag (default true) is cleared as it is read, so the menu opens by itself
            // only while the flag remains set.
            if (ModePrefs.getInstance().getBoolean("cram.show.tab", true)) {
                ModePrefs.getInstance().putBoolean("cram.show.tab", false);
                openNavMenu();
            }
            hasMeasured = true;
        }
    }

    private void openNavMenu() {
        int pos = ModePrefs.getInstance().getInt("cram.current.tab.pos", 0);
        // Refreshes the tabs view with the saved position before it slides in.
        tabsView.invalidate(pos);
        tabsView.animate().y(0).start();
        contentFrame.animate().y(tabsViewHeight).start();
        // Flags the content layout while the menu is open; both close paths clear it.
        contentFrame.setHandle(true);
    }

    private void closeNavMenu() {
        tabsView.animate().y(-tabsViewHeight).start();
        contentFrame.animate().y(0).start();
        contentFrame.setHandle(false);
    }

    /**
     * Same end state as closeNavMenu but applied at once, with no animation.
     */
    private void closeNavMenuInstantly() {
        tabsView.setY(-tabsViewHeight);
        contentFrame.setY(0);
        contentFrame.setHandle(false);
    }

    private void selectFragment(int pos) {
        // pos indexes R.array.menu_tabs_array, so it must lie within that array.
        tabsTitleBtn.setText(getResources().getStringArray(R.array.menu_tabs_array)[pos]);
        Fragment fragment = null;
        switch (pos) {
            case 0:
                fragment = new CardsFragment();
                break;

            case 1:
                // The memorize and cram tabs count as studying the set and set action bar
                // visibility by orientation.
                addSetToRecentlyStudied();
                fragment = new MemWrapperFragment();
                invalidateActionBar();
                break;

            case 2:
                addSetToRecentlyStudied();
                fragment = new CramWrapperFragment();
                invalidateActionBar();
                break;

            case 3:
                fragment = new GamesFragment();
                break;

            default:
                break;
        }

        // Save navigation position.
        ModePrefs.getInstance().putInt("cram.current.tab.pos", pos);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out);
        ft.replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Memorize callbacks rely on tab 1 being shown, since getMemWrapperFragment casts whatever is
     * in content_frame.
     */
    @Override
    public void onShowMemorizeNextRound() {
        getMemWrapperFragment().showNextRound();
    }

    @Override
    public void onShowMemorizeRoundWithIndex(int roundIndex) {
        getMemWrapperFragment().showRoundByIndex(roundIndex);
    }

    @Override
    public void onHandleRightWrongResult(int rightCount, int wrongCount) {
        getMemWrapperFragment().showRightWrongFragment(rightCount, wrongCount);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cram callbacks rely on tab 2 being shown, since getCramWrapperFragment casts the fragment in
     * content_frame.
     */
    @Override
    public void onGoToNextBucket(int nextBucketNum) {
        getCramWrapperFragment().handleGoToNextBucket(nextBucketNum);
    }

    @Override
    public void onFinishCramMode() {
        getCramWrapperFragment().handleFinishCramMode();
    }

    @Override
    public void onHandleBucketResult(int right, int wrong, int currentBucketNum, int nextBucketNum) {
        getCramWrapperFragment().handleBucketResult(right, wrong, currentBucketNum, nextBucketNum);
    }

    @Override
    public void onStartOverCram() {
        getCramWrapperFragment().handleStartOverCram();
    }

    @Override
    public void onStartOverMemorizeForSafety() {
        getMemWrapperFragment().startOverForSafety();
    }

    @Override
    public void onStartOverCramForSafety() {
        getCramWrapperFragment().startOverForSafety();
    }

    public MemWrapperFragment getMemWrapperFragment() {
        // Returns the fragment placed by the last selectFragment; the cast fails if another tab's
        // fragment is there.
        return (MemWrapperFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public CramWrapperFragment getCramWrapperFragment() {
        return (CramWrapperFragment)
                getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public CardsFragment getCardsFragment() {
        return (CardsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Override
    public void onHandleFavRequest() {
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
        String currentStudyingSetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        // The request uses the server-side id mapped from the local set id, not the local id.
        String onlineId = SharedPrefs.getInstance().getSetOnlineId(currentStudyingSetId);
        String url = UrlBuilder.getModifyFavoriteSetUrl(userId, onlineId);

        // The same URL serves both directions; type 8 means unfavorite and type 7 favorite, and
        // onPostExecute reads that type back to update local state. When the network check fails
        // nothing is sent.
        if (SharedPrefs.getInstance().isCurrentSetFav()) { // Do unfav.
            if (NetworkManager.isNetworkAvailableWithToast(this)) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_remove_fav, 1);

                int type = 8;
                HttpModifyUserDataFragTask task =
                        HttpModifyUserDataFragTask.getInstance(url, type);
                // Added as a headless fragment tagged "httpTask"; its result arrives in
                // onPostExecute.
                getSupportFragmentManager().beginTransaction()
                        .add(task, "httpTask").commit();
            }
        } else { // Do Fav.
            if (NetworkManager.isNetworkAvailableWithToast(this)) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_add_fav, 1);

                int type = 7;
                HttpModifyUserDataFragTask task =
                        HttpModifyUserDataFragTask.getInstance(url, type);
                getSupportFragmentManager().beginTransaction()
                        .add(task, "httpTask").commit();
            }
        }
    }

    @Override
    public void onLightOnRequest() {
        // Restores the normal toolbar color, page background and menu button that
        // onLightOffRequest removes.
        tabsTitleBtn.setVisibility(View.VISIBLE);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.app_primary));
        getWindow().getDecorView()
                .setBackgroundColor(ContextCompat.getColor(this, R.color.background_for_cards));
    }

    @Override
    public void onLightOffRequest() {
        // Hiding the title button also removes the only way to open the tabs menu until the light
        // is turned back on.
        tabsTitleBtn.setVisibility(View.GONE);
        toolbar.setBackgroundColor(Color.BLACK);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onStartViewCardActivity(int position) {
        // Resets the audio mode to 0 before opening the single-card viewer; position is not passed
        // on.
        ModePrefs.getInstance().putInt("cramaudio.mode", 0);
        startActivity(new Intent(HouseOfCardsActivity.this, ViewCardActivity.class));
    }

    @Override
    public void onDialogPositiveClick(int requestCode) {
        if (requestCode == 1) {
            // Request code 1 is the start-over dialog from onStartOverRequest; saved tab 1 means
            // memorize, and any other tab is treated as cram.
            if (ModePrefs.getInstance().getInt("cram.current.tab.pos", 1) == 1) {
                getMemWrapperFragment().startOverUserRequest();
            } else { // Cram mode.
                getCramWrapperFragment().startOverUserRequest();
            }
        }
    }

    @Override
    public void onAddOrEditCardRequest(String cardId) {
        // Editing is only opened when prepOnCreate found the set is the user's own.
        if (SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false)) {
            startCardEditActivity(cardId);
        }
    }

    @Override
    public void onEditCardRequest(String orgCardId) {
        if (SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false)) {
            String setId = SharedPrefs.getInstance().getString(
                    "cram.current.studying.set.id", "");
            // Maps the original card id to its key in the set's temporary edit copy.
            String tempCardId = DbHelper.getCardKeyId(setId, orgCardId);
            startCardEditActivity(tempCardId);
        }
    }

    private void startCardEditActivity(final String editingCardId) {
        GaTracker.sendAddOrEditEvent(editingCardId);

        // Edit mode 0 marks a single-card edit; startSetEditActivity writes 1 for a whole-set
        // edit.
        SharedPrefs.getInstance().putInt(
                "cram.current.set.state.is.in.set.edit.mode", 0);
        SharedPrefs.getInstance().putString(
                "cram.current.set.state.edit.card.id", editingCardId);
        startActivity(new Intent(HouseOfCardsActivity.this, CardEditActivity.class));
    }

    @Override
    public void onEditSetRequest() {
        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        String tempSetId = DbHelper.getTempSetId(setId);
        // No cards in the temporary copy means edit data must be prepared first, and
        // PrepEditDataFragTask calls back onFinishPrepEditDataTask when done. Otherwise the copy
        // exists, the card data under the original id derived from it is deleted, and the editor
        // opens at once.
        if (DatabaseHandler.getInstance(this).getNumOfCardsBySetId(tempSetId) == 0) {
            PrepEditDataFragTask task = new PrepEditDataFragTask();
            getSupportFragmentManager().beginTransaction()
                    .add(task, "prepTask").commit();
        } else {
            String orgSetId = DbHelper.getOrgSetId(tempSetId);
            DatabaseHandler.getInstance().deleteAllCardDataBySetID(orgSetId);
            startSetEditActivity();
        }
    }

    @Override
    public void onFinishPrepEditDataTask() {
        startSetEditActivity();
    }

    private void startSetEditActivity() {
        GaTracker.sendEvent(R.string.cat_features, R.string.action_edit_tap, 1);

        SharedPrefs.getInstance().putInt(
                "cram.current.set.state.is.in.set.edit.mode", 1);
        startActivity(new Intent(HouseOfCardsActivity.this, SetEditActivity.class));
    }

    @Override
    public void onStartOverRequest() {
        final String message = getResources().getString(R.string.alert_dialog_start_over_str);
        AlertDialogFragment dialogFragment
                = AlertDialogFragment.getInstance(1, "", message);
        dialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public void onPostExecute(String response, int requestType) {
        // A null response leaves favorite state unchanged and only shows an error toast.
        if (response == null) {
            ToastUtils.toastDefaultErrorMsg();
            return;
        }

        final String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        boolean isFav = false;
        if (requestType == 7) {
            isFav = true;
            // A new favorite gets the highest status so far plus one, so later favorites rank
            // higher; for example a max of 5 stores 6. Unfavoriting stores 0.
            int status = DatabaseHandler.getInstance().getMaxSetFavStatus();
            DatabaseHandler.getInstance().updateSetFavStatus(setId, status + 1);
        } else if (requestType == 8) {
            DatabaseHandler.getInstance().updateSetFavStatus(setId, 0);
        }

        // Any request type other than 7 records the set as not favorite; getCardsFragment assumes
        // the cards tab is showing.
        SharedPrefs.getInstance().setCurrentSetFavState(isFav);
        getCardsFragment().setFavImage(isFav);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys always drive the music stream with the system volume UI and are
                // consumed here.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;

            default:
                return super.onKeyDown(keyCode, keyEvent);
        }
    }

    private void invalidateActionBar() {
        // Landscape hides the action bar to give the study views the full height; portrait shows
        // it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
        } else {
            getSupportActionBar().show();
        }
    }

    /**
     * For tracking recently studied sets.
     */
    protected void addSetToRecentlyStudied() {
        final String studyingSetId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        // Same ordering scheme as favorites: the newest studied set gets the max plus one, so a
        // max of 12 stores 13.
        int status = DatabaseHandler.getInstance().getMaxSetStudiedStatus();
        DatabaseHandler.getInstance().updateSetStudiedStatus(studyingSetId, status + 1);
    }

    protected void prepOnCreate() {
        // Runs from onCreate, after the first selectFragment call.
        SharedPrefs.getInstance().putBoolean("cram.quick.return.bar.is.visible", true);

        String setId = SharedPrefs.getInstance().getString(
                "cram.current.studying.set.id", "");
        SetData setData = DatabaseHandler.getInstance().getSetData(setId);
        if (setData != null) {
            // A status of 1 or more means favorite and, for mine status, editable. If no set data
            // is found, the values already stored in prefs stay as they were.
            SharedPrefs.getInstance().setCurrentSetFavState(setData.getFavStatus() < 1 ? false : true);
            SharedPrefs.getInstance().putBoolean("cram.set.is.able.edit",
                    setData.getMineStatus() < 1 ? false : true);
        }
    }

}
