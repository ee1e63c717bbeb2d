/*
 * Shows the dashboard as a five-group expandable list. Groups 0 and 4 act as buttons for creating
 * a set and opening account settings, while groups 1 to 3 list the user's own, recently studied
 * and favourite sets loaded from the database. onCreateView builds the headers and children, then
 * the adapter and listeners, and updateView reloads only the children. Expanding and collapsing
 * groups 1 to 3 keeps a current-page preference, which the swipe-to-dismiss listener reads so sets
 * can be removed only from the user's own list.
 */
package com.sm.android.Component;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.sm.android.Adapter.ExpandableListAdapter;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.GaTracker;
import com.sm.android.View.SwipeDismissListViewTouchListener;
import com.sm.android.View.SwipeToRefreshLayout;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DashBoardFragment extends Fragment {
	//UI variable
	private ExpandableListView expandableListView;
	private ExpandableListAdapter expandableListAdapter;
	
	private SwipeToRefreshLayout swipeRefreshLayout;
	
	private ArrayList<String> listDataHeader = new ArrayList<String>();
	/**
	 * Children are keyed by header text, so the five header strings must be distinct for the five
	 * lists to stay separate.
	 */
	private HashMap<String, ArrayList<SetData>> listDataChild = new HashMap<String, ArrayList<SetData>>();
	
	/**
	 * position is the group to expand first, taken from the arguments; swipeMaxPos is the last
	 * flat list row that may be swiped away, set by setUpChildrenData.
	 */
	private int position, swipeMaxPos = 0;
	/**
	 * Collapsed flags for groups 1, 2 and 3, stored at indices 0, 1 and 2.
	 */
	private boolean[] groupCollapsed = {true, true, true};
	
	// Container Activity must implement this interface
	OnListener mListener;
	
	public interface OnListener {
		void handleCreateSetRequest();
		void handleLoadSetOfCardsRequest(String setId);
		void refreshData(SwipeToRefreshLayout swipeRefreshLayout);
		void setAccountSettingsFragment(int groupPosition);
	}

	public DashBoardFragment() { }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);
	    
	    expandableListView = (ExpandableListView) rootView.findViewById(R.id.dashboard_expandable_list_view);
	   
	    //setting up swipe refresh
	    swipeRefreshLayout = (SwipeToRefreshLayout) rootView.findViewById(R.id.swipe_container);
	    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				GaTracker.sendEvent(R.string.cat_features, R.string.action_refresh, R.string.label_pull_to_refresh);
				// The refresh layout itself is passed to the host along with the refresh request.
				mListener.refreshData(swipeRefreshLayout);
			}
	    });
	    swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark);

	    // Needs the fragment to have arguments; a missing index defaults to group 0, the create
	    // group.
	    position = this.getArguments().getInt("cram.dash.board.current.position.uri", 0);
	    
	    //Set up data
	    setUpData();
	    
	    //Display listed view
	    displayDashBoardListView();
	    
		return rootView;
	}
	
	private boolean allGroupCollapsed() {
		return groupCollapsed[0] && groupCollapsed[1] && groupCollapsed[2];
	}
	
	/**
	 * Header order fixes the group numbers used throughout this class: 0 create, 1 my sets, 2
	 * recently studied, 3 favourites, 4 account settings.
	 */
	private void setUpData() {
		listDataHeader.clear();
		listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_create_flashcards));
		listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_my_flashcards_str));
		listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_recently_studied_str));
		listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_my_favorite_sets_str));
		listDataHeader.add(getActivity().getResources().getString(R.string.dashboard_my_account_settings_str));
		
		//Set up children data
		setUpChildrenData();
	}

	private void setUpChildrenData() {
		ArrayList<SetData> myFlashCardSets = DatabaseHandler.getInstance().getAllMineSetData();
		// Group 0 has no children, so with group 1 expanded its header is row 1 and the own sets
		// run from row 2 to size+1. Example: 3 sets occupy rows 2, 3 and 4, and swipeMaxPos is 4.
		swipeMaxPos = myFlashCardSets.size() + 1;
		ArrayList<SetData> recentlyStudiedSets = DatabaseHandler.getInstance().getAllStudiedSetData();
		ArrayList<SetData> myFavoriteSets = DatabaseHandler.getInstance().getAllFavSetData();
		ArrayList<SetData> createFlashcards = new ArrayList<SetData>();
		ArrayList<SetData> accountSettings = new ArrayList<SetData>();
		
		listDataChild.put(listDataHeader.get(0), createFlashcards); // Header, Child data
		listDataChild.put(listDataHeader.get(1), myFlashCardSets);
        listDataChild.put(listDataHeader.get(2), recentlyStudiedSets);
        listDataChild.put(listDataHeader.get(3), myFavoriteSets);
        listDataChild.put(listDataHeader.get(4), accountSettings);
	}

	/**
	 * Data need to update again
	 */
	public void updateView() {
		// A new map is built and handed to the adapter instead of clearing the old one, and
		// swipeMaxPos is recomputed for the new own-sets count.
		listDataChild = new HashMap<String, ArrayList<SetData>>();
		setUpChildrenData();
		expandableListAdapter.updateView(listDataChild);
	}
	
	private void displayDashBoardListView() {
		expandableListAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, listDataChild);
		
		expandableListView.setDivider(null);
		expandableListView.setAdapter(expandableListAdapter);
		expandableListView.expandGroup(position);
		
		expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// Only groups 1 to 3 record state, and the page preference becomes the group just
				// expanded. Expanding group 1 and then group 3 leaves the page at 3 even after
				// group 3 collapses, until all three are collapsed and it goes back to 0.
				if (groupPosition > 0 && groupPosition < 4) {
					groupCollapsed[groupPosition - 1] = false;
					SharedPrefs.getInstance().putInt("cram.app.current.page", groupPosition);
				}
			}
		});
		
		expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				if (groupPosition > 0 && groupPosition < 4) {
					groupCollapsed[groupPosition - 1] = true;
					if (allGroupCollapsed()) {
						SharedPrefs.getInstance().putInt("cram.app.current.page", 0);
					}
				}
			}
		});
		
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
				//track event
				GaTracker.sendDashboardEvent(groupPosition);
				
				// Returning true consumes every group click, so the list never toggles a group by
				// itself; groups 1 to 3 are scrolled to and toggled here, while 0 and 4 only
				// notify the host.
				if (groupPosition == 0) {
					mListener.handleCreateSetRequest();
				} else if (groupPosition == 4) {
					mListener.setAccountSettingsFragment(groupPosition);
				} else {
					expandableListView.smoothScrollToPosition(groupPosition);
					if (expandableListView.isGroupExpanded(groupPosition)) {
						expandableListView.collapseGroup(groupPosition);
					} else {
						expandableListView.expandGroup(groupPosition);
					}
				}
				return true;
			}
		});
		
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
				// The child's set id is sent to the host; returning false leaves the click to the
				// list's default handling.
				String setId = expandableListAdapter.getChild(groupPosition, childPosition).getSetId();
				mListener.handleLoadSetOfCardsRequest(setId);
				
				return false;
			}
		});
		
		//setting up SwipeDismissListViewTouchListener
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                expandableListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    // Swipe removal is allowed only while the page preference is 1 and the row is
                    // in the own-sets range; with 3 sets, rows 2 to 4 can be swiped, but header
                    // row 1 cannot.
                    public boolean canDismiss(int position) {
                        return (1 == SharedPrefs.getInstance().getInt("cram.app.current.page", 0) 
                        		&& 2 <= position && position <= swipeMaxPos);
                    }

                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    	GaTracker.sendEvent(R.string.cat_features, R.string.action_swipe_to_remove_set, 0);
                        // One tracking event is sent per dismiss, then each dismissed row is
                        // passed to the adapter for removal in the order the listener supplies
                        // them.
                        for (int position : reverseSortedPositions) {
                        	expandableListAdapter.swipeToRemoveSet(position);
                        }
                    }
                });
		final AbsListView.OnScrollListener onScrollListener = touchListener.makeScrollListener();

		
		expandableListView.setOnTouchListener(touchListener);
		expandableListView.setOnScrollListener(onScrollListener);
	}
	
	/**
	 * Lets the host scroll to a group and open it; expanding groups 1 to 3 this way also runs the
	 * expand listener and so updates the page preference.
	 */
	public void expandGroupView(int position) {
		expandableListView.smoothScrollToPosition(position);
		expandableListView.expandGroup(position);
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnListener; otherwise attaching throws with the
        // activity's name before any click handler can use mListener.
        try {
        	mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }
}
