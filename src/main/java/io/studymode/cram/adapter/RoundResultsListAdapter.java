/*
 * Feeds a list view with one row per round result, keeping the results in an in-memory list and
 * drawing each one through a RoundResultView that shows the round number and its right and wrong
 * counts. Rows are recycled with a view holder stored as the row's tag.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.studymode.cram.R;

import io.studymode.cram.base.RoundResultsData;
import io.studymode.cram.view.RoundResultView;

import java.util.ArrayList;

public class RoundResultsListAdapter extends BaseAdapter {

    /**
     * Cached in the row's tag so that a recycled row skips the findViewById lookup.
     */
    public static class ViewHolder {
        public RoundResultView roundResultView;
    }

    private ArrayList<RoundResultsData> mData = new ArrayList<>();

    private LayoutInflater mInflater;

    public RoundResultsListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Changes to the list do not notify the view, so callers call notifyDataSetChanged afterwards
     * for the rows to redraw.
     */
    public void addItem(final RoundResultsData item) {
        mData.add(item);
    }

    public void clear() {
        mData.clear();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public RoundResultsData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_round_results, parent, false);
            holder.roundResultView = ((RoundResultView) convertView.findViewById(R.id.listview_round_results_view));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RoundResultsData data = mData.get(position);
        holder.roundResultView.setView(data.getRoundNumber(), data.getRightNumber(), data.getWrongNumber());

        return convertView;
    }

    public void removeItem(int position) {
        mData.remove(position);
    }
}
