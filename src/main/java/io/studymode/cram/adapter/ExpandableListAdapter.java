/*
 * Drives a dashboard list of five fixed sections chosen by group position 0 to 4, with each
 * header's sets taken from the map. Section headers are inflated once and kept in fields.
 * notifyDataSetChanged drops the three headers that show a set count, so they are rebuilt with
 * fresh numbers. swipeToRemoveSet can swap a child of group 1 for a delete-confirmation row;
 * confirming reports the index to OnSetClickedListener, and removeChild drops that set from groups
 * 1 to 3 and from the database. Expanding one group collapses the group opened before it.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.core.content.ContextCompat;

import com.studymode.cram.R;

import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.job.DeleteSetJob;
import io.studymode.cram.util.App;
import io.studymode.cram.util.Compat;
import io.studymode.cram.view.OpenSansTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Indexes 1, 2 and 3 are read directly as the flashcards, recently studied and favorites
	 * lists. Every header must map to a list in listDataChild, or the child lookups throw a
	 * NullPointerException.
	 */
	private ArrayList<String> listDataHeader;
	private HashMap<String, ArrayList<SetData>> listDataChild;

	private static final int SET_TYPE = 0;
	private static final int SWIPE_TYPE = 1;

	private static final int TYPE_MAX_COUNT = SWIPE_TYPE + 1;
	/**
	 * Index of the child in group 1 currently drawn as a delete-confirmation row, or -1 when none
	 * is.
	 */
	private int swipePos = -1;
	/**
	 * Starts at 0, so the first expansion of any other group also collapses group 0.
	 */
	int lastExpandedGroupPosition = 0;
	/**
	 * Taken from getGroupView's parent so onGroupExpanded can collapse groups; it stays null until
	 * a header has been drawn.
	 */
	private ExpandableListView listView;
	private Context context;
	private OnSetClickedListener onSetClickedListener;

	private LayoutInflater mInflater;
	/**
	 * Cached header views, returned in place of convertView on every call.
	 */
	private View myFlashCardsView;
	private View recentlyStudiedView;
	private View myFavoriteSetsView;
	private View createSetView;
	private View accountSettingsView;
	
	public ExpandableListAdapter(Context context,
			ArrayList<String> listDataHeader,
			HashMap<String, ArrayList<SetData>> listDataChild) {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.context = context;
		this.listDataHeader = listDataHeader;
		this.listDataChild = listDataChild;
	}

	public void addOnSetClickedListener(OnSetClickedListener onSetClickedListener) {

		this.onSetClickedListener = onSetClickedListener;
	}

	/**
	 * Clears the swiped row so it is drawn as an ordinary set row again.
	 */
	public void cancelDeleteSetRequest() {

		swipePos = -1;
		notifyDataSetChanged();
	}

	@Override
	public SetData getChild(int groupPosition, int childPosition) {
		return listDataChild.get(this.listDataHeader.get(groupPosition)).get(
				childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {

		// Only group 1 can hold the confirmation row; the same index in another group stays a
		// normal row.
		if (groupPosition == 1 && (childPosition == swipePos)) {
			return SWIPE_TYPE;
		} else {
			return SET_TYPE;
		}
	}

	@Override
	public int getChildTypeCount() {

		// Two types keep recycled set rows and confirmation rows in separate pools, so a
		// convertView always has the layout its type expects.
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {

		final SetData setData = getChild(groupPosition, childPosition);
		final String childText = setData.getTitle();
		int type = getChildType(groupPosition, childPosition);
		final ViewHolder viewHolder;

		// Which holder fields get filled depends on the type: set rows get the title and draft
		// labels, confirmation rows get the two buttons and the message.
		if (view == null) {
			viewHolder = new ViewHolder();

			switch (type) {
			case SET_TYPE:
				view = mInflater.inflate(
						R.layout.dashboard_list_child, parent, false);
				viewHolder.titleTextView = (OpenSansTextView) view
						.findViewById(R.id.dashboad_list_child_item_tv);
				viewHolder.setDraftTv = (OpenSansTextView) view
						.findViewById(R.id.set_draft_tv);
				break;

			case SWIPE_TYPE:
				view = mInflater.inflate(
						R.layout.dashboard_list_child_remove, parent, false);
				viewHolder.cancelDeleteSetBtn = (OpenSansTextView) view
						.findViewById(R.id.dashboard_cancel_delete_set_btn);
				viewHolder.deleteSetBtn = (OpenSansTextView) view
						.findViewById(R.id.dashboard_delete_set_btn);
				viewHolder.deleteSetMsg = (OpenSansTextView) view
						.findViewById(R.id.dashboard_delete_set_msg);
				break;
			}

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		switch (type) {
		case SET_TYPE:
			// Alternates backgrounds by child index: 0, 2 and 4 use the even selector, 1 and 3 the
			// odd one.
			if (childPosition % 2 == 0) {
				Compat.setViewBackground(view,
						R.drawable.list_item_even_selector);
			} else {
				Compat.setViewBackground(view,
						R.drawable.list_item_odd_selector);
			}

			viewHolder.titleTextView.setText(childText);
			// Status 5 shows the draft label and removes the arrow. Any other status hides the
			// label and restores the arrow, which has to be reset because the view may be
			// recycled.
			if (setData.getSetStatus() == 5) {
				viewHolder.setDraftTv.setVisibility(View.VISIBLE);
				viewHolder.titleTextView.setCompoundDrawables(null, null, null,
						null);
			} else {
				viewHolder.setDraftTv.setVisibility(View.GONE);
				viewHolder.titleTextView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.mzr_memorize_smallarrow_2x_v01, 0);
			}

			break;

		case SWIPE_TYPE:
			viewHolder.cancelDeleteSetBtn
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							ExpandableListAdapter.this.cancelDeleteSetRequest();
						}
					});

			// Deletion itself is left to the listener, which gets the child index within group 1.
			// With no listener, the tap does nothing.
			viewHolder.deleteSetBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (onSetClickedListener != null) {
						onSetClickedListener.onDeleteSet(childPosition);
					}

				}
			});

			// The empty listener still makes the message clickable, so taps on it stop there
			// instead of reaching the row.
			viewHolder.deleteSetMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});

			break;
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return listDataChild.get(listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.listDataHeader.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.listDataHeader.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// The parent is kept for onGroupExpanded, which needs the list in order to collapse
		// groups.
		listView = (ExpandableListView) parent;
		OpenSansTextView mTextView;

		// convertView is ignored, since each section keeps its own header. Headers 1 to 3 read
		// their child count only when inflated, which is why notifyDataSetChanged clears them.
		switch (groupPosition) {

		case 0:

			if (createSetView == null) {
				createSetView = mInflater.inflate(
						R.layout.dashboard_create_set, parent, false);
			}
			convertView = createSetView;

			break;
		case 1:
			if (myFlashCardsView == null) {
				myFlashCardsView = mInflater.inflate(R.layout.dashboard_my_flashcards,
						parent, false);
				mTextView = (OpenSansTextView) 
						myFlashCardsView.findViewById(R.id.dashboard_my_flash_cards_set_number_tv);
				mTextView.setText(String.valueOf(getChildrenCount(groupPosition)));
			}
			convertView = myFlashCardsView;

			break;
		case 2:
			if (recentlyStudiedView == null) {
				recentlyStudiedView = mInflater.inflate(
						R.layout.dashboard_recently_studied, parent, false);
				mTextView = (OpenSansTextView) recentlyStudiedView
						.findViewById(R.id.dashboard_recently_studied_set_number_tv);
				mTextView.setText(String.valueOf(getChildrenCount(groupPosition)));
			}
			convertView = recentlyStudiedView;

			break;
		case 3:
			if (myFavoriteSetsView == null) {
				myFavoriteSetsView = mInflater.inflate(R.layout.dashboard_my_favorite_sets,
						parent, false);
				mTextView = (OpenSansTextView) myFavoriteSetsView
						.findViewById(R.id.dashboard_my_favorite_sets_number_tv);
				mTextView.setText(String.valueOf(getChildrenCount(groupPosition)));
			}
			convertView = myFavoriteSetsView;

			break;
		case 4:

			if (accountSettingsView == null) {
				accountSettingsView = mInflater.inflate(R.layout.dashboard_account_settings,
						parent, false);
			}
			convertView = accountSettingsView;

			break;

		}

		if (groupPosition == 1) {
			convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.dashboard_my_flashcards));
		} else if (groupPosition == 2) {
			convertView
					.setBackgroundColor(ContextCompat.getColor(context, R.color.dashboard_recently_studied));
		} else if (groupPosition == 3) {
			convertView
					.setBackgroundColor(ContextCompat.getColor(context, R.color.dashboard_my_favorite_sets));
		}

		/** Group is expanded **/
		if (isExpanded && getChildrenCount(groupPosition) != 0) {
			// Reached only for an expanded group with children, so this color replaces the section
			// color set above; an empty expanded group keeps its own color.
			convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.dashboard_child_item));
		}

		return convertView;
	}

	/**
	 * NOTIFY NEW DATA SET
	 */
	@Override
	public void notifyDataSetChanged() {

		// The create-set and account headers show no count, so they are kept; the other three are
		// rebuilt on the next getGroupView.
		myFlashCardsView = null;
		recentlyStudiedView = null;
		myFavoriteSetsView = null;

		super.notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);

		// Collapsing the previous group keeps at most one section open. Before any header is
		// drawn, listView is null and nothing collapses.
		if (groupPosition != lastExpandedGroupPosition) {
			if (listView != null) {
				listView.collapseGroup(lastExpandedGroupPosition);
			}
		}

		super.onGroupExpanded(groupPosition);
		lastExpandedGroupPosition = groupPosition;

	}

	/**
	 * REMOVE CHILD FROM GIVEN POSITION
	 * 
	 * @param position
	 */
	public void removeChild(int position) {
		// position is a child index in group 1. The set id is read before removal so the same set
		// can be found in the recently studied and favorites lists.
		String setId = listDataChild.get(listDataHeader.get(1)).get(position)
				.getSetId();

		listDataChild.get(listDataHeader.get(1)).remove(position);
		swipePos = -1;

		ArrayList<SetData> recentlyView = listDataChild.get(listDataHeader
				.get(2));
		// Only the first entry with a matching id is removed from each list.
		for (int i = 0; i < recentlyView.size(); i++) {
			if (recentlyView.get(i).getSetId().equals(setId)) {
				listDataChild.get(listDataHeader.get(2)).remove(i);
				break;
			}
		}

		ArrayList<SetData> favList = listDataChild.get(listDataHeader.get(3));
		for (int i = 0; i < favList.size(); i++) {
			if (favList.get(i).getSetId().equals(setId)) {
				listDataChild.get(listDataHeader.get(3)).remove(i);
				break;
			}
		} 

		// The status is read back from the database. Status 5, the value that shows the draft
		// label, deletes the set and its cards locally only. Any other status sets status 3,
		// deletes the cards, and queues a background DeleteSetJob for the id.
		if (DatabaseHandler.getInstance().getSetData(setId).getSetStatus() == 5) {
			DatabaseHandler.getInstance().deleteSetData(setId);
			DatabaseHandler.getInstance().deleteAllCardDataBySetID(setId);
		} else {
			DatabaseHandler.getInstance().updateSetStatus(setId, 3);
			DatabaseHandler.getInstance().deleteAllCardDataBySetID(setId);
			
			DeleteSetJob deleteSetJob = new DeleteSetJob(setId);
			App.getInstance().getJobManager().addJobInBackground(deleteSetJob);
		}

        notifyDataSetChanged();
	}

	/**
	 * SWIPE CHILD TO BE REMOVE
	 * 
	 * @param position
	 */
	public void swipeToRemoveSet(int position) {

		// Subtracting 2 turns a position into a child index in group 1; for example, position 5
		// gives child 3. A result matching no child, such as -1 from position 1, leaves every row
		// normal.
		swipePos = position - 2;
		notifyDataSetChanged();
	}

	/**
	 * UPDATE UI
	 * 
	 * @param listDataChild
	 */
	public void updateView(HashMap<String, ArrayList<SetData>> listDataChild) {

		// The headers are not replaced, so the new map must use the same header keys.
		this.listDataChild = listDataChild;
		notifyDataSetChanged();
	}

	/**
	 * LISTENER WHEN A SET IS CLICKS ON
	 * 
	 */
	public interface OnSetClickedListener {

		/**
		 * pos is the child index, within group 1, of the set whose delete button was tapped.
		 */
		public void onDeleteSet(int pos);
	}

	/**
	 * One holder class serves both row layouts; only the fields for the inflated layout are set.
	 */
	public static class ViewHolder {
		public OpenSansTextView titleTextView;
		public OpenSansTextView cancelDeleteSetBtn;
		public OpenSansTextView deleteSetBtn;
		public OpenSansTextView deleteSetMsg;
		public OpenSansTextView setDraftTv;
	}
}
