/*
 * Hosts the study screen for the set currently being studied: a tab menu slides down from the top
 * to choose one of four content fragments, and the activity routes callbacks from those fragments,
 * from its dialogs and from background task fragments. The chosen tab position is kept in
 * ModePrefs under "cram.current.tab.pos", which menu clicks, openNavMenu and the start-over dialog
 * handler all read. Favorite and editable flags for the set are copied into SharedPrefs at
 * creation and then drive the favorite toggle and the edit requests. The menu is moved by
 * offsetting the tabs view and the content frame by tabsViewHeight, which stays 0 until the first
 * window focus measures it.
 */
package com.sm.android.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sm.android.Component.AlertDialogFragment;
import com.sm.android.Component.CardsFragment;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.Component.GamesFragment;
import com.sm.android.Component.ProceedDialogFragment;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Data.SetData;
import com.sm.android.Frag.CramFragment;
import com.sm.android.Frag.CramLandFragment;
import com.sm.android.Frag.CramResultFragment;
import com.sm.android.Frag.CramSubResultFragment;
import com.sm.android.Frag.CramWrapperFragment;
import com.sm.android.Frag.MemFragment;
import com.sm.android.Frag.MemLandFragment;
import com.sm.android.Frag.MemResultFragment;
import com.sm.android.Frag.MemSubResultFragment;
import com.sm.android.Frag.MemWrapperFragment;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Task.HttpModifyUserDataFragTask;
import com.sm.android.Task.HttpTask;
import com.sm.android.Task.PrepEditDataFragTask;
import com.sm.android.Utils.AppWindow;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.Utils.UrlBuilder;
import com.sm.android.View.ContentLayout;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.TabsView;
import com.studymode.cram.R;

public class HouseOfCardsActivity extends FragmentActivity implements CardsFragment.OnListener, AlertDialogFragment.OnListener,
		MemFragment.OnListener, MemLandFragment.OnListener, MemSubResultFragment.OnListener, MemResultFragment.OnListener, 
		CramFragment.OnListener, CramLandFragment.OnListener, CramSubResultFragment.OnListener, CramResultFragment.OnListener, 
		HttpModifyUserDataFragTask.TaskCallbacks, PrepEditDataFragTask.TaskCallbacks, ProceedDialogFragment.OnListener {	
	private OpenSansTextView tabsTitleBtn;
	private ImageView tabsUpBtn;
	private TabsView tabsView;
	private ContentLayout contentFrame;
	private RelativeLayout tabsActionBarBg;
	
	/**
	 * Cleared in onCreate when the studied set has no cards, after which taps on the title button
	 * no longer toggle the menu.
	 */
	private boolean navBarEnable = true;
	/**
	 * Makes the measurement and the automatic first opening in onWindowFocusChanged run once per
	 * activity instance.
	 */
	private boolean hasMeasured = false;
	/**
	 * Distance the menu slides: tabsView at y 0 is open and at y -tabsViewHeight is closed, while
	 * the content frame moves the other way.
	 */
	private int tabsViewHeight;

	private AudioManager audioManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_of_cards);
		
		View tabsMenuActionBarView = AppWindow.getActionBarView(this, R.layout.action_bar_tabs);
		tabsTitleBtn = (OpenSansTextView) tabsMenuActionBarView.findViewById(R.id.action_bar_menu_tabs_title_btn);
		tabsActionBarBg = (RelativeLayout) tabsMenuActionBarView.findViewById(R.id.action_bar_tabs_bg);
		tabsUpBtn = (ImageView) tabsMenuActionBarView.findViewById(R.id.action_bar_tabs_up_btn);

		tabsView = (TabsView) findViewById(R.id.menu_tabs_view);
		contentFrame = (ContentLayout) findViewById(R.id.content_frame);

		tabsTitleBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// A title tap first hides the soft keyboard so that it does not stay over the
		    	// opened menu.
		    	if (navBarEnable) {		    		
		    		// hide keyboard
		    		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(contentFrame.getWindowToken(), 0);
		    		
			        // Only y exactly 0 counts as open, so a menu caught mid-animation at any other
			        // y is sent open.
			        if (tabsView.getY() != 0)
			        	openNavMenu();
			        else
			        	closeNavMenu();
		    	}
		    }
		});
		tabsUpBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	NavUtils.navigateUpFromSameTask(HouseOfCardsActivity.this);
		    }
		});
		
		// Tapping the tab that is already selected only closes the menu; a different position
		// builds a new fragment.
		tabsView.setView(0, new TabsView.OnTabsListener() {
		    public void onClick(int position) {
		    	closeNavMenu();
		    	int currentTabPos = ModePrefs.getInstance().getInt("cram.current.tab.pos", 0);
		    	if (position != currentTabPos)
		        	selectFragment(position);
		    }
		});
		
		// Restores the last selected tab, falling back to position 0, the cards list.
		int currentTabPos = ModePrefs.getInstance().getInt("cram.current.tab.pos", 0);
		selectFragment(currentTabPos);

		// With the menu closed the touch is not consumed and reaches the content; with it open, a
		// touch on the content closes the menu and is consumed.
		contentFrame.setOnTouchListener(new View.OnTouchListener() {		    
			@Override
		    public boolean onTouch(View view, MotionEvent ev) {			
				if (tabsView.getY() != 0) {
					return false;
				} else {
			    	closeNavMenu();
					return true;
				}
			}
		});
		
		/*
		 * disable sliding 
		 */
		String studyingSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
		// This runs before the first window focus, so clearing "cram.show.tab" here stops
		// onWindowFocusChanged from opening the menu automatically for an empty set.
		long numOfCardsBySetId = DatabaseHandler.getInstance().getNumOfCardsBySetId(studyingSetId);
		if (numOfCardsBySetId == 0) {  		
			this.navBarEnable = false;
			ModePrefs.getInstance().putBoolean("cram.show.tab", false);
		}
		 
		prepOnCreate();
		
		// onKeyDown uses this manager for the volume keys.
		audioManager =(AudioManager)getSystemService(AUDIO_SERVICE);
	}

	// volume control in cram mode
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys adjust the media stream and show the system volume UI, and are consumed
        // so the default key handling does not run; every other key goes to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            	audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }	
	
	/**
	 * Loads the studied set's row and caches its flags. Any fav status of 1 or more counts as
	 * favorite (3 gives true, 0 gives false), and a mine status of 1 or more makes the set
	 * editable for the card edit requests.
	 */
	protected void prepOnCreate() {
		SharedPrefs.getInstance().putBoolean("cram.quick.return.bar.is.visible", true); 
		
		String SetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
		SetData setdata = DatabaseHandler.getInstance().getSetData(SetId);
		
		boolean isFavoriteSet = setdata.getFavStatus() < 1 ? false : true;		
		SharedPrefs.getInstance().setCurrentSetFavState(isFavoriteSet);
		
		SharedPrefs.getInstance().putBoolean("cram.set.is.able.edit", setdata.getMineStatus() < 1 ? false : true);
	}
	
	private void openNavMenu() {
 		// The stored tab position is passed to tabsView before it slides to y 0, and the content
 		// frame is pushed down by the menu height.
 		int currentTabPos = ModePrefs.getInstance().getInt("cram.current.tab.pos", 0);
 		tabsView.invalidate(currentTabPos);
 		tabsView.animate().y(0).start();
 		contentFrame.animate().y(tabsViewHeight).start();
		contentFrame.setHandle(true);
	}
	
	private void closeNavMenu() {
		tabsView.animate().y(-tabsViewHeight).start();
		contentFrame.animate().y(0).start();
		contentFrame.setHandle(false);
	}
	
	/**
	 * Same end state as closeNavMenu but set directly. onStop uses it so the menu is already
	 * closed, with no animation, when the activity is shown again.
	 */
	private void closeNavMenuInstantly() {
		tabsView.setY(-tabsViewHeight);
		contentFrame.setY(0);
		contentFrame.setHandle(false);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    
	    // The height is only known once layout has run. For a height of 120 the tabs are placed at
	    // y -120, then opened once if "cram.show.tab" is true (true by default); the flag is
	    // cleared first so later creations do not open it again unless it is set back.
	    if (hasMeasured == false) {
	    	tabsViewHeight = tabsView.getHeight();
	    	tabsView.setY(-tabsViewHeight);			
	     	
	     	boolean isOpenNavBar = ModePrefs.getInstance().getBoolean("cram.show.tab", true); 
	    	if (isOpenNavBar) {
	    		ModePrefs.getInstance().putBoolean("cram.show.tab", false);
	    		openNavMenu();
	    	}

	    	hasMeasured = true;
	    }
	}
	
	@Override
	protected void onStop() {		
		super.onStop();		
		closeNavMenuInstantly();
	}
	
	/*
	 * select page fragment view according to tab position
	 * 
	 * @param position: tab position in menu tabs 
	 */
	private void selectFragment(int position) {
    	// The position indexes the title array directly, so it must lie within the menu_tabs_array
    	// resource.
    	String[] tabsTitleArray = getResources().getStringArray(R.array.menu_tabs_array);
    	tabsTitleBtn.setText(tabsTitleArray[position]);
    	
    	Fragment fragment = null;
    	
    	// Positions 1 and 2 (memorize and cram) mark the set as recently studied and show or hide
    	// the action bar by orientation. Any position outside 0 to 3 leaves fragment null.
    	switch (position) {
		case 0:
			fragment = new CardsFragment();
    		break;
		case 1:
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

    	// The position is stored before the replace so that the callbacks and getters below find
    	// the matching fragment kind.
    	ModePrefs.getInstance().putInt("cram.current.tab.pos", position);   	
    	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.push_top_in, R.anim.push_top_out);
    	transaction.replace(R.id.content_frame, fragment).commit();
	}
	
	/**
	 * Landscape hides the action bar for the memorize and cram modes; portrait shows it.
	 */
	private void invalidateActionBar() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			getActionBar().hide();
		 else 
			getActionBar().show();
	}
	
	/**
	 * Gives the studied set a studied status one above the current maximum, so the most recent set
	 * always ranks highest; with a maximum of 7 the set gets 8.
	 */
	protected void addSetToRecentlyStudied() {
		String studyingSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
		int maxSetStudiedStatus = DatabaseHandler.getInstance().getMaxSetStudiedStatus();
		DatabaseHandler.getInstance().updateSetStudiedStatus(studyingSetId, maxSetStudiedStatus + 1);
	}
	
	/**
	 * Each getter casts whatever fragment sits in content_frame, so it may be called only while
	 * that tab's fragment is shown; otherwise the cast throws ClassCastException.
	 */
	public CardsFragment getCardsFragment() {
		return (CardsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
	
	public MemWrapperFragment getMemWrapperFragment() {
		return (MemWrapperFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
	
	public CramWrapperFragment getCramWrapperFragment() {
		return (CramWrapperFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
	
	@Override
	public void onStartViewCardActivity(int showHowNumber) {
	 	// Resets "cramaudio.mode" to 0 before ViewCardActivity opens.
	 	ModePrefs.getInstance().putInt("cramaudio.mode", 0);
		Intent intent = new Intent(this, ViewCardActivity.class);
		startActivity(intent);
	}

	@Override
	public void onHandleFavRequest() {
		// The favorite URL is built from the user id and the online id mapped from the local set
		// id.
		String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
		String localSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");		
		String onlineSetId = SharedPrefs.getInstance().getSetOnlineId(localSetId);
		String httpRequestUrl = UrlBuilder.getModifyFavoriteSetUrl(userId, onlineSetId);
		
		// The cached favorite state picks the request. A favorite set sends task type 16 (remove)
		// and any other sends 15 (add). With no network a toast appears and nothing is sent. The
		// task fragment is added under the tag "httpTask" and reports back through onPostExecute.
		boolean isCurrentSetFav = SharedPrefs.getInstance().isCurrentSetFav();
		if (isCurrentSetFav) {	    		
			if (HttpTask.isNetworkAvailableWithToast(this)) {
				GaTracker.sendEvent(R.string.cat_features, R.string.action_remove_fav, 1);
				HttpModifyUserDataFragTask taskFragment = FragmentHandler.getHttpModifyUserDataFragTask(httpRequestUrl, 16);
				getSupportFragmentManager().beginTransaction().add(taskFragment, "httpTask").commit();
	    	}
		} else {	    		
			if (HttpTask.isNetworkAvailableWithToast(this)) {
				GaTracker.sendEvent(R.string.cat_features, R.string.action_add_fav, 1);
				HttpModifyUserDataFragTask taskFragment = FragmentHandler.getHttpModifyUserDataFragTask(httpRequestUrl, 15);
				getSupportFragmentManager().beginTransaction().add(taskFragment, "httpTask").commit();
	    	}
		}
	}
	
	@Override
	public void onAddOrEditCardRequest(String localCardId) {
		// Cards open for adding or editing only when prepOnCreate marked the set editable.
		if (SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false)) {
			String editCardId = localCardId;
			startCardEditActivity(editCardId);
		}
	}
	
	@Override
	public void onEditSetRequest() {
		// The format warning appears on the first two edit requests and each one raises the count:
		// 0 gives the dialog and stores 1, 1 gives the dialog and stores 2, and 2 is greater than
		// 1, so editing starts at once. The dialog's proceed button leads to onProceedRequest.
		int numFormatWarning = SharedPrefs.getInstance().getInt("cramnum.format.warning", 0);
		if (SharedPrefs.getInstance().getInt("cramnum.format.warning", 0) > 1)
			handleEditSetRequest();
		else {
			SharedPrefs.getInstance().putInt("cramnum.format.warning", numFormatWarning + 1);
			ProceedDialogFragment proceedDialog = FragmentHandler.getProceedDialogFragmentInstance("", getResources().getString(R.string.format_warning_str));
			proceedDialog.show(getSupportFragmentManager(), "ProceedDialogFragment");	
		}
	}
	
	/**
	 * When the temp set has no cards, the temp data is prepared first by a task fragment tagged
	 * "prepTask", and onFinishPrepEditDataTask opens the editor. When it already has cards, those
	 * are kept, the cards of the set given by getOrgSetId are deleted, and the editor opens at
	 * once.
	 */
	private void handleEditSetRequest() {		
		String localStudyingSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
		String tempSetId = DbHelper.getTempSetId(localStudyingSetId);
		
		// if temp set is empty
		if (DatabaseHandler.getInstance(this).getNumOfCardsBySetId(tempSetId) == 0) {			
			PrepEditDataFragTask prepEditDataFragTask = new PrepEditDataFragTask();
			getSupportFragmentManager().beginTransaction().add(prepEditDataFragTask, "prepTask").commit();		
		}
		// if temp set is not empty
		else {			
			String orgTempSetId = DbHelper.getOrgSetId(tempSetId);			
			DatabaseHandler.getInstance().deleteAllCardDataBySetID(orgTempSetId);	// clear all data in org set
			startSetEditActivity();
		}
	}
	
	private void startSetEditActivity() {
		GaTracker.sendEvent(R.string.cat_features, R.string.action_edit_tap, 1);
		// Edit-mode flag 1 marks a whole-set edit; startCardEditActivity stores 0 together with
		// the card id the card editor reads.
		SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode", 1);
		Intent intent = new Intent(this, SetEditActivity.class);
		startActivity(intent);
	}

	@Override
	public void onEditCardRequest(String orgCardOnlineId) {
		if (SharedPrefs.getInstance().getBoolean("cram.set.is.able.edit", false)) {
			String localSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
			// Converts the card's online id into the local key of this set before the card editor
			// opens.
			String editCardId = DbHelper.getCardKeyId(localSetId, orgCardOnlineId);
			startCardEditActivity(editCardId);
		}
	}

	private void startCardEditActivity(String localCardId) {
		GaTracker.sendAddOrEditEvent(localCardId);
		SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode", 0);
		SharedPrefs.getInstance().putString("cram.current.set.state.edit.card.id", localCardId);
		Intent intent = new Intent(this, CardEditActivity.class);
		startActivity(intent);		
	}
	
	/**
	 * The cram callbacks are forwarded to the cram wrapper, which must be the fragment shown.
	 */
	@Override
	public void onHandleBucketResult(int numCardsRight, int numCardsWrong, int currentBucketNum, int getTheCurrentCardShown) {
		getCramWrapperFragment().handleBucketResult(numCardsRight, numCardsWrong, currentBucketNum, getTheCurrentCardShown);		
	}

	@Override
	public void onFinishCramMode() {
		getCramWrapperFragment().handleFinishCramMode();
	}

	@Override
	public void onHandleRightWrongResult(int numRight, int numWrong) {
		getMemWrapperFragment().showRightWrongFragment(numRight, numWrong);
	}

	@Override
	public void onStartOverRequest() {
		// Type 1 marks the start-over confirmation, which onDialogPositiveClick checks.
		int dialogType = 1;
		AlertDialogFragment alertDialog = FragmentHandler.getAlertDialogFragmentInstance(dialogType, "", 
				 getResources().getString(R.string.alert_dialog_start_over_str));
		alertDialog.show(getSupportFragmentManager(), "AlertDialogFragment");
	}

	@Override
	public void onLightOffRequest() {
		// Dark view: the title is hidden and both backgrounds go black; onLightOnRequest restores
		// the default action bar color and a transparent content frame.
		tabsTitleBtn.setVisibility(View.GONE);
		tabsActionBarBg.setBackgroundColor(Color.BLACK);
		contentFrame.setBackgroundColor(Color.BLACK);
	}

	@Override
	public void onShowMemorizeRoundWithIndex(int roundIndex) {
		getMemWrapperFragment().showRoundByIndex(roundIndex);
	}

	@Override
	public void onGoToNextBucket(final int currentCardNumber) {
		getCramWrapperFragment().handleGoToNextBucket(currentCardNumber);
	}
	
	@Override
	public void onStartOverCram() {
		getCramWrapperFragment().handleStartOverCram();
	}

	@Override
	public void onLightOnRequest() {		
		tabsTitleBtn.setVisibility(View.VISIBLE);
		tabsActionBarBg.setBackgroundColor(getResources().getColor(R.color.default_action_bar));
		contentFrame.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public void onStartOverCramForSafety() {
		getCramWrapperFragment().startOverForSafety();
	}

	@Override
	public void onStartOverMemorizeForSafety() {
		getMemWrapperFragment().startOverForSafety();
	}
	
	@Override
	public void onShowMemorizeNextRound() {
		getMemWrapperFragment().showNextRound();
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, int dialogType) {
		dialog.dismiss();
		
		if (dialogType == 1) {
			// Tab position 1, also the fallback here, restarts the memorize wrapper; any other
			// position restarts the cram wrapper.
			int currentTabPos = ModePrefs.getInstance().getInt("cram.current.tab.pos", 1);
			if (currentTabPos == 1)
				getMemWrapperFragment().startOverUserRequest();
			else
				getCramWrapperFragment().startOverUserRequest();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	/**
	 * A null online id means the favorite request failed, so an error toast appears and no state
	 * changes.
	 */
	@Override
	public void onPostExecute(String onlineSetId, int taskType) {		
		// handling fav request.
		if (onlineSetId == null) {
			ToastUtils.toastDefaultErrorMsg();
		} else {
			boolean isCurrentSetFav = false;
			String localSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
			
			// Adding (15) gives the set a fav status one above the current maximum, so the newest
			// favorite ranks highest, for example maximum 4 gives 5. Removing (16) stores 0, which
			// prepOnCreate reads as not favorite. Any other type leaves the state false.
			if (taskType == 15) {
				isCurrentSetFav = true;
	    		int maxSetFavStatus = DatabaseHandler.getInstance().getMaxSetFavStatus();
	    		DatabaseHandler.getInstance().updateSetFavStatus(localSetId, maxSetFavStatus + 1);
			} else if (taskType == 16){
				isCurrentSetFav = false;
				DatabaseHandler.getInstance().updateSetFavStatus(localSetId, 0);
			}
			
			SharedPrefs.getInstance().setCurrentSetFavState(isCurrentSetFav);
	    	// Needs the cards tab showing, since getCardsFragment casts the content fragment.
	    	getCardsFragment().setFavImage(isCurrentSetFav);
		}
	}

	@Override
	public void onFinishPrepEditDataTask() {
		// Completion of the "prepTask" fragment added in handleEditSetRequest; the temp data is
		// ready for the editor.
		startSetEditActivity();
	}

	@Override
	public void onProceedRequest() {
		// Proceed from the format warning dialog reaches the same path as a third edit request.
		handleEditSetRequest();
	}
}
