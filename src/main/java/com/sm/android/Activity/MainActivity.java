/*
 * Runs the signed-in main screen: a navigation drawer beside a content frame that holds either a
 * dashboard fragment or the account settings fragment. The chosen drawer page is kept in the
 * shared preference "cram.app.current.page" (4 means account settings) and in currentPage, and
 * onResumeFragments rebuilds the frame from that preference on each resume. Sign-in state is
 * checked twice: onCreate sends users without an access token to the home screen, and onStart
 * compares the token expiry times with the clock. Network work goes through HttpRequestTask, whose
 * results come back to onFinishHttpTask keyed by task type. A counter of opened sets and a stored
 * time decide when the rate-the-app dialog appears.
 */
package com.sm.android.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.sm.android.Adapter.NavDrawerMenuArrayAdapter;
import com.sm.android.Component.AlertDialogFragment;
import com.sm.android.Component.AppRateDialogFragment;
import com.sm.android.Component.DashBoardFragment;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.Component.MyAccountSettingsFragment;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.PrefsManager;
import com.sm.android.Prefs.SearchPrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Prefs.SysPrefs;
import com.sm.android.Task.HttpNewAccessTokenTask;
import com.sm.android.Task.HttpRequestTask;
import com.sm.android.Task.LoadSetDataTask;
import com.sm.android.Task.ScheduleJobTask;
import com.sm.android.Utils.App;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.AppWindow;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.ToastUtils;
import com.sm.android.Utils.UrlBuilder;
import com.sm.android.View.SwipeToRefreshLayout;
import com.studymode.cram.R;

import java.util.List;

public class MainActivity extends FragmentActivity implements DashBoardFragment.OnListener,
		AlertDialogFragment.OnListener, HttpRequestTask.OnListener {

	private CharSequence mTitle;
	private String[] mMenuTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	// used to store app title
	private CharSequence mDrawerTitle;
	private NavDrawerMenuArrayAdapter navDrawerMenuArrayAdapter;
	private SwipeToRefreshLayout mSwipeToRefreshLayout;
	/**
	 * Index of the drawer page shown; the constructor's value is replaced from preferences in
	 * onResumeFragments, and 4 means account settings.
	 */
	private int currentPage;
	/**
	 * True while a profile refresh is in flight; it picks the spinner or the icon for the refresh
	 * menu item and blocks repeated refresh taps.
	 */
	private boolean isRefreshing =false;
	/**
	 * Set when the splash is started in onCreate and cleared after the next onResumeFragments, so
	 * the rate prompt is skipped once.
	 */
	private boolean splashShow =false;
	public MainActivity() {
		super();
		currentPage = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		long time = System.currentTimeMillis();
		AppWindow.setActionBarTitleFont(this);
		PrefsManager.migrateSharedToSet();

		// An empty stored access token means no user is signed in.
		String accessToken = SharedPrefs.getInstance().getString("cram.access.token", "");
		if (accessToken.isEmpty()){
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
		int appVersionCode = App.getInstance().getAppVersionCode();
        int backStoredVersionCode =SysPrefs.getInstance().getInt("cram.app.version.code",0);
		// A stored code of 0 (first run) or any mismatch (an update) shows the splash once. The
		// splashShow flag keeps the rate prompt from opening over the splash.
		if(backStoredVersionCode !=appVersionCode ){
			splashShow =true;
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
		}
		// Written after the comparison, so the splash appears once per installed version code.
		SysPrefs.getInstance().putInt("cram.app.version.code", appVersionCode);

		mTitle = mDrawerTitle = getTitle();
		mMenuTitles = getResources().getStringArray(R.array.menu_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		navDrawerMenuArrayAdapter = new NavDrawerMenuArrayAdapter(
				getApplicationContext(), mMenuTitles);
		// set up the drawer's list view with items and click listener
		mDrawerList.setAdapter(navDrawerMenuArrayAdapter);
		// Taps on drawer rows go to selectItem with the row position.
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// enable ActionBar app icon to behave as action to toggle nav drawer
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				GaTracker.sendScreenView(R.string.screen_menu);
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		long timeDuration = (System.currentTimeMillis() - time);
		AppLog.dJob("Time to launch " + timeDuration);
	}

	@Override
	protected void onStart() {
		super.onStart();
		long accessTokenExpiredTime = SharedPrefs.getInstance().getLong(
				"cram.access.token.expired.time", 0);
		long refreshTokenExpiredTime = SharedPrefs.getInstance().getLong(
				"cram.refresh.token.expired.time", 0);
		long systemTime = System.currentTimeMillis();
		// Example with access expiry 100 and refresh expiry 200: now 250 signs out, now 150
		// requests a new access token, now 50 does nothing. A stored access expiry of 0 means no
		// sign-in was recorded. When now equals either expiry exactly, neither branch runs.
		if (accessTokenExpiredTime == 0 || systemTime > refreshTokenExpiredTime) {
			logUserOut();
		} else if (accessTokenExpiredTime < systemTime
				&& systemTime < refreshTokenExpiredTime) {
			new HttpNewAccessTokenTask(this).execute();
		}
		SysPrefs.getInstance().putInt("cramapp.db.version",
                1);
	}


	@Override
	protected void onResume() {
		super.onResume();
		App.activityResumed();

        // A VIEW intent is a deep link into a set. The action is cleared before the link is
        // handled, so a later resume with the same intent does not open the set again.
        if(getIntent().getAction() !=null && getIntent().getAction().equals(Intent.ACTION_VIEW)){
            Uri  uri = getIntent().getData();
            getIntent().setAction(null);
            List<String> params = uri.getPathSegments();
            if(params.size()>=2 && params.get(1)!=null){
                // The set id is the part after the last hyphen in the second path segment. For
                // example, path "/a/intro-biology-42" gives segments "a" and "intro-biology-42",
                // which gives "42".
                String[] arg= params.get(1).split("-");
                String setId =arg[arg.length-1];
                handleLoadSetOfCardsRequest(setId);
            }
        }

		SharedPrefs.getInstance().clearCurrentSetState();
		GaTracker.sendScreenView(R.string.screen_dashboard);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Missing preference gives 0, the first dashboard page. Page 4 restores the settings
		// fragment and any other value restores the dashboard.
		currentPage = SharedPrefs.getInstance().getInt("cram.app.current.page", 0);
        if (currentPage == 4) {
            setAccountSettingsFragment(currentPage);
        } else {
            initDashBoard(currentPage);
        }
        if(!splashShow){
            appRaterStart();
        }
        splashShow =false;

	}


	@Override
	protected void onPause() {
		super.onPause();
		App.activityPaused();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DatabaseHandler.getInstance().closeDb();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem item = menu.findItem(R.id.refresh);
		if (isRefreshing) {
			item.setActionView(R.layout.refresh_menu_item);
		} else {
			item.setActionView(null);
			item.setIcon(R.drawable.ic_navigation_refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
		// The refresh action is hidden on the settings page and whenever the drawer covers the
		// screen.
		boolean showRefreshButton = currentPage != 4 && !drawerOpen;
		menu.findItem(R.id.search).setVisible(!drawerOpen);
		menu.findItem(R.id.refresh).setVisible(showRefreshButton);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		// The drawer toggle consumes taps on the app icon first; only unconsumed items reach the
		// switch.
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case R.id.search:
				GaTracker.sendEvent(R.string.cat_navigation,R.string.action_search, R.string.label_menu);
				Intent intent = new Intent(this, SearchSetActivity.class);
				startActivity(intent);
				break;
			case R.id.refresh:
				if(!isRefreshing){
					GaTracker.sendEvent(R.string.cat_features,R.string.action_refresh, R.string.label_click_to_refresh);
					isRefreshing =true;
					// Recreates the menu so onCreateOptionsMenu swaps the refresh icon for the
					// spinner layout.
					invalidateOptionsMenu();
					refreshData(null);
				}
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
			}
		}
		return retVal;
	}

	/**
	 * The click listener for ListView in the navigation drawer
	 */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectItem(position);
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog,
			int alertDialogType) {
		dialog.dismiss();
		// 0: sign out dialog
		if (alertDialogType == 0) {
			logUserOut();
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		dialog.dismiss();
	}

	@Override
	public void onFinishHttpTask(String jsonResult, int taskType) {
		// A scheduled job task runs after every HTTP result, whatever its type or outcome.
		new ScheduleJobTask().execute();
		// Type 9 is the profile refresh started by refreshData. Its spinner state is reset before
		// the null check, so a failed request still stops the spinner.
		if (taskType == 9) {
			if (mSwipeToRefreshLayout != null) {
				mSwipeToRefreshLayout.setRefreshing(false);
			}
			isRefreshing = false;
			invalidateOptionsMenu();
		}
		if (jsonResult != null) {
			if (taskType == 14) {
				Intent intent = new Intent(this, HouseOfCardsActivity.class);
				startActivity(intent);
			} else if (taskType == 9) {
				updateViewForRefresh();
				// A non-empty profile result is turned into a multi-set lookup URL and sent as a
				// type 5 request. That request reports back here, where type 5 only triggers the
				// job task.
				if (!jsonResult.isEmpty()) {
					String url = UrlBuilder.getViewMultiSetsByIdsUrl(jsonResult);
					new HttpRequestTask(this,
							5).execute(url);
				}
			}
		}
	}

	@Override
	public void refreshData(SwipeToRefreshLayout swipeToRefreshLayout) {
		// The menu button passes null, which keeps any swipe layout stored by an earlier swipe so
		// its indicator can still be stopped.
		if (swipeToRefreshLayout != null) {
			mSwipeToRefreshLayout = swipeToRefreshLayout;
		}
		String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
		String url = UrlBuilder.getRetrieveUserProfileUrl(userId);
		new HttpRequestTask(this, 9).execute(url);
	}

	// Titles are not changed on the action bar
	@Override
	public void setTitle(CharSequence title) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		mDrawerToggle.onConfigurationChanged(newConfig);
		invalidateOptionsMenu();
	}

	/**
	 * Checks the row, closes the drawer and calls the empty setTitle override.
	 */
	private void updateItemTitleDrawer(int position) {
		mDrawerList.setItemChecked(position, true);
		setTitle(mMenuTitles[position]);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void selectItem(int position) {
		GaTracker.sendMenuEvent(position);
		// Rows 0 to 4 are pages and update currentPage; rows 5 (contact) and 6 (sign out) leave
		// the page unchanged. Row 0 updates currentPage but does not write the stored page.
		if (position < 5) {
			currentPage = position;
			invalidateOptionsMenu();
		}
		switch (position) {
		case 0:
			handleCreateSetRequest();
			break;
		case 1: // fall through
		case 2: // fall through
		case 3:
			// Rows 1 to 3 are dashboard sections that expandGroupView opens inside the dashboard.
			expandGroupView(position);
			break;
		case 4:
			setAccountSettingsFragment(position);
			break;
		case 5:
			handleContactUs();
			break;
		case 6:
			handleSignOutRequest();
			break;
		default:
			break;
		}
	}

	private void handleContactUs() {
		String uriText = "mailto:" + getString(R.string.contact_us_email);
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setType("text/plain");
		emailIntent.setData(Uri.parse(uriText));
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this,
					getString(R.string.common_no_client_email_str),
					Toast.LENGTH_LONG).show();
		}
	}

	private void initDashBoard(int position) {
		DashBoardFragment fragment = FragmentHandler
				.getDashBoardFragmentInstance(position);
		// Insert the fragment by replacing any existing fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Replace, not add, so the frame never holds more than one page fragment.
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		updateItemTitleDrawer(position);
	}

	private void expandGroupView(int position) {
		// When the stored page is 4, the frame holds the settings fragment, so a fresh dashboard
		// is built at this position. Otherwise the current dashboard is expanded in place. The
		// position is stored either way.
		if (SharedPrefs.getInstance().getInt("cram.app.current.page", 0) == 4) {
			initDashBoard(position);
		} else {
			DashBoardFragment fragment = (DashBoardFragment) getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			if (fragment != null) {
				fragment.expandGroupView(position);
			}
			updateItemTitleDrawer(position);
		}
		SharedPrefs.getInstance().putInt("cram.app.current.page",
				position);
	}

	private void updateViewForRefresh() {
		try {
			// The frame can hold the settings fragment, in which case the cast throws and the
			// refresh leaves the view unchanged.
			DashBoardFragment fragment = (DashBoardFragment) getSupportFragmentManager()
					.findFragmentById(R.id.content_frame);
			if (fragment != null) {
				fragment.updateView();
			}
		} catch (ClassCastException ex) {
			ex.printStackTrace();
		}
	}

	public void handleSignOutRequest() {
		String alertDilaogMsg = getResources().getString(
				R.string.alert_dialog_sign_out_str);
		// Type 0 ties the positive button to the sign-out branch in onDialogPositiveClick.
		AlertDialogFragment alertDialogFragment = FragmentHandler
				.getAlertDialogFragmentInstance(
						0, "",
						alertDilaogMsg);
		alertDialogFragment.show(getSupportFragmentManager(),
				"AlertDialogFragment");
	}

	private void logUserOut() {
		// Clearing the token makes a later onCreate redirect to the home screen.
		SharedPrefs.getInstance().putString("cram.access.token", "");
		SearchPrefs.getInstance().clear();
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void handleLoadSetOfCardsRequest(final String setLocalId) {
		// Nothing happens when the local id is not found or its status has no branch below.
		SetData setData = DatabaseHandler.getInstance(this).getSetData(
				setLocalId);
		if (setData != null) {
			// Statuses 1 and 4 need the set data loaded first. The set opens once the load task
			// reports success or finishes filling the database, and a failure shows the result
			// text as a toast.
			if (setData.getSetStatus() == 1
					|| setData.getSetStatus() == 4) {
				LoadSetDataTask task = new LoadSetDataTask(this,
						new LoadSetDataTask.OnListener() {
							@Override
							public void onFinishGetSetTask(boolean isSuccess,
									String jsonResult) {
								if (isSuccess) {
									startHouseOfCardActivity(setLocalId);
								} else {
									ToastUtils.toastMsg(jsonResult);
								}
							}

							@Override
							public void onFinishPopulateDb() {
								startHouseOfCardActivity(setLocalId);
							}
						}, setLocalId);
				task.execute();

			} else if (setData.getSetStatus() == 0
					|| setData.getSetStatus() == 7
					|| setData.getSetStatus() == 6) {
				// Statuses 0, 6 and 7 open the set directly.
				startHouseOfCardActivity(setLocalId);
			} else if (setData.getSetStatus() == 5) {
				// Status 5 opens the set in the editor with edit-mode state 2 instead of studying
				// it.
				SharedPrefs.getInstance().putString(
                        "cram.current.studying.set.id", setLocalId);
				SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode"
                        , 2);
				Intent intent = new Intent(this, NewSetEditActivity.class);
				startActivity(intent);
			}
		}
	}

	private void startHouseOfCardActivity(String setId) {
		// Each opened set counts toward the rate prompt threshold. The default mode preferences
		// are restored before study starts.
		increaseAppRaterCounter();
		SharedPrefs.getInstance().putString("cram.current.studying.set.id", setId);
		ModePrefs.getInstance().setDefault();
		Intent intent = new Intent(this, HouseOfCardsActivity.class);
		startActivity(intent);
	}

	@Override
	public void setAccountSettingsFragment(int position) {
		currentPage = position;
		// Stored so the next onResumeFragments and onBackPressed know the settings page is
		// showing.
		SharedPrefs.getInstance().putInt("cram.app.current.page",
				position);
		Fragment fragment = new MyAccountSettingsFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		updateItemTitleDrawer(position);
		invalidateOptionsMenu();
	}

	@Override
	public void handleCreateSetRequest() {
        // Edit-mode state 3 and empty in-edit data start the new-set screens with a blank set. The
        // drawer still marks row 0.
        SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode"
				, 3);
        SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", "");
		Intent intent = new Intent(this, NewSetInfoActivity.class);
		startActivity(intent);
		updateItemTitleDrawer(0);
	}

	@Override
	public void onBackPressed() {
        // Back from the settings page returns to the first dashboard page rather than leaving the
        // activity.
        if(SharedPrefs.getInstance().getInt("cram.app.current.page",0)==4){
            currentPage =0;
            SharedPrefs.getInstance().putInt("cram.app.current.page", currentPage);
            initDashBoard(currentPage);
            invalidateOptionsMenu();
        }else {
             super.onBackPressed();
        }
	}


    public void appRaterStart(){
        long rateTime =SysPrefs.getInstance().getLong("cram.rate.time",0L);
        // The first call only schedules the prompt, 1000*60*60*24*3 = 259,200,000 ms (three days)
        // ahead, and shows nothing. Later calls check the prompt conditions.
        if(rateTime==0){
            rateTime =System.currentTimeMillis()+(1000) *60 *60 *24 *3;// 3 days
            SysPrefs.getInstance().putLong("cram.rate.time",rateTime);
        }else {
            int rateStatus =SysPrefs.getInstance().getInt("cram.rate.status",-1);
            if(isShowAppRater(rateStatus)){

                // Records rate version 1 each time the dialog is about to be shown.
                SysPrefs.getInstance().putInt("cram.rate.version",1);
                AppRateDialogFragment appRateDialogFragment = new AppRateDialogFragment();
                appRateDialogFragment.show(getSupportFragmentManager(), "AppRateDialogFragment");
            }
        }
    }

    private boolean  isShowAppRater(int rateStatus){
        // All conditions must hold: status -1, 2 or 3, a network connection, the scheduled time
        // has passed, and more than 7 opened sets. For example, a counter of 8 qualifies and 7
        // does not.
        return (rateStatus==-1 || rateStatus==2 || rateStatus==3) && App.getInstance().isNetworkAvailable()
                && (System.currentTimeMillis() >  SysPrefs.getInstance().getLong("cram.rate.time",0L) )
                &&  SysPrefs.getInstance().getInt("cram.rate.counter",0) >7;
    }

    public void increaseAppRaterCounter(){
        int rateStatus =SysPrefs.getInstance().getInt("cram.rate.status",-1);
        // Counting stops once the status leaves -1, 2 or 3, so the counter only grows while the
        // prompt can still be shown.
        if(rateStatus==-1 || rateStatus==2 || rateStatus==3){
            int cow =SysPrefs.getInstance().getInt("cram.rate.counter",0);
            SysPrefs.getInstance().putInt("cram.rate.counter", ++cow);
        }

    }
}
