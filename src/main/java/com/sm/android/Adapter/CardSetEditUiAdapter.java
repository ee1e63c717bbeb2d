/*
 * Backs a list of editable cards held as CardItemData, where an item flagged as removed stays in
 * the list but is drawn as an undo row instead of the card row. Two view types keep recycled rows
 * matched to their layout, and a ViewHolder stored in each row's tag avoids repeated view lookups.
 * Taps on a card's front, back or hint area are passed to the hosting context as the position plus
 * side 0, 1 or 2. The undo button clears the removed flag and restores the card's status in the
 * database. addItem and clear do not refresh the list, so callers must call notifyDataSetChanged
 * after them.
 */
package com.sm.android.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sm.android.Base.CardItemData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.DbHelper;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.Utils.FontHelper;
import com.sm.android.Utils.PicUtils;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.util.ArrayList;

public class CardSetEditUiAdapter extends BaseAdapter{
	
	public interface OnListener {
		public abstract void onEditCardRequest(int position, int cardSide);
	}

	public static class ViewHolder {
		public ImageView cardFrontIv;
		public ImageView cardBackIv;
		public ImageView cardHintIv;
		public OpenSansTextView cardFrontTv;
		public OpenSansTextView cardBackTv;
		public OpenSansTextView cardHintTv;
		public Typeface frontTypeface;
		public Typeface backTypeface;
		public Typeface hintTypeface;
		public View  separator;
		public LinearLayout hintLayout;
		public LinearLayout frontLayout;
		public LinearLayout backLayout;
		
		public OpenSansTextView undoBtn;
	}

	private Context context;
	/**
	 * Set from the constructor's context, so the context passed in must implement OnListener.
	 */
	private OnListener mListener;
	/**
	 * Removed items are kept in place rather than deleted, so undo can restore them at the same
	 * position.
	 */
	private ArrayList<CardItemData> mData = new ArrayList<CardItemData>();
	private LayoutInflater mInflater;
	private boolean isHintsVisible = true;

	private static final int CARD_TYPE = 0;
	private static final int UNDO_TYPE = 1;
	/**
	 * getViewTypeCount must cover every value getItemViewType returns (0 and 1), hence one more
	 * than the highest type.
	 */
	private static final int TYPE_MAX_COUNT = UNDO_TYPE + 1;

	public CardSetEditUiAdapter(Context context) {
		super();
		this.context = context;
		// Throws ClassCastException if the context does not implement OnListener.
		this.mListener = (OnListener) context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Refreshes the list so every card row re-binds and shows or hides its hint area.
	 */
	public void switchHintsView(boolean isHintsVisible){
		this.isHintsVisible = isHintsVisible;
		notifyDataSetChanged();
	}

	public void addItem(final CardItemData item) {
		mData.add(item);
	}

	public void clear() {
		mData.clear();
	}

	/**
	 * Only flags the item, which makes getItemViewType report UNDO_TYPE and redraw this row as an
	 * undo row.
	 */
	public void removeItem(final int position) {
		mData.get(position).setIsRemoved(true);
		notifyDataSetChanged();
	}
	
	/**
	 * Counts only items not flagged as removed; for example, 5 items with 2 removed gives 3.
	 */
	public int getNumCardAvailable(){
		int num = 0;
		for (CardItemData cardItemData : mData){
			if (!cardItemData.isRemoved()){
				num++;
			}
		}
		return num;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public CardItemData getItem(final int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The position serves as the id, so ids change when items are added or cleared.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return mData.get(position).isRemoved() ? UNDO_TYPE : CARD_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final int type = getItemViewType(position);
		ViewHolder holder = null;
		// A new row is inflated only when none is recycled; ListView passes back only rows of the
		// same view type, so the cast tag holds the fields this type needs.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case CARD_TYPE:
				convertView = mInflater.inflate(
						R.layout.listview_set_edit_card_item_ui, null);
				holder.cardFrontIv = (ImageView) convertView.findViewById(R.id.card_ui_front_iv);
				holder.cardBackIv = (ImageView) convertView.findViewById(R.id.card_ui_back_iv);
				holder.cardFrontTv = (OpenSansTextView) convertView.findViewById(R.id.card_ui_front_tv);
				holder.cardBackTv = (OpenSansTextView) convertView.findViewById(R.id.card_ui_back_tv);
				holder.cardHintIv = (ImageView) convertView.findViewById(R.id.card_ui_hint_iv);
				holder.cardHintTv = (OpenSansTextView) convertView.findViewById(R.id.card_ui_hint_tv);
				// The layout's original typefaces are kept so a recycled row that showed a
				// placeholder in another font can go back to the normal font when real text
				// appears.
				holder.frontTypeface = holder.cardFrontTv.getTypeface();
				holder.backTypeface = holder.cardBackTv.getTypeface();
				holder.hintTypeface = holder.cardHintTv.getTypeface();
				holder.separator = (View) convertView.findViewById(R.id.set_edit_separator_view);
				holder.frontLayout = (LinearLayout) convertView.findViewById(R.id.set_edit_front_layout);
				holder.backLayout = (LinearLayout) convertView.findViewById(R.id.set_edit_back_layout);
				holder.hintLayout = (LinearLayout) convertView.findViewById(R.id.set_edit_hint_layout);
				break;
			case UNDO_TYPE:
				convertView = mInflater.inflate(
						R.layout.listview_set_edit_card_item_ui_undo, null);
				holder.undoBtn = (OpenSansTextView) convertView
						.findViewById(R.id.undo_btn);
				break;
			default:
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (type == CARD_TYPE) {
			String frontStr = mData.get(position).getFront();
			String imageFrontUrl = mData.get(position).getImageFront();
			// Text is shown if present; with only an image the text view is hidden; with neither,
			// a placeholder string is shown in another OpenSans font.
			if (StrUtils.isValid(frontStr)){
				holder.cardFrontTv.setVisibility(View.VISIBLE);
				holder.cardFrontTv.setText(frontStr);
				holder.cardFrontTv.setTypeface(holder.frontTypeface);
			} else if(StrUtils.isValid(imageFrontUrl)){
				holder.cardFrontTv.setVisibility(View.GONE);
			} else {
				holder.cardFrontTv.setVisibility(View.VISIBLE);
				holder.cardFrontTv.setText(context.getString(R.string.common_front_term_str));
				holder.cardFrontTv.setTypeface(FontHelper.getOpenSansFont(context, 1));
			}
			
			if (StrUtils.isValid(imageFrontUrl)){
				holder.cardFrontIv.setVisibility(View.VISIBLE);
				PicUtils.loadImageView(context, imageFrontUrl, holder.cardFrontIv);
			} else {
				holder.cardFrontIv.setVisibility(View.GONE);
			}
			
			String backStr = mData.get(position).getBack();
			// The back image comes from getImageUrl, not from a back-specific getter.
			String imageBackUrl = mData.get(position).getImageUrl();
			if (StrUtils.isValid(backStr)){
				holder.cardBackTv.setVisibility(View.VISIBLE);
				holder.cardBackTv.setText(backStr);
				holder.cardBackTv.setTypeface(holder.backTypeface);
			} else if (StrUtils.isValid(imageBackUrl)){
				holder.cardBackTv.setVisibility(View.GONE);
			} else {
				holder.cardBackTv.setVisibility(View.VISIBLE);
				holder.cardBackTv.setText(context.getString(R.string.common_back_def_str));
				holder.cardBackTv.setTypeface(FontHelper.getOpenSansFont(context, 4));
			}
			
			if (StrUtils.isValid(imageBackUrl)){
				holder.cardBackIv.setVisibility(View.VISIBLE);
	          	PicUtils.loadImageView(context, imageBackUrl, holder.cardBackIv);
			} else {
				holder.cardBackIv.setVisibility(View.GONE);
			}
			
			// Hint visibility is set on every bind, so rows recycled before switchHintsView was
			// called still pick up the current setting.
			if (isHintsVisible){
				holder.separator.setVisibility(View.VISIBLE);
				holder.hintLayout.setVisibility(View.VISIBLE);
				String hintStr = mData.get(position).getHint();
				String imageHintUrl = mData.get(position).getImageHint();
				if (StrUtils.isValid(hintStr)){
					holder.cardHintTv.setVisibility(View.VISIBLE);
					holder.cardHintTv.setText(hintStr);
					holder.cardHintTv.setTypeface(holder.hintTypeface);
				} else if (StrUtils.isValid(imageHintUrl)){
					holder.cardHintTv.setVisibility(View.GONE);
				} else {
					holder.cardHintTv.setVisibility(View.VISIBLE);
					holder.cardHintTv.setText(context.getString(R.string.common_add_a_hint_str));
					holder.cardHintTv.setTypeface(FontHelper.getOpenSansFont(context, 4));
				}
				
				if (StrUtils.isValid(imageHintUrl)){
					holder.cardHintIv.setVisibility(View.VISIBLE);
		          	PicUtils.loadImageView(context, imageHintUrl, holder.cardHintIv);
				} else {
					holder.cardHintIv.setVisibility(View.GONE);
				}
			} else {
				holder.separator.setVisibility(View.GONE);
				holder.hintLayout.setVisibility(View.GONE);
			}
			
			// Listeners are attached again on each bind so the captured position matches the item
			// now in this recycled row.
			holder.frontLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onEditCardRequest(position, 0);
				}
			});
			holder.backLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onEditCardRequest(position, 1);
				}
			});
			holder.hintLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onEditCardRequest(position, 2);
				}
			});
			
		} else {
			holder.undoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the flag and refreshes first, so the row switches back to the card
					// layout before the database update.
					mData.get(position).setIsRemoved(false);
					notifyDataSetChanged();
					String cardId = mData.get(position).getCardId();
					// The set id comes from shared preferences; an id that DbHelper does not treat
					// as offline is mapped to its temp id before the card key is built.
					String setId = SharedPrefs.getInstance().getString(
							"cram.current.studying.set.id", "");
					setId = DbHelper.isOffLineSetId(setId) ? setId : DbHelper
							.getTempSetId(setId);
					DatabaseHandler db = DatabaseHandler.getInstance(context);
					int status  = db.getCardStatus(DbHelper.getCardKeyId(setId, cardId));
					// The stored status is rolled back to its value before deletion, as computed
					// by DbHelper.getCardStatusBeforeDeleting from the current status.
					int backwardStatus = DbHelper.getCardStatusBeforeDeleting(status);
					db.setCardStatus(DbHelper.getCardKeyId(setId, cardId), backwardStatus);
				}
			});
		}
		return convertView;
	}
}
