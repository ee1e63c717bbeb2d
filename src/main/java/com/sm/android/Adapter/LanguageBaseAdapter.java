/*
 * Lists the language names from a string-array resource, one row each, with alternating even and
 * odd backgrounds and a highlighted row at the position passed in as choice.
 */
package com.sm.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class LanguageBaseAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[] mData;
    private Context context;
    /**
     * Row position to highlight; a value outside 0 to length minus 1 highlights no row.
     */
    private int choice;

    public LanguageBaseAdapter(Context context, int choice) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = context.getResources().getStringArray(R.array.languages_array);
        this.choice = choice;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public String getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class ViewHolder {
        public OpenSansTextView langTv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_lang_item_ui, null);
            holder.langTv = (OpenSansTextView) convertView.findViewById(R.id.lang_picker_lang_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Skips the text when the layout lacks that view, leaving the row empty rather than
        // failing.
        if (holder.langTv != null) {
            holder.langTv.setText(mData[position]);
        }

        if (position % 2 == 0) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_even_selector));
        } else {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_odd_selector));
        }

        // Checked after the even or odd background so that the selected drawable replaces it.
        if (position == choice) {
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.list_item_selected_selector));
        }

        return convertView;
    }
}
