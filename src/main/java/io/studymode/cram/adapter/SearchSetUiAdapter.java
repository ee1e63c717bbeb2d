/*
 * Lists search result sets by title in striped rows, and can save and restore the result list
 * through SearchPrefs. cacheSearchResults serializes the current items with Parser into a string
 * preference, and setData parses that string back into SetItemData entries, so a list shown before
 * can be rebuilt later.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.studymode.cram.R;

import io.studymode.cram.base.SetItemData;
import io.studymode.cram.prefs.SearchPrefs;
import io.studymode.cram.util.Parser;
import io.studymode.cram.view.OpenSansTextView;

import java.util.ArrayList;
import java.util.Collections;

public class SearchSetUiAdapter extends BaseAdapter {

    public static class ViewHolder {
        public OpenSansTextView titleTextView;
    }

    private ArrayList<SetItemData> data = new ArrayList<>();

    private LayoutInflater mInflater;

    public SearchSetUiAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(SetItemData item) {
        data.add(item);
    }

    public void cacheSearchResults() {
        SearchPrefs.getInstance().setSearchResults(Parser.getInstance().serializeSearchResults(data));
    }

    /**
     * Unlike addItem and removeItem, clearing notifies the list view at once.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public SetItemData getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_search_set_item, parent, false);
            holder.titleTextView = (OpenSansTextView) convertView.findViewById(R.id.listview_search_set_item_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rows alternate background colors by position parity: position 4 takes the first color
        // and position 5 the second. The color is set on every bind because a recycled row keeps
        // the color of its earlier position.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(Color.parseColor("#126b9a"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#14709e"));
        }

        holder.titleTextView.setText(data.get(position).getTitle());

        return convertView;
    }

    public void removeItem(int position) {
        data.remove(position);
    }

    public void setData() {

        String adapterDataStr = SearchPrefs.getInstance().getSearchResults();
        // An empty stored string means nothing was cached, so parsing is skipped. Otherwise the
        // parsed results are appended after any items already held, and the view is not notified.
        if (!adapterDataStr.isEmpty()) {

            SetItemData[] results = Parser.getInstance().getSearchSetUIAdapterData(adapterDataStr);
            Collections.addAll(data, results);
        }
    }
}
