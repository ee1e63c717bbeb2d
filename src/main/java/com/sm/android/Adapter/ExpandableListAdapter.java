/*
 * Backs a five-group expandable dashboard list whose header rows are chosen by fixed group
 * position. Groups 1 to 3 hold lists of sets and show their child counts. Child lists are looked
 * up by header text in a map that updateView can swap out. A set row in group 1 can become a
 * remove row via swipeToRemoveSet, and its delete button calls removeChild, which drops the set
 * from groups 1 to 3, updates the local database and may queue a background delete job. Group
 * headers are kept in fields rather than recycled, and expanding a group collapses the previously
 * expanded one.
 */
package com.sm.android.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.JobQueue.DeleteSetJob;
import com.sm.android.Utils.App;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Child row types; getChildTypeCount reports both so the list keeps a separate recycling pool
     * for each.
     */
    private static final int SET_TYPE = 0;
    private static final int SWIPE_TYPE = 1;
    private static final int TYPE_MAX_COUNT = SWIPE_TYPE + 1;
    private final LayoutInflater mInflater;
    private Context context;
    private ArrayList<String> listDataHeader;
    /**
     * Child lists keyed by header text; every header in listDataHeader needs an entry here, or the
     * count and child lookups throw.
     */
    private HashMap<String, ArrayList<SetData>> listDataChild;
    private ExpandableListView listView;
    /**
     * Header views are built once and kept in these fields. notifyDataSetChanged clears only the
     * three that show counts, so their numbers are redrawn, while the create-set and
     * account-settings headers persist.
     */
    private View createSetView;
    private View myFlashCardsView;
    private View recentlyStudiedView;
    private View myFavoriteSetsView;
    private View accountSettingsView;
    /**
     * Index of the child in group 1 shown as a remove row, or -1 when there is none.
     */
    private int swipePos = -1;

    public ExpandableListAdapter(
            Context context, ArrayList<String> listDataHeader,
            HashMap<String, ArrayList<SetData>> listChildData) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listChildData;
    }

    //replace the child data and refresh the list
    public void updateView(HashMap<String, ArrayList<SetData>> listChildData) {
        listDataChild = listChildData;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return this.listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.listDataHeader.get(groupPosition);
    }

    @Override
    public SetData getChild(int groupPosition, int childPosititon) {
        return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosititon);
    }

    /**
     * childPosition indexes group 1 only. Groups 2 and 3 are searched by set id because the same
     * set can sit at a different index there, and only the first match in each is removed.
     */
    public void removeChild(int childPosition) {

        String setId = this.listDataChild.get(this.listDataHeader.get(1)).get(childPosition).getSetId();

        //delete from list
        this.listDataChild.get(this.listDataHeader.get(1)).remove(childPosition);

        //recover the view
        swipePos = -1;

        //check and delete studied set
        ArrayList<SetData> myStudiedSets = this.listDataChild.get(this.listDataHeader.get(2));
        for (int i = 0; i < myStudiedSets.size(); i++) {
            SetData setItemData = myStudiedSets.get(i);
            String id = setItemData.getSetId();
            if (id.equals(setId)) {
                //delete from list
                this.listDataChild.get(this.listDataHeader.get(2)).remove(i);
                break;
            }
        }

        //check and delete favorite set
        ArrayList<SetData> myFavSets = this.listDataChild.get(this.listDataHeader.get(3));
        for (int i = 0; i < myFavSets.size(); i++) {
            SetData setItemData = myFavSets.get(i);
            String id = setItemData.getSetId();
            if (id.equals(setId)) {
                this.listDataChild.get(this.listDataHeader.get(3)).remove(i);
                break;
            }
        }

        //delete from db
        int setStatus = DatabaseHandler.getInstance().getSetData(setId).getSetStatus();
        if (setStatus == 5) {
            DatabaseHandler.getInstance().deleteSetData(setId);
            DatabaseHandler.getInstance().deleteAllCardDataBySetID(setId);
        } else {
            DatabaseHandler.getInstance().updateSetStatus(setId, 3);
            DatabaseHandler.getInstance().deleteAllCardDataBySetID(setId);

            DeleteSetJob deleteSetJob = new DeleteSetJob(setId);
            App.getInstance().getJobManager().addJobInBackground(deleteSetJob);
        }

        // The refresh also clears the cached headers, so the reduced counts appear.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Dropping these forces getGroupView to inflate them again, because their child counts are
        // written only at inflation.
        myFlashCardsView = null;
        recentlyStudiedView = null;
        myFavoriteSetsView = null;
        super.notifyDataSetChanged();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; with hasStableIds false the list does not rely on them across
        // changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


        //set the listView in order to collapse groups when other group expanded
        listView = (ExpandableListView) parent;

        // Each group position has its own header layout, and the cached view replaces any
        // convertView the list passes in, so a header is never reused for another group.
        switch (groupPosition) {
            case 0: {
                if (createSetView == null) {
                    //create a new View object only when it is null
                    convertView = this.createSetView = mInflater.inflate(
                            R.layout.dashboard_create_set, null);

                } else {
                    convertView = this.createSetView;
                }
                break;
            }
            case 1: {
                if (myFlashCardsView == null) {
                    //create a new View object only when it is null
                    convertView = this.myFlashCardsView = mInflater.inflate(
                            R.layout.dashboard_my_flashcards, null);

                    //populate header text
                    OpenSansTextView setNumTv = (OpenSansTextView) myFlashCardsView.findViewById(
                            R.id.dashboard_my_flash_cards_set_number_tv);
                    // The count is read only here; later changes show up once notifyDataSetChanged
                    // has cleared this cache.
                    setNumTv.setText(String.valueOf(this.getChildrenCount(groupPosition)));
                } else {
                    convertView = this.myFlashCardsView;
                }
                break;
            }
            case 2: {
                if (recentlyStudiedView == null) {
                    //create a new View object only when it is null
                    convertView = this.recentlyStudiedView = mInflater.inflate(
                            R.layout.dashboard_recently_studied, null);

                    //populate header text
                    OpenSansTextView setNumTv = (OpenSansTextView) recentlyStudiedView.findViewById(
                            R.id.dashboard_recently_studied_set_number_tv);
                    setNumTv.setText(String.valueOf(this.getChildrenCount(groupPosition)));
                } else {
                    convertView = this.recentlyStudiedView;
                }
                break;
            }
            case 3: {
                if (myFavoriteSetsView == null) {
                    //create a new View object only when it is null
                    convertView = this.myFavoriteSetsView = mInflater.inflate(
                            R.layout.dashboard_my_favorite_sets, null);

                    //populate header text
                    OpenSansTextView setNumTv = (OpenSansTextView) myFavoriteSetsView.findViewById(
                            R.id.dashboard_my_favorite_sets_number_tv);
                    setNumTv.setText(String.valueOf(this.getChildrenCount(groupPosition)));
                } else {
                    convertView = this.myFavoriteSetsView;
                }
                break;
            }
            case 4: {
                if (accountSettingsView == null) {
                    //create a new View object only when it is null
                    convertView = this.accountSettingsView = mInflater.inflate(
                            R.layout.dashboard_account_settings, null);

                } else {
                    convertView = this.accountSettingsView;
                }
                break;
            }
        }

        // Groups 1 to 3 each get their own colour, and the other groups keep their layout's
        // background.
        if (groupPosition == 1) {
            convertView.setBackgroundColor(Color.parseColor("#459345"));
        } else if (groupPosition == 2) {
            convertView.setBackgroundColor(Color.parseColor("#82bd3f"));
        } else if (groupPosition == 3) {
            convertView.setBackgroundColor(Color.parseColor("#9dcd60"));
        }

        // Applied last so it overrides the group colour; an expanded but empty group keeps its own
        // colour.
        if (isExpanded && (this.getChildrenCount(groupPosition) != 0))
            convertView.setBackgroundColor(Color.parseColor("#032f4a"));

        return convertView;
    }

    public void swipeToRemoveSet(int position) {
        // Shifts a flat list position by 2 to a child index in group 1, e.g. position 5 gives
        // child 3; the refresh makes getChildType report that child as SWIPE_TYPE.
        swipePos = position - 2;
        notifyDataSetChanged();

    }

    @Override
    public int getChildType(int groupPos, int childPos) {
        // Only group 1 can show the remove row, and only at swipePos, so -1 matches no child.
        if (groupPos == 1 && childPos == swipePos) {
            return SWIPE_TYPE;
        }
        return SET_TYPE;
    }

    @Override
    public int getChildTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public View getChildView(
            final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {

        final SetData setData = getChild(groupPosition, childPosition);
        final String childText = setData.getTitle();

        ViewHolder viewHolder;
        final int type = getChildType(groupPosition, childPosition);

        // Because both types are reported, a recycled convertView always matches the requested
        // type, so its holder has that type's fields filled.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            switch (type) {
                case SET_TYPE: {
                    convertView = mInflater.inflate(R.layout.dashboard_list_child, null);

                    viewHolder.titleTextView = (OpenSansTextView) convertView.findViewById(
                            R.id.dashboad_list_child_item_tv);

                    viewHolder.setDraftTv = (OpenSansTextView) convertView.findViewById(
                            R.id.set_draft_tv);
                    break;
                }
                case SWIPE_TYPE: {
                    convertView = mInflater.inflate(R.layout.dashboard_list_child_remove, null);

                    viewHolder.cancelDeleteSetBtn = (OpenSansTextView) convertView.findViewById(
                            R.id.dashboard_cancel_delete_set_btn);

                    viewHolder.deleteSetBtn = (OpenSansTextView) convertView.findViewById(
                            R.id.dashboard_delete_set_btn);

                    viewHolder.deleteSetMsg = (OpenSansTextView) convertView.findViewById(
                            R.id.dashboard_delete_set_msg);
                    break;
                }
                default:
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (type == SET_TYPE) {
            // Backgrounds alternate by child index, with even indexes using the even selector and
            // odd ones the odd.
            if (childPosition % 2 == 0) {
                convertView.setBackgroundDrawable(
                        context.getResources().getDrawable(R.drawable.list_item_even_selector));
            } else {
                convertView.setBackgroundDrawable(
                        context.getResources().getDrawable(R.drawable.list_item_odd_selector));
            }

            //populate the list child data
            viewHolder.titleTextView.setText(childText);

            //set status 5 --> draft
            if (setData.getSetStatus() == 5) {
                viewHolder.setDraftTv.setVisibility(View.VISIBLE);
                // Drafts lose the arrow and show the draft label instead.
                viewHolder.titleTextView.setCompoundDrawables(null, null, null, null);
            } else {
                viewHolder.setDraftTv.setVisibility(View.GONE);
                viewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.drawable.mzr_memorize_smallarrow_2x_v01, 0);
            }

        } else {
            // Listeners are rebound on each bind because the child position they capture can
            // change.
            viewHolder.cancelDeleteSetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the swipe index and refreshing turns the row back into a normal set
                    // row.
                    swipePos = -1;
                    ExpandableListAdapter.this.notifyDataSetChanged();
                }
            });

            viewHolder.deleteSetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the child at this row's index in group 1, the only group that
                    // produces this row type.
                    removeChild(childPosition);
                }
            });

            // The empty listener keeps taps on the message from reaching the row underneath.
            viewHolder.deleteSetMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //consume the click
                }
            });
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Starts at 0, so the first expansion of any other group also calls collapseGroup(0).
     */
    int lastExpandedGroupPosition = 0;

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Collapsing the previous group keeps at most one group open; listView is set only after
        // getGroupView has run, so no collapse happens before that.
        if (groupPosition != lastExpandedGroupPosition) {
            if(listView != null) {
                listView.collapseGroup(lastExpandedGroupPosition);
            }
        }
        super.onGroupExpanded(groupPosition);
        lastExpandedGroupPosition = groupPosition;
    }

    /**
     * Holds the fields for both row types; only those belonging to the inflated type are filled.
     */
    public static class ViewHolder {
        public OpenSansTextView titleTextView;
        public OpenSansTextView setDraftTv;
        public OpenSansTextView cancelDeleteSetBtn;
        public OpenSansTextView deleteSetBtn;
        public OpenSansTextView deleteSetMsg;
    }
}
