/*
 * Backs the set editor's card list with two row kinds: a card row showing front, back and an
 * optional hint, and an undo row that stands in for a removed card. Removing only flags the item,
 * so positions stay stable and undo can restore the card in place. Undo also writes the card's
 * earlier status back to the database, under a key built from the set id in shared preferences.
 * Taps on a card row's front, back or hint area go to the hosting context through OnListener.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.studymode.cram.R;

import io.studymode.cram.base.CardItemData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.richtext.RichTextView;
import io.studymode.cram.util.FontHelper;
import io.studymode.cram.util.PicUtils;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.OpenSansTextView;

import java.util.ArrayList;

public class CardSetEditUiAdapter extends BaseAdapter {

    /**
     * Implemented by the context given to the constructor. It receives the tapped row's position
     * and which area was tapped.
     */
    public interface OnListener {
        void onEditCardRequest(int position, int side);
    }

    private Context context;

    private LayoutInflater mInflater;

    /**
     * Cards stay in this list after removal. Their isRemoved flag picks the row kind, so removed
     * cards still count in getCount.
     */
    private ArrayList<CardItemData> mData = new ArrayList<CardItemData>();

    private OnListener mListener;

    /**
     * The number of different item view types for this adapter.
     */
    private static final int TYPE_MAX_COUNT = 2;
    /**
     * View type ids run from 0 to TYPE_MAX_COUNT - 1. ListView keeps a separate recycle pool for
     * each type, so getView only receives a convertView of the matching layout.
     */
    private static final int CARD_TYPE = 0;
    private static final int UNDO_TYPE = 1;

    /**
     * When false, card rows hide the hint area and its separator.
     */
    private boolean isHintsVisible = true;

    public CardSetEditUiAdapter(Context context) {
        this.context = context;
        // Construction throws ClassCastException if the context does not implement OnListener.
        mListener = (OnListener) context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final CardItemData item) {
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
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The type follows the flag, so removeItem or undo switches the row's layout on its next
        // bind.
        return mData.get(position).isRemoved() ? UNDO_TYPE : CARD_TYPE;
    }

    /**
     * Counts only items not flagged as removed. With 5 items of which 2 are removed, this returns
     * 3 while getCount returns 5.
     */
    public int getNumCardAvailable() {
        int count = 0;
        for (CardItemData item : mData) {
            if (!item.isRemoved()) {
                count ++;
            }
        }
        return count;
    }

    @Override
    public CardItemData getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not card ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        ViewHolder viewHolder = null;
        // Inflation and child lookups happen once per new view. Recycled views bring their holder
        // back through the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            switch (type) {
                case CARD_TYPE:
                    convertView = mInflater.inflate(R.layout.listview_set_edit_card_item_ui, parent, false);
                    viewHolder.cardFrontIv = (ImageView) convertView.findViewById(R.id.card_ui_front_iv);
                    viewHolder.cardBackIv = (ImageView) convertView.findViewById(R.id.card_ui_back_iv);
                    viewHolder.cardFrontTv = (RichTextView) convertView.findViewById(R.id.card_ui_front_tv);
                    viewHolder.cardBackTv = (RichTextView) convertView.findViewById(R.id.card_ui_back_tv);

                    viewHolder.cardHintIv = (ImageView) convertView.findViewById(R.id.card_ui_hint_iv);
                    viewHolder.cardHintTv = (RichTextView) convertView.findViewById(R.id.card_ui_hint_tv);
                    // The layout's own typefaces are kept because the placeholder branches below
                    // switch fonts. A recycled row that later shows real text must get the
                    // original font back.
                    viewHolder.frontTypeface = viewHolder.cardFrontTv.getTypeface();
                    viewHolder.backTypeface = viewHolder.cardBackTv.getTypeface();
                    viewHolder.hintTypeface = viewHolder.cardHintTv.getTypeface();
                    viewHolder.separator = convertView.findViewById(R.id.set_edit_separator_view);

                    viewHolder.frontLayout = (LinearLayout) convertView.findViewById(R.id.set_edit_front_layout);
                    viewHolder.backLayout = (LinearLayout) convertView.findViewById(R.id.set_edit_back_layout);
                    viewHolder.hintLayout = (LinearLayout) convertView.findViewById(R.id.set_edit_hint_layout);

                    break;
                case UNDO_TYPE:
                    convertView = mInflater.inflate(R.layout.listview_set_edit_card_item_ui_undo, parent, false);
                    viewHolder.undoBtn = (OpenSansTextView) convertView.findViewById(R.id.undo_btn);
                    break;
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        switch (type) {
            case CARD_TYPE:
                // Each of front, back and hint follows the same order. Real text is shown in its
                // saved typeface. With no text but an image, the text view is hidden. With
                // neither, a placeholder string in another font is shown. Every branch sets
                // visibility because the row may have shown a card in a different state.
                String frontStr = mData.get(position).getFront();
                String frontImgUrl = mData.get(position).getImageFront();

                if (StrUtils.isValid(frontStr)) {
                    viewHolder.cardFrontTv.setVisibility(View.VISIBLE);
                    viewHolder.cardFrontTv.setTypeface(viewHolder.frontTypeface);
                    viewHolder.cardFrontTv.setTextFromHtml(frontStr);
                } else if (StrUtils.isValid(frontImgUrl)) {
                    viewHolder.cardFrontTv.setVisibility(View.GONE);
                } else {
                    viewHolder.cardFrontTv.setVisibility(View.VISIBLE);
                    viewHolder.cardFrontTv.setText(context.getString(R.string.common_front_term_str));
                    viewHolder.cardFrontTv.setTypeface(FontHelper.getOpenSansFont(context, 1));
                }

                // The image is decided apart from the text, so a side can show text and an image
                // together.
                if (StrUtils.isValid(frontImgUrl)) {
                    viewHolder.cardFrontIv.setVisibility(View.VISIBLE);
                    PicUtils.loadImageView(context, frontImgUrl, viewHolder.cardFrontIv);
                } else {
                    viewHolder.cardFrontIv.setVisibility(View.GONE);
                }

                String backStr = mData.get(position).getBack();
                String backImgUrl = mData.get(position).getImageUrl();

                if (StrUtils.isValid(backStr)) {
                    viewHolder.cardBackTv.setVisibility(View.VISIBLE);
                    viewHolder.cardBackTv.setTypeface(viewHolder.backTypeface);
                    viewHolder.cardBackTv.setTextFromHtml(backStr);
                } else if (StrUtils.isValid(backImgUrl)) {
                    viewHolder.cardBackTv.setVisibility(View.GONE);
                } else {
                    viewHolder.cardBackTv.setVisibility(View.VISIBLE);
                    viewHolder.cardBackTv.setText(context.getString(R.string.common_back_def_str));
                    viewHolder.cardBackTv.setTypeface(FontHelper.getOpenSansFont(context, 4));
                }

                if (StrUtils.isValid(backImgUrl)) {
                    viewHolder.cardBackIv.setVisibility(View.VISIBLE);
                    PicUtils.loadImageView(context, backImgUrl, viewHolder.cardBackIv);
                } else {
                    viewHolder.cardBackIv.setVisibility(View.GONE);
                }

                // Hint values are read only when hints are shown; otherwise the whole hint area
                // and separator are hidden.
                if (isHintsVisible) {
                    viewHolder.separator.setVisibility(View.VISIBLE);
                    viewHolder.hintLayout.setVisibility(View.VISIBLE);
                    String hint = mData.get(position).getHint();
                    String hintImgUrl = mData.get(position).getImageHint();

                    if (StrUtils.isValid(hint)) {
                        viewHolder.cardHintTv.setVisibility(View.VISIBLE);
                        viewHolder.cardHintTv.setTypeface(viewHolder.hintTypeface);
                        viewHolder.cardHintTv.setTextFromHtml(hint);
                    } else if (StrUtils.isValid(hintImgUrl)) {
                        viewHolder.cardHintTv.setVisibility(View.GONE);
                    } else {
                        viewHolder.cardHintTv.setVisibility(View.VISIBLE);
                        viewHolder.cardHintTv.setText(context.getString(R.string.common_add_a_hint_str));
                        viewHolder.cardHintTv.setTypeface(FontHelper.getOpenSansFont(context, 4));
                    }

                    if (StrUtils.isValid(hintImgUrl)) {
                        viewHolder.cardHintIv.setVisibility(View.VISIBLE);
                        PicUtils.loadImageView(context, hintImgUrl, viewHolder.cardHintIv);
                    } else {
                        viewHolder.cardHintIv.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.separator.setVisibility(View.GONE);
                    viewHolder.hintLayout.setVisibility(View.GONE);
                }

                // side: 0 = front, 1 = back, 2 = hint
                viewHolder.frontLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Listeners are replaced on each bind, so position is this row's current
                        // one, not that of the card the recycled view showed before.
                        mListener.onEditCardRequest(position, 0);
                    }
                });

                viewHolder.backLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onEditCardRequest(position, 1);
                    }
                });

                viewHolder.hintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mListener.onEditCardRequest(position, 2);
                    }
                });
                break;
            case UNDO_TYPE:
                // Undo first clears the flag and redraws, so the card row comes back, then
                // restores the stored status.
                viewHolder.undoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mData.get(position).setIsRemoved(false);
                        notifyDataSetChanged();

                        String cardId = mData.get(position).getCardId();

                        // The card key is built from the set id in shared preferences. In edit
                        // mode 1 (SetEditActivity) the cards are the temp copy, so the id is
                        // mapped through getTempSetId first; a set made on the device keeps its
                        // offline id there too.
                        String setId = SharedPrefs.getInstance().getString(
                                "cram.current.studying.set.id", "");
                        // When the mode key is unset the default of 1 applies, so the temp-id
                        // mapping is used.
                        if (SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode", 1) == 1) {
                            setId = DbHelper.getTempSetId(setId);
                        }

                        DatabaseHandler db = DatabaseHandler.getInstance(context);

                        // The status to restore is derived from the current one by
                        // getCardStatusBeforeDeleting, so it is read before being overwritten
                        // under the same key.
                        int cardStatus = db.getCardStatus(DbHelper.getCardKeyId(setId, cardId));
                        int status = DbHelper.getCardStatusBeforeDeleting(cardStatus);
                        db.setCardStatus(DbHelper.getCardKeyId(setId, cardId), status);
                    }
                });
                break;
        }

        return convertView;
    }

    /**
     * Flags the card instead of deleting it, so the same position becomes an undo row and can be
     * restored.
     */
    public void removeItem(int position) {
        mData.get(position).setIsRemoved(true);
        notifyDataSetChanged();
    }

    /**
     * Redrawing makes every visible card row rebind with the new hint setting.
     */
    public void switchHintsView(boolean isHintsVisible) {
        this.isHintsVisible = isHintsVisible;
        notifyDataSetChanged();
    }

    /**
     * Only the fields for its row kind are filled: undo rows set undoBtn alone, card rows every
     * other field.
     */
    public static class ViewHolder {
        public OpenSansTextView undoBtn;

        public LinearLayout frontLayout;
        public LinearLayout backLayout;
        public LinearLayout hintLayout;

        public ImageView cardFrontIv;
        public ImageView cardBackIv;
        public RichTextView cardFrontTv;
        public RichTextView cardBackTv;

        public ImageView cardHintIv;
        public RichTextView cardHintTv;

        public View separator;

        public Typeface frontTypeface;
        public Typeface backTypeface;
        public Typeface hintTypeface;
    }
}
