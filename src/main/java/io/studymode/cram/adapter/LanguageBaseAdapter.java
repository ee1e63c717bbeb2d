/*
 * Lists the names from the languages_array resource, one row each, striping rows by even and odd
 * index and marking the row at the chosen index with the selected background.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.studymode.cram.R;

import io.studymode.cram.util.Compat;
import io.studymode.cram.view.OpenSansTextView;

public class LanguageBaseAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] mData;
	/**
	 * Index of the highlighted row; a value outside the array highlights nothing.
	 */
	private int choice;
	private Context context;

	public LanguageBaseAdapter(Context context, int choice) {

		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mData = context.getResources()
				.getStringArray(R.array.languages_array);

		this.choice = choice;
	}

	@Override
	public String getItem(int position) {

		return mData[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public int getCount() {

		return mData.length;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.listview_lang_item_ui, parent,
					false);

			holder.langTv = (OpenSansTextView) view
					.findViewById(R.id.lang_picker_lang_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Skips the text when the inflated row has no language text view.
		if (holder.langTv != null) {
			holder.langTv.setText(mData[position]);
		}

		if (position % 2 == 0) {
			Compat.setViewBackground(view,
					R.drawable.list_item_even_selector);
		} else {
			Compat.setViewBackground(view,
					R.drawable.list_item_odd_selector);
		}

		// Applied after the stripe, so the chosen row's background replaces it.
		if (position == choice) {
			Compat.setViewBackground(view,
					R.drawable.list_item_selected_selector);
		}

		return view;
	}

	public static class ViewHolder {
		public OpenSansTextView langTv;
	}

}
