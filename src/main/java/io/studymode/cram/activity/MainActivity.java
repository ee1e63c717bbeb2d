/*
 * Runs the app's main screen: a navigation drawer that swaps a dashboard fragment or an account
 * settings fragment into the content frame, with the chosen page persisted under
 * "cram.app.current.page" and rebuilt from it in onResumeFragments. Lifecycle methods check the
 * login state: onCreate leaves for the home screen when there is no access token, and onStart logs
 * out or renews the token based on the stored expiry times. A refresh, started from the menu, a
 * swipe or an accepted policy, runs refreshData, and its HTTP result returns through
 * onFinishHttpTask, which stops the spinner, redraws the fragment and may chain a second request.
 * Opening sets raises a counter in SysPrefs that, with a scheduled time, decides when
 * appRaterStart shows the rating dialog.
 */
package io.studymode.cram.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.studymode.cram.R;

import io.studymode.cram.adapter.NavDrawerMenuArrayAdapter;
import io.studymode.cram.conn.NetworkManager;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.fragment.AccountSettingsFragment;
import io.studymode.cram.fragment.DashBoardFragment;
import io.studymode.cram.fragment.dialog.AlertDialogFragment;
import io.studymode.cram.fragment.dialog.AppRateDialogFragment;
import io.studymode.cram.fragment.dialog.DeleteSetDialogFragment;
import io.studymode.cram.job.GetMemberTypeJob;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.PrefsManager;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SysPrefs;
import io.studymode.cram.task.HttpAcceptPolicyTask;
import io.studymode.cram.task.HttpNewAccessTokenTask;
import io.studymode.cram.task.HttpRequestTask;
import io.studymode.cram.task.PrepareSetTask;
import io.studymode.cram.task.ScheduleJobTask;
import io.studymode.cram.util.ActivityUtils;
import io.studymode.cram.util.App;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.util.TimeUtils;
import io.studymode.cram.util.UrlBuilder;
import io.studymode.cram.view.SwipeToRefreshLayout;

import java.util.List;

/**
 * The implemented listeners let the dashboard fragment, the dialogs and the HTTP tasks call back
 * into this activity, which routes each call to the fragment or activity that handles it.
 */
public class MainActivity extends AppCompatActivity implements
        DashBoardFragment.OnListener,
        AlertDialogFragment.OnListener,
        HttpRequestTask.OnListener,
        DeleteSetDialogFragment.OnListener,
        HttpAcceptPolicyTask.OnListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer position of the visible page; 4 means account settings, which hides the refresh item
     * in onPrepareOptionsMenu. Some methods read the persisted page into a local variable of the
     * same name instead.
     */
    private int currentPage = 1;
    private SwipeToRefreshLayout mSwipeToRefreshLayout;
    /**
     * True from a menu refresh click until onFinishHttpTask gets request type 2; it swaps the
     * refresh icon for a progress view and blocks a second click while set.
     */
    private boolean isRefreshing = false;
    /**
     * Set in onCreate when the app version changed, so the next onResumeFragments skips the rating
     * prompt while the splash is up; it is reset there right after.
     */
    private boolean splashShow = false;


    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The row position is passed on unchanged, so row order in the menu array must match
            // the cases in selectItem.
            selectItem(position);
        }
    }

    /**
     * Uses the persisted page, not the field. From account settings (4) no dashboard is in the
     * frame, so a new one is built; otherwise the existing one expands the group. Example: page 4,
     * tap 2 calls initDashBoard(2); page 1, tap 3 calls fragment.expandGroupView(3).
     */
    private void expandGroupView(int position) {
        int currentPage = SharedPrefs.getInstance().getInt("cram.app.current.page", 0);
        if (currentPage == 4) {
            initDashBoard(position);
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DashBoardFragment fragment = (DashBoardFragment) fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.expandGroupView(position);
            }

            updateItemTitleDrawer(position);
        }
        SharedPrefs.getInstance().putInt("cram.app.current.page", position);
    }

    private void initDashBoard(int position) {
        DashBoardFragment fragment = DashBoardFragment.getInstance(position);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Replacing the fragment drops whatever page was shown before; commit is queued, not run
        // at once.
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        updateItemTitleDrawer(position);
    }

    private boolean isShowAppRater(int rateStatus) {
        // All three must hold: status -1, 2 or 3 with a network, the scheduled time passed, and
        // the counter above 7. Example: status -1, time passed, counter 8 gives true; counter 7
        // gives false.
        return ((rateStatus == -1 || rateStatus == 2 || rateStatus == 3) && App.getInstance().isNetworkAvailable()) &&
                (System.currentTimeMillis() > SysPrefs.getInstance().getLong("cram.rate.time", 0)) &&
                (SysPrefs.getInstance().getInt("cram.rate.counter", 0) > 7);
    }

    /**
     * Sign-out passes true and an expired session passes false; finishing keeps Back from
     * returning to this screen.
     */
    private void logUserOut(boolean clearPrefs) {
        SharedPrefs.getInstance().handleUserLogOut(clearPrefs);
        SearchPrefs.getInstance().clear();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    private void selectItem(int position) {
        GaTracker.sendMenuEvent(position);
        
        // Only page rows update currentPage; rows 5 and 6 open another screen or a dialog and
        // leave the current page as it was.
        if(position < 5) {
            currentPage = position;
            invalidateOptionsMenu();
        }

        // 0. Create Set, 1-3. Dashboard groups, 4. Account Settings
        // 5. Contact Us, 6. Sign Out
        switch (position) {
            case 0:
                handleCreateSetRequest();
                break;
            case 1:
            case 2:
            case 3:
                expandGroupView(position);
                break;
            case 4:
                setAccountSettingsFragment(position);
                break;
            case 5:
                ActivityUtils.startContactUsActivity(this);
                break;
            case 6:
                handleSignOutRequest();
                break;
        }
    }

    private void startHouseOfCardsActivity(String setId) {
        // Opening a set counts toward the rating prompt; the set id is stored for the study screen
        // to read, and study modes are reset to defaults before it starts.
        increaseAppRaterCounter();
        SharedPrefs.getInstance().putString("cram.current.studying.set.id", setId);
        ModePrefs.getInstance().setDefault();
        startActivity(new Intent(MainActivity.this, HouseOfCardsActivity.class));
    }

    private void updateItemTitleDrawer(int position) {
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private void updateViewForRefresh() {
        // The frame may hold the account settings fragment, whose cast throws; it is caught and
        // logged so a refresh finishing there does not crash.
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DashBoardFragment fragment = (DashBoardFragment) fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.updateView();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public void appRaterStart() {
        // The first call only schedules the prompt; 259200000 ms is 3 × 24 × 3600 × 1000. Later
        // calls show the dialog when isShowAppRater agrees.
        if (SysPrefs.getInstance().getLong("cram.rate.time", 0) == 0) {
            // first prompt no earlier than three days from now
            long rateTime = System.currentTimeMillis() + 259200000L;
            SysPrefs.getInstance().putLong("cram.rate.time", rateTime);
        } else {
            int rateStatus = SysPrefs.getInstance().getInt("cram.rate.status", -1);
            if (isShowAppRater(rateStatus)) {
                SysPrefs.getInstance().putInt("cram.rate.version", 1);
                AppRateDialogFragment dialogFragment = new AppRateDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "AppRateDialogFragment");
            }
        }
    }

    @Override
    public void handleCreateSetRequest() {
        // Edit mode 3 and an empty draft string are stored before the new set screen opens; row 0
        // is then marked in the drawer.
        SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode", 3);
        SharedPrefs.getInstance().putString("cram.current.studying.set.data.in.edit", "");
        startActivity(new Intent(this, NewSetInfoActivity.class));
        updateItemTitleDrawer(0);
    }

    @Override
    public void handleLoadSetOfCardsRequest(String setId, int fromRequest) {
        // The task reports one of two outcomes: a ready set opens the study screen through
        // startHouseOfCardsActivity, and a draft opens the editor with edit mode 2.
        new PrepareSetTask(this, setId, fromRequest, new PrepareSetTask.OnListener() {
            @Override
            public void onFinishPrepareSet(String setId) {
                startHouseOfCardsActivity(setId);
            }

            @Override
            public void onFinishPrepareSetDraft(String setId) {
                SharedPrefs.getInstance().putString("cram.current.studying.set.id", setId);
                SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode", 2);
                Intent intent = new Intent(MainActivity.this, NewSetEditActivity.class);
                startActivity(intent);
            }
        }).execute();
    }

    public void handlePolicyAccept() {
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
        String policyAcceptUrl = UrlBuilder.getPolicyAcceptUrl(userId);
        try {
            // The request is sent only when the network check passes; its result returns to
            // onFinishHttpAcceptPolicyTask, which starts a refresh.
            if (NetworkManager.isNetworkAvailableWithToast(this)) {
                new HttpAcceptPolicyTask(this).execute(policyAcceptUrl);
            }
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, getString(R.string.app_default_error_msg_str),
                    Toast.LENGTH_LONG).show();
        }
    }

    public void handleSignOutRequest() {
        // Type 0 marks the sign-out dialog; its positive click returns to onDialogPositiveClick
        // with 0 and logs out with prefs cleared.
        DialogFragment dialogFragment = AlertDialogFragment.getInstance(0, "",
                getResources().getString(R.string.alert_dialog_sign_out_str));
        dialogFragment.show(getSupportFragmentManager(),
                "AlertDialogFragment");
    }

    // called when the user opens a set
    public void increaseAppRaterCounter() {
        int rateStatus = SysPrefs.getInstance().getInt("cram.rate.status", -1);
        // Counts only for the same statuses that isShowAppRater accepts; any other status leaves
        // the counter unchanged.
        if(rateStatus == -1 || rateStatus == 2 || rateStatus == 3){
            int appRaterCounter = SysPrefs.getInstance().getInt("cram.rate.counter", 0);
            SysPrefs.getInstance().putInt("cram.rate.counter", ++appRaterCounter);
        }
    }

    @Override
    public void onBackPressed() {
        int currentPage = SharedPrefs.getInstance().getInt("cram.app.current.page",0);
        // From account settings Back returns to the dashboard at page 0 instead of leaving the
        // activity.
        if(currentPage == 4) {
            this.currentPage = 0;
            SharedPrefs.getInstance().putInt("cram.app.current.page", this.currentPage);
            initDashBoard(this.currentPage);
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancelDeleteSetRequest() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DashBoardFragment fragment = (DashBoardFragment) fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.handleCancelDeleteSetRequest();
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Keeps the drawer toggle icon in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(configuration);
        invalidateOptionsMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView for it to apply to this
        // window.
        this.setTheme(R.style.AppCompatTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PrefsManager.migrateSharedToSet();

        // No access token: send the user to the home screen
        if (SharedPrefs.getInstance().getString("cram.access.token", "").isEmpty()) {
            // finish does not end onCreate, so the rest of the setup below still runs on this
            // pass.
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }

        // Show the splash screen after an app update
        int appVersionCode = App.getInstance().getAppVersionCode();
        int savedAppVersionCode = SysPrefs.getInstance().getInt("cram.app.version.code", 0);
        if(savedAppVersionCode != appVersionCode) {
            splashShow = true;
            startActivity(new Intent(this, SplashScreenActivity.class));
        }
        // Saving the current code means the splash shows once per change; a missing saved code
        // reads as 0.
        SysPrefs.getInstance().putInt("cram.app.version.code", appVersionCode);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(0);

        // Item order in this array decides the positions that selectItem switches on.
        String[] drawerMenuItems = getResources().getStringArray(R.array.menu_array);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        NavDrawerMenuArrayAdapter mAdapter = new NavDrawerMenuArrayAdapter(getApplicationContext(), drawerMenuItems);
        mDrawerList.setAdapter(mAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Each open or close rebuilds the menu so onPrepareOptionsMenu can hide search and refresh
        // while the drawer covers the screen.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                GaTracker.sendScreenView(R.string.screen_menu);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item = menu.findItem(R.id.refresh);
        // While refreshing, a layout view replaces the refresh icon; otherwise the plain icon is
        // restored.
        if (isRefreshing) {
            item.setActionView(R.layout.refresh_menu_item);
        } else {
            item.setActionView(null);
            item.setIcon(R.drawable.ic_refresh_white_48dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDeleteSetRequest(int position) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            DashBoardFragment fragment = (DashBoardFragment) fragmentManager.findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.handleDeleteSet(position);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared database is closed when this activity is destroyed.
        DatabaseHandler.getInstance().closeDb();
    }

    @Override
    public void onDialogPositiveClick(int type) {
        // Only type 0, the sign-out dialog, acts here; other types are ignored.
        if (type == 0) {
            logUserOut(true);
        }
    }

    @Override
    public void onFinishHttpAcceptPolicyTask(String result) {
        refreshData(null);
    }

    @Override
    public void onFinishHttpTask(String result, int requestType) {
        // Every finished request, of any type, schedules the background jobs.
        new ScheduleJobTask().execute();
        // Type 2 is the profile request from refreshData. A valid result feeds a type 1 request
        // for several sets, whose own finish returns here and only schedules jobs.
        if (requestType == 2) {
            if (mSwipeToRefreshLayout != null)
                mSwipeToRefreshLayout.setRefreshing(false);

            isRefreshing = false;
            invalidateOptionsMenu();
            updateViewForRefresh();

            if (StrUtils.isValid(result)) {
                String viewMultiSetsByIdsUrl = UrlBuilder.getViewMultiSetsByIdsUrl(result);
                new HttpRequestTask(this, 1).execute(viewMultiSetsByIdsUrl);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle goes first so the home button opens or closes the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.refresh:
                if (!isRefreshing) {
                    GaTracker.sendEvent(R.string.cat_features, R.string.action_refresh, R.string.label_click_to_refresh);
                    isRefreshing = true;
                    invalidateOptionsMenu();
                    refreshData(null);
                }
                return true;
            case R.id.search:
                GaTracker.sendEvent(R.string.cat_navigation, R.string.action_search, R.string.label_menu);
                startActivity(new Intent(this, SearchSetActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.activityPaused();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match the drawer's restored open or closed
        // state.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // Refresh hides on account settings (4) and while the drawer is open; search hides only
        // while the drawer is open.
        boolean showRefresh = currentPage != 4 && !isDrawerOpen;
        menu.findItem(R.id.search).setVisible(!isDrawerOpen);
        menu.findItem(R.id.refresh).setVisible(showRefresh);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();

        SharedPrefs.getInstance().clearCurrentSetState();

        // The check time is saved before the job is queued, so the next resume waits out the
        // interval again.
        if(TimeUtils.isNeededCheckMemberType()){
            SharedPrefs.getInstance().putLong("cram.last.time.check.member.type",System.currentTimeMillis());
            App.getInstance().getJobManager().addJobInBackground(new GetMemberTypeJob());
        }

        if(getIntent().getAction()!=null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            // Deep link: the last hyphen-separated part of the second path segment is the set id,
            // e.g. segments ["x", "biology-terms-123"] give "123". The action is reset to MAIN so
            // a later resume does not reopen the set.
            List<String> urlSegments = getIntent().getData().getPathSegments();
            if (urlSegments.size() >= 2 && urlSegments.get(1) != null) {
                String strVal[] = urlSegments.get(1).split("-");
                String setId = strVal[strVal.length - 1];
                getIntent().setAction(Intent.ACTION_MAIN);
                handleLoadSetOfCardsRequest(setId, 2);
            }
        }

        GaTracker.sendScreenView(R.string.screen_dashboard);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The page is rebuilt from prefs on each resume, defaulting to 0.
        currentPage = SharedPrefs.getInstance().getInt("cram.app.current.page", 0);

        if (currentPage == 4) {
            setAccountSettingsFragment(currentPage);
        } else {
            initDashBoard(currentPage);
        }

        if(!splashShow) {
            appRaterStart();
        }
        splashShow = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        long accessTokenExpiredTime = SharedPrefs.getInstance().getLong("cram.access.token.expired.time", 0);
        long refreshTokenExpiredTime = SharedPrefs.getInstance().getLong("cram.refresh.token.expired.time", 0);
        long currentTime = System.currentTimeMillis();


        //check refresh token is expired
        if (accessTokenExpiredTime == 0 || currentTime > refreshTokenExpiredTime) {
            // log out user and redirect to home screen
            boolean clearAll = false;
            logUserOut(clearAll);
        } else {
            // get a new access token if this one is expired
            if (accessTokenExpiredTime < currentTime && currentTime < refreshTokenExpiredTime) {
                new HttpNewAccessTokenTask().execute();
            }
        }

        SysPrefs.getInstance().putInt("cramapp.db.version", 1);
    }

    @Override
    public void refreshData(SwipeToRefreshLayout swipeLayout) {
        // A null swipeLayout, from the menu or the policy callback, keeps any layout saved earlier
        // so onFinishHttpTask can still stop its spinner.
        App.getInstance().getJobManager().addJobInBackground(new GetMemberTypeJob());

        if (swipeLayout != null)
            mSwipeToRefreshLayout = swipeLayout;
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");
        String dashboardUrl = UrlBuilder.getRetrieveUserProfileUrl(userId);
        // Request type 2 routes the result to the refresh branch of onFinishHttpTask.
        new HttpRequestTask(this, 2).execute(dashboardUrl);
    }

    @Override
    public void setAccountSettingsFragment(int position) {
        // The page is saved in both the field and prefs, so onResumeFragments and onBackPressed
        // see account settings as the current page.
        currentPage = position;
        SharedPrefs.getInstance().putInt("cram.app.current.page",position);
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        updateItemTitleDrawer(position);
        invalidateOptionsMenu();
    }

}
