/*
 * Shows a read-only list of cards, each row with front and back text and images, and hides any
 * part that is missing. Rows are recycled through a ViewHolder stored in the view's tag. addItem,
 * removeItem and clear change the list without notifying the ListView, so callers call
 * notifyDataSetChanged afterwards for the rows to redraw.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.studymode.cram.R;

import io.studymode.cram.data.CardData;
import io.studymode.cram.richtext.RichTextView;
import io.studymode.cram.util.PicUtils;
import io.studymode.cram.util.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class CardUiAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater mInflater;

    private List<CardData> mData = new ArrayList<>();

    public CardUiAdapter(Context context) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final CardData item) {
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
    public CardData getItem(int position) {
        return mData.get(position);
    }
    
    public void removeItem(int position) {
        // Removes by index and shifts later items down by one. An out-of-range position throws
        // IndexOutOfBoundsException.
        mData.remove(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after removeItem every later row's id drops by one.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Child lookups run only when a row view is first inflated; recycled views reuse the
        // holder from their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_card_item_ui, parent, false);
            viewHolder.cardFrontIv = (ImageView) convertView.findViewById(R.id.card_ui_front_iv);
            viewHolder.cardBackIv = (ImageView) convertView.findViewById(R.id.card_ui_back_iv);
            viewHolder.cardFrontTv = (RichTextView) convertView.findViewById(R.id.card_ui_front_tv);
            viewHolder.cardBackTv = (RichTextView) convertView.findViewById(R.id.card_ui_back_tv);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Text and image are checked separately, so a side can show text, an image, both, or
        // nothing. Each view's visibility is set in both branches because a recycled row may still
        // carry another card's state.
        String frontStr = mData.get(position).getFrontStr();
        if (StrUtils.isValid(frontStr)) {
            viewHolder.cardFrontTv.setVisibility(View.VISIBLE);
            viewHolder.cardFrontTv.setTextFromHtml(frontStr);
        } else {
            viewHolder.cardFrontTv.setVisibility(View.GONE);
        }

        String backStr = mData.get(position).getBackStr();
        if (StrUtils.isValid(backStr)) {
            viewHolder.cardBackTv.setVisibility(View.VISIBLE);
            viewHolder.cardBackTv.setTextFromHtml(backStr);
        } else {
            viewHolder.cardBackTv.setVisibility(View.GONE);
        }

        String frontImgUrl = mData.get(position).getImageFrontUrl();
        if (StrUtils.isValid(frontImgUrl)) {
            viewHolder.cardFrontIv.setVisibility(View.VISIBLE);
            PicUtils.loadImageView(context, frontImgUrl, viewHolder.cardFrontIv);
        } else {
            viewHolder.cardFrontIv.setVisibility(View.GONE);
        }

        String backImgUrl = mData.get(position).getImageBackUrl();
        if (StrUtils.isValid(backImgUrl)) {
            viewHolder.cardBackIv.setVisibility(View.VISIBLE);
            PicUtils.loadImageView(context, backImgUrl, viewHolder.cardBackIv);
        } else {
            viewHolder.cardBackIv.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the four child views of one row so binding needs no findViewById.
     */
    public static class ViewHolder {
        public ImageView cardFrontIv;
        public ImageView cardBackIv;
        public RichTextView cardFrontTv;
        public RichTextView cardBackTv;
    }
}
