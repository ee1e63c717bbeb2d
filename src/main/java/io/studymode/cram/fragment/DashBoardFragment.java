/*
 * Shows a dashboard as an expandable list of five groups: a create-set entry, the user's own sets,
 * recently studied sets, favorite sets and an account-settings entry, with the set lists loaded
 * from DatabaseHandler into a header list and a child map. onCreateView reads the start group from
 * the arguments that getInstance stores, fills the data, binds the adapter and listeners, and
 * shows a non-cancelable policy bottom sheet when no agreement date is stored. Group clicks, child
 * clicks, pull-to-refresh and swipes go to the host through OnListener or to the adapter. The
 * expanded group is saved in SharedPrefs as the current page, and the swipe rule reads it back.
 * The host may call updateView, handleDeleteSet, handleCancelDeleteSetRequest and expandGroupView
 * only after the view has been created.
 */
package io.studymode.cram.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.studymode.cram.R;

import io.studymode.cram.activity.MainActivity;
import io.studymode.cram.adapter.ExpandableListAdapter;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.dialog.DeleteSetDialogFragment;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.ToastUtils;
import io.studymode.cram.view.SwipeDismissListViewTouchListener;
import io.studymode.cram.view.SwipeToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

// In this type of style, we have at least two levels of information
// Category (parent) and elements (children) of each category.

public class DashBoardFragment extends Fragment {

    /**
     * Argument key for the group to expand first; written by getInstance and read in onCreateView.
     */
    public static final String DASH_BOARD_CURRENT_POSITION_URI = "dash.board.current.position.uri";

    private ExpandableListView expandableListView;

    private ExpandableListAdapter expandableListAdapter;
    /**
     * Order sets the group positions: 0 create, 1 own sets, 2 recently studied, 3 favorites, 4
     * account settings.
     */
    private ArrayList<String> listDataHeader = new ArrayList<>();
    /**
     * Keyed by header text, so two headers with equal text would share and overwrite one child
     * list.
     */
    private HashMap<String, ArrayList<SetData>> listDataChild = new HashMap<>();
    /**
     * Highest flat list position that canDismiss accepts; recomputed from the own-set count in
     * setUpChildrenData.
     */
    private int swipeMaxPos = 0;

    private SwipeToRefreshLayout swipeRefreshLayout;

    /**
     * Host activity, cast in onAttach; stays null if the context is not an Activity.
     */
    OnListener mListener;

    /**
     * Group position to expand when the list is shown
     */
    private int position;

    // Track group collapse status - Collapsed by default
    private boolean[] groupCollapsed = new boolean[]{true, true, true};
    /**
     * Entry i of groupCollapsed tracks group i+1, so only groups 1 to 3 are tracked; groups 0 and
     * 4 are never expanded by the click listener.
     */
    private boolean allGroupCollapsed() {
        return groupCollapsed[0] && groupCollapsed[1] && groupCollapsed[2];
    }

    /**
     * Show data on the dash board list view
     */
    private void displayDashBoardListView() {

        // The adapter receives the same header list and child map objects that setUpData filled.
        expandableListAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, listDataChild);

        expandableListView.setDivider(null);

        // setting list adapter
        expandableListView.setAdapter(expandableListAdapter);
        // Expands the start group from the arguments; the expand listener is attached below, after
        // this call, so this first expansion does not update groupCollapsed or the stored page.
        expandableListView.expandGroup(this.position);

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Handle only groups with children
                if (groupPosition > 0 && groupPosition < 4) {
                    // Group positions are shifted down by one for the array: expanding group 2
                    // clears groupCollapsed[1] and stores page 2.
                    groupCollapsed[groupPosition - 1] = false;
                    // Remember the opened group as current page
                    SharedPrefs.getInstance().putInt("cram.app.current.page", groupPosition);
                }
            }
        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                // Handle only groups with children
                if (groupPosition > 0 && groupPosition < 4) {
                    groupCollapsed[groupPosition - 1] = true;
                    // Ensure that all groups are closed before resetting to 0
                    if (allGroupCollapsed()) {
                        // The page is reset to 0 only once groups 1, 2 and 3 are all collapsed;
                        // while any of them is still open, the last stored page stays.
                        SharedPrefs.getInstance().putInt("cram.app.current.page", 0);
                    }
                }
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                // The analytics event is sent for every group click, before the click is routed.
                GaTracker.sendDashboardEvent(groupPosition);

                // Groups 0 and 4 act as buttons: they call the host and return true, which
                // consumes the click, so these groups are never expanded.
                if (groupPosition == 0) {
                    // Create a new set
                    mListener.handleCreateSetRequest();
                    return true;
                } else if (groupPosition == 4) {
                    // Link to account settings
                    mListener.setAccountSettingsFragment(groupPosition);
                    return true;
                }

                // Returning true below suppresses the list's own expand toggle, so the toggle is
                // done here, after scrolling to the group.
                parent.smoothScrollToPosition(groupPosition);
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    parent.expandGroup(groupPosition);
                }
                return true;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                // Get element in selected set in list view
                SetData setData = expandableListAdapter.getChild(groupPosition, childPosition);
                String setId = setData.getSetId();

                // Passes the fixed tab index 3 along with the set id.
                mListener.handleLoadSetOfCardsRequest(setId, 3);

                // Returns false so the list's default child click handling still runs after the
                // host call.
                return false;
            }
        });

        expandableListAdapter.addOnSetClickedListener(new ExpandableListAdapter.OnSetClickedListener() {
            @Override
            public void onDeleteSet(int position) {

                // Shows the delete confirmation for the position reported by the adapter;
                // getActivity must be non-null while the list is shown.
                DeleteSetDialogFragment.getInstance(position).show(
                        getActivity().getSupportFragmentManager(), "DeleteSetDialogFragment"
                );
            }
        });


        // Create a ListView-specific touch listener. ListViews are given special treatment because
        // by default they handle touches for their list items, i.e. they're in charge of drawing
        // the pressed state (the list selector), handling list item clicks, etc.
        SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        expandableListView,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            @Override
                            public boolean canDismiss(int position) {
                                // Swipe delete for only my cards
                                int dashboardPage = SharedPrefs.getInstance().getInt("cram.app.current.page", 0);
                                // Swipes are allowed only while page 1 is stored and only on rows
                                // of the own-set list. With 3 own sets, swipeMaxPos is 4 and rows
                                // 2 to 4 can be swiped; row 0 is the create header and row 1 is
                                // the own-sets header.
                                return dashboardPage == 1 && 2 <= position && position <= swipeMaxPos;
                            }

                            @Override
                            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_remove_set, 0);
                                // Positions come in reverse order, so removing a later row first
                                // leaves the indices of earlier rows valid.
                                for (int position : reverseSortedPositions) {
                                    expandableListAdapter.swipeToRemoveSet(position);
                                }
                            }
                        });
        expandableListView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        expandableListView.setOnScrollListener(touchListener.makeScrollListener());
    }

    /**
     * Provides logic for creating a new Fragment's instance
     *
     * @param position, an int
     * @return A new Instance of DashBoardFragment's class
     */
    public static DashBoardFragment getInstance(int position) {

        // Instances must be made here, because onCreateView reads getArguments without a null
        // check.
        DashBoardFragment dashBoardFragment = new DashBoardFragment();
        // Supply index input argument as an argument (bundle)
        Bundle args = new Bundle();
        args.putInt(DASH_BOARD_CURRENT_POSITION_URI, position);
        dashBoardFragment.setArguments(args);
        return dashBoardFragment;
    }

    private void showBottomSheetDialog(){
        // The sheet needs an attached activity for its theme, its inflater and the MainActivity
        // cast on accept.
        if (isAdded() && getActivity() != null) {
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity(), R.style.BottomSheetDialogTheme);
            View sheetView = getLayoutInflater().inflate(R.layout.bottomsheet_dialog, null);

            String policyMessageString = getString(R.string.alert_dialog_privacy_policy_str);
            String policyMessageSupport = getString(R.string.alert_dialog_privacy_policy_support);
            Button acceptBtn = sheetView.findViewById(R.id.accept_button);

            TextView policyMessage = sheetView.findViewById(R.id.policy_description);
            TextView policySupport = sheetView.findViewById(R.id.policy_support);
            // LinkMovementMethod is what makes the ClickableSpans set below react to taps.
            policyMessage.setMovementMethod(LinkMovementMethod.getInstance()); // Enable clickable links
            policySupport.setMovementMethod(LinkMovementMethod.getInstance());

            SpannableString spannableString = new SpannableString(policyMessageString);
            SpannableString spannableSupport = new SpannableString(policyMessageSupport);

            ClickableSpan termsClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Opens the terms page in an external viewer.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studyapp.example/about-us/terms?mobile=1"));
                    startActivity(browserIntent);                }
            };

            ClickableSpan privacyClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                    // Opens the privacy page in an external viewer.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studyapp.example/about-us/privacy?mobile=1"));
                    startActivity(browserIntent);

                }
            };

            ClickableSpan contactClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Opens an email chooser addressed to support, with a fixed subject and body.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@studyapp.example", null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Body");
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            };

            // Each span range is found by locating a localized phrase inside the full message;
            // indexOf returns -1 when the phrase is absent, and that span is then skipped below.
            int spanTxtTermsStartIndex = policyMessageString.indexOf(getString(R.string.alert_dialog_privacy_policy_service_terms_str));
            int spanTxtTermsEndIndex = spanTxtTermsStartIndex + getString(R.string.alert_dialog_privacy_policy_service_terms_str).length();
            int spanTxtPrivacyStartIndex = policyMessageString.indexOf(getString(R.string.alert_dialog_privacy_policy_privacy_policy_str));
            int spanTxtPrivacyEndIndex = spanTxtPrivacyStartIndex + getString(R.string.alert_dialog_privacy_policy_privacy_policy_str).length();
            int spanTxtcontactStartIndex = policyMessageSupport.indexOf(getString(R.string.alert_dialog_privacy_policy_contact));
            int spanTxtcontactEndIndex = spanTxtcontactStartIndex + getString(R.string.alert_dialog_privacy_policy_contact).length();


            if(spanTxtTermsStartIndex != -1){
                spannableString.setSpan(termsClickableSpan, spanTxtTermsStartIndex , spanTxtTermsEndIndex , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(spanTxtPrivacyStartIndex != -1) {
                spannableString.setSpan(privacyClickableSpan, spanTxtPrivacyStartIndex , spanTxtPrivacyEndIndex , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if(spanTxtcontactStartIndex != -1) {
                spannableSupport.setSpan(contactClickableSpan, spanTxtcontactStartIndex , spanTxtcontactEndIndex , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            policyMessage.setText(spannableString);
            policySupport.setText(spannableSupport);

            acceptBtn.setOnClickListener(view -> {
                if (isAdded() && getActivity() != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        // Acceptance is handled by the activity. The sheet is closed only if, 2 s
                        // later, a non-empty agreement date is stored; otherwise it stays open and
                        // the user can press accept again.
                        activity.handlePolicyAccept();
                        // Add a delay before checking if the agreement date is still empty
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            String agreementDate = SharedPrefs.getInstance().getString("cram.user.meta.agreementDate", "");
                            if (agreementDate != null && !agreementDate.isEmpty()) {
                                bottomSheetDialog.dismiss();
                            }
                        }, 2000); // 2-second delay
                    } else {
                        // Both failure branches show the default error toast and leave the sheet
                        // open.
                        ToastUtils.toastDefaultErrorMsg();
                    }
                } else {
                    ToastUtils.toastDefaultErrorMsg();
                }
            });

            bottomSheetDialog.setContentView(sheetView);
            // Not cancelable, so the back key and outside touches cannot close it; only the accept
            // path dismisses it.
            bottomSheetDialog.setCancelable(false);
            bottomSheetDialog.show();

        } else {
            Log.e("DashBoardFragment", "Fragment is not attached to an activity or Activity is null.");
        }

    }

    /**
     * Save all required data for display in data structures.
     */
    private void setUpChildrenData() {

        // Each call reloads all three set lists from the database, so the lists always reflect the
        // current stored state.
        ArrayList<SetData> userCardSets = DatabaseHandler.getInstance().getAllMineSetData();
        // Plus home parent view to get all positions
        swipeMaxPos = userCardSets.size() + 1;
        ArrayList<SetData> userRecentlyStudiedSets = DatabaseHandler.getInstance().getAllStudiedSetData();
        ArrayList<SetData> favSets = DatabaseHandler.getInstance().getAllFavSetData();

        // Requires all five headers in listDataHeader; setUpData fills them first, and updateView
        // relies on them already being present.
        listDataChild.put(listDataHeader.get(0), new ArrayList<SetData>()); // Header, Create Cards
        listDataChild.put(listDataHeader.get(1), userCardSets); // Header, list of user cards
        listDataChild.put(listDataHeader.get(2), userRecentlyStudiedSets); // Header, list of user recently studied cards
        listDataChild.put(listDataHeader.get(3), favSets); // Header, list of user favorite cards
        listDataChild.put(listDataHeader.get(4), new ArrayList<SetData>()); //  Header,  Account Settings
    }

    private void setUpData() {
        // Clearing first stops a recreated view from appending a second set of five headers.
        listDataHeader.clear();
        listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_create_flashcards)); // Create Cards
        listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_my_flashcards_str)); // My Cards
        listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_recently_studied_str)); // Recently Studied Cards
        listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_my_favorite_sets_str)); // Favorite Cards
        listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_my_account_settings_str)); // Account Settings

        // The child lists are keyed by the header strings just added, so they must be built after
        // the headers.
        setUpChildrenData();
    }

    /**
     * Scrolls before expanding, the same order the group click listener uses; the view must
     * already be created.
     */
    public void expandGroupView(int groupPosition) {
        expandableListView.smoothScrollToPosition(groupPosition);
        expandableListView.expandGroup(groupPosition);
    }

    /**
     * Update view based on delete set request cancellation
     */
    public void handleCancelDeleteSetRequest() {
        // Passed on to the adapter, which holds the list state.
        expandableListAdapter.cancelDeleteSetRequest();
    }

    /**
     * Removes the deleted set from the list.
     *
     * @param position of set to delete
     */
    public void handleDeleteSet(int position) {
        // The position is passed on unchanged to the adapter's removeChild.
        expandableListAdapter.removeChild(position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //check casting
        if (context instanceof Activity) {

            Activity activity = (Activity) context;

            try {

                // The cast fails fast with a clear message if the host does not implement
                // OnListener.
                mListener = (OnListener) activity;

            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        expandableListView = (ExpandableListView) view.findViewById(R.id.dashboard_expandable_list_view);

        //Show Privacy Policy


        String privacyPolicyAgreementDate = SharedPrefs.getInstance().getString("cram.user.meta.agreementDate", "");
        // Both values are read before the view is built; an empty agreement date triggers the
        // policy sheet below.
        String userId = SharedPrefs.getInstance().getString("cram.user.id", "");

        swipeRefreshLayout = (SwipeToRefreshLayout) view.findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ask the host to refresh the data
                GaTracker.sendEvent(R.string.cat_features,
                        R.string.action_refresh,
                        R.string.label_pull_to_refresh
                );
                // The layout is passed to the host together with the refresh request.
                mListener.refreshData(swipeRefreshLayout);
            }
        });

        // Refresh with desired color
        swipeRefreshLayout.setColorSchemeResources(R.color.app_accent);

        // Retrieve saved page position
        position = getArguments().getInt(DASH_BOARD_CURRENT_POSITION_URI, 0);

        // Setup data and display on expandable list view
        setUpData();
        // Must come after setUpData, because the adapter is built from the lists that setUpData
        // fills.
        displayDashBoardListView();
        if (userId != null) {
            try {
                // The sheet is shown only when no agreement date is stored; any exception thrown
                // while building it is caught and ignored, so the dashboard still shows.
                if (privacyPolicyAgreementDate.isEmpty()) {
                    showBottomSheetDialog();
                }
            }catch (Exception e){

            }
        }

        return view;
    }

    /**
     * Rebuilds only the child lists and keeps the headers. A fresh map is created and handed to
     * the adapter, which requires onCreateView to have run so that the headers and the adapter
     * exist.
     */
    public void updateView() {
        // Reset the hash map variable holding child data
        listDataChild = new HashMap<>();
        // Setup new data
        setUpChildrenData();

        expandableListAdapter.updateView(listDataChild);
    }

    /**
     * Callbacks implemented by the host activity.
     */
    public interface OnListener {
        /**
         * Gets the refresh layout so the host has it while handling the pull-to-refresh.
         */
        void refreshData(SwipeToRefreshLayout swipeRefreshLayout);
        void handleCreateSetRequest();

        /**
         * setId comes from the clicked child's SetData.
         */
        void handleLoadSetOfCardsRequest(String setId, int tabPosition);

        /**
         * Receives the clicked group position, which is always 4 when called from the group click
         * listener.
         */
        void setAccountSettingsFragment(int position);
    }
}
