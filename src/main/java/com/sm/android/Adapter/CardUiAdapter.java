/*
 * Backs a list of cards held as CardData, showing each card's front and back text and images. Rows
 * are recycled through a ViewHolder kept in the row's tag. Each of the four views is hidden when
 * its value fails StrUtils.isValid. The list methods change the backing list without refreshing,
 * so callers must call notifyDataSetChanged afterwards.
 */
package com.sm.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.sm.android.Data.CardData;
import com.sm.android.Utils.PicUtils;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.util.ArrayList;

public class CardUiAdapter extends BaseAdapter {
	
	public static class ViewHolder {
		public ImageView cardFrontIv;
		public ImageView cardBackIv;
		public OpenSansTextView cardFrontTv;
		public OpenSansTextView cardBackTv;
	}

	private Context context;
	private ArrayList<CardData> mData = new ArrayList<CardData>();
	private LayoutInflater mInflater;

	public CardUiAdapter(Context context) {
		super();
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addItem(final CardData item) {
		mData.add(item);
	}

	public void clear() {
		mData.clear();
	}

	/**
	 * Deletes the item outright, which moves every later item up by one position and so changes
	 * its id.
	 */
	public void removeItem(final int position) {
		mData.remove(position);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CardData getItem(final int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position serves as the id, so ids are not stable across removals.
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;
		// A row is inflated only when none is recycled; otherwise the holder saved in its tag is
		// reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.listview_card_item_ui, null);
			holder.cardFrontIv = (ImageView) convertView.findViewById(R.id.card_ui_front_iv);
			holder.cardBackIv = (ImageView) convertView.findViewById(R.id.card_ui_back_iv);
			holder.cardFrontTv = (OpenSansTextView) convertView.findViewById(R.id.card_ui_front_tv);
			holder.cardBackTv = (OpenSansTextView) convertView.findViewById(R.id.card_ui_back_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Visibility is set in both branches on every bind because a recycled row may still have
		// views hidden for the card it showed before.
		String frontStr = mData.get(position).getFrontStr();
		if (StrUtils.isValid(frontStr)){
			holder.cardFrontTv.setVisibility(View.VISIBLE);
			holder.cardFrontTv.setText(frontStr);
		} else {
			holder.cardFrontTv.setVisibility(View.GONE);
		}
		
		String backStr = mData.get(position).getBackStr();
		if (StrUtils.isValid(backStr)){
			holder.cardBackTv.setVisibility(View.VISIBLE);
			holder.cardBackTv.setText(backStr);
		} else {
			holder.cardBackTv.setVisibility(View.GONE);
		}
		
		String imageFrontUrl = mData.get(position).getImageFrontUrl();
		// Images load separately from the text, so a card with both text and an image on one side
		// shows both.
		if (StrUtils.isValid(imageFrontUrl)){
			holder.cardFrontIv.setVisibility(View.VISIBLE);
          	PicUtils.loadImageView(context, imageFrontUrl, holder.cardFrontIv);
		} else {
			holder.cardFrontIv.setVisibility(View.GONE);
		}
		
		String imageBackUrl = mData.get(position).getImageBackUrl();
		if (StrUtils.isValid(imageBackUrl)){
			holder.cardBackIv.setVisibility(View.VISIBLE);
          	PicUtils.loadImageView(context, imageBackUrl, holder.cardBackIv);
		} else {
			holder.cardBackIv.setVisibility(View.GONE);
		}
		return convertView;
	}
}
