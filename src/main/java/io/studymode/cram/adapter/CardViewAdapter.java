/*
 * Supplies a flashcard to a list or pager as one or two pages. Position 0 is the card face.
 * Position 1, present only when the data has hint text or a hint image, is the hint page. getView
 * sends each position to getCardView or getCardHintView, which fill the same layout through a
 * ViewHolder kept in the view's tag and pass taps on the hint switch, zoom icon, card background
 * and replay button to the OnListener. The replay-button flag is shared by both pages, and
 * changing it redraws them through notifyDataSetChanged. Only the hint switch checks for a null
 * listener, so setOnListener must run before the user can touch the card.
 */
package io.studymode.cram.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.studymode.cram.R;

import io.studymode.cram.base.CardViewData;
import io.studymode.cram.richtext.CardTextView;
import io.studymode.cram.util.PicUtils;

public class CardViewAdapter extends BaseAdapter {

	/**
	 * These values double as positions, since getItemViewType returns the position unchanged: 0
	 * builds the card face, 1 the hint page.
	 */
	public static final int CARD_TYPE = 0;
	public static final int HINT_TYPE = 1;

	/**
	 * Number of pages: 1 for the card alone, or 2 when a hint exists. It is fixed in the
	 * constructor, so later changes to the data's hint flags do not add or remove the hint page.
	 */
	private int count;
	private LayoutInflater inflater;
	private Context context;
	private boolean isFrontCard;
	/**
	 * Shared by both pages and changed only through setTtsBtnVisibility, which redraws them when
	 * it flips.
	 */
	private boolean isTtsBtnShown;

	private CardViewData cardViewData;

	private OnListener onListener;

	public CardViewAdapter(Context context, CardViewData data,
			boolean isFrontCard) {

		this.count = 1;
		this.isTtsBtnShown = false;

		inflater = LayoutInflater.from(context);
		this.context = context;
		this.cardViewData = data;
		this.isFrontCard = isFrontCard;
		// Either hint text or a hint image is enough to add the second page.
		if (data.isHasHint() || data.isHasHintImage()) {
			count = 2;
		}
	}

	/**
	 * Builds the hint page from the hint fields of cardViewData, with the hint icon and hint
	 * background. A recycled view may have shown the card face, so icon, background, listeners,
	 * visibilities and layout parameters are set again on every call rather than only at
	 * inflation.
	 */
	private View getCardHintView(View view, ViewGroup parent) {
		ViewHolder holder;
		final ViewHolder finalHolder;
		// A null view means there is nothing to recycle, so the layout is inflated and its child
		// views are looked up once and stored as the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.view_card_adapter, parent, false);
			holder.cardBg = (RelativeLayout) view.findViewById(R.id.card_bg);
			holder.cardTextView = (CardTextView) view
					.findViewById(R.id.memorize_card_title);
			holder.cardImageView = (ImageView) view
					.findViewById(R.id.memorize_card_image);
			holder.switchHintIv = (ImageView) view
					.findViewById(R.id.view_card_hint_switch);
			holder.zoomIv = (ImageView) view.findViewById(R.id.view_card_zoom);
			holder.ttsReplayBtn = (ImageView) view
					.findViewById(R.id.view_card_tts_replay_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.switchHintIv.setImageResource(R.drawable.mzr_flashcard_icon_hint_2x_v01);
		holder.cardBg.setBackgroundResource(R.drawable.bg_grounded_corners_hint);

		// This is the only handler that checks for a null listener; it asks the listener for a
		// page change.
		holder.switchHintIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (onListener != null) {
					onListener.onPageRequested();
				}
			}
		});

		holder.zoomIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListener.expandCardView();
			}
		});

		holder.cardBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListener.onFlipCard();
			}
		});

		// Returning true consumes the long press, so the click that flips the card does not also
		// fire.
		holder.cardBg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				onListener.onEditCardRequest();
				return true;
			}
		});

		String hintText = cardViewData.getHint();
		String imageHintUrl = cardViewData.getHintUrl();
		// Text plus image: both get height 0 and weight 1, so they split the card's height evenly.
		// The zoom icon shows because an image is present.
		if (cardViewData.isHasHintImage() && cardViewData.isHasHint()) {
			holder.cardImageView.setVisibility(View.VISIBLE);
			holder.cardTextView.setVisibility(View.VISIBLE);
			holder.zoomIv.setVisibility(View.VISIBLE);

			holder.cardTextView.setTextFromHtml(hintText);
			PicUtils.loadImageView(context, imageHintUrl, holder.cardImageView);

			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);

			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);

			holder.cardImageView.setLayoutParams(ivParams);
			holder.cardTextView.setLayoutParams(tvParams);
		} else if (cardViewData.isHasHintImage() && !cardViewData.isHasHint()) {
			// Image only: the text is hidden and the image fills the height with weight 2.
			holder.cardImageView.setVisibility(View.VISIBLE);
			holder.cardTextView.setVisibility(View.GONE);
			holder.zoomIv.setVisibility(View.VISIBLE);

			PicUtils.loadImageView(context, imageHintUrl, holder.cardImageView);
			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
			holder.cardImageView.setLayoutParams(ivParams);

		} else if (!cardViewData.isHasHintImage() && cardViewData.isHasHint()) {
			// Text only: the zoom icon is left to the draw listener below, which decides from how
			// the text renders.
			holder.cardImageView.setVisibility(View.GONE);
			holder.cardTextView.setVisibility(View.VISIBLE);

			holder.cardTextView.setTextFromHtml(hintText);

			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
			holder.cardTextView.setLayoutParams(tvParams);
		}

		// The holder is copied into a final local so the anonymous listener can capture it.
		finalHolder = holder;
		// CardTextView reports through this callback whether the zoom icon should show, and a
		// false flag still keeps the icon while the image is visible. For example, false with the
		// image shown gives VISIBLE, while false in the text-only layout gives GONE.
		holder.cardTextView.setOnDrawListener(new CardTextView.OnDrawListener() {

			@Override
			public void setZoomButtonVisibility(boolean flag) {

				if (flag) {
					finalHolder.zoomIv.setVisibility(View.VISIBLE);
				} else {
					if (finalHolder.cardImageView.getVisibility() == View.VISIBLE) {
						finalHolder.zoomIv.setVisibility(View.VISIBLE);
					} else {
						finalHolder.zoomIv.setVisibility(View.GONE);
					}
				}
			}
		});

		if (isTtsBtnShown) {
			holder.ttsReplayBtn.setVisibility(View.VISIBLE);
		} else {
			holder.ttsReplayBtn.setVisibility(View.GONE);
		}

		// The true argument tells the listener the replay request came from the hint page.
		holder.ttsReplayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onListener.onTtsReplayRequest(true);
			}
		});

		return view;
	}

	/**
	 * Builds the card face the same way as the hint page, but from the card's own text and image,
	 * with a white background and the open-hint icon.
	 */
	private View getCardView(View view, ViewGroup parent) {
		ViewHolder holder;
		final ViewHolder finalHolder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.view_card_adapter, parent, false);
			holder.cardBg = (RelativeLayout) view.findViewById(R.id.card_bg);
			holder.cardTextView = (CardTextView) view
					.findViewById(R.id.memorize_card_title);
			holder.cardImageView = (ImageView) view
					.findViewById(R.id.memorize_card_image);
			holder.switchHintIv = (ImageView) view
					.findViewById(R.id.view_card_hint_switch);
			holder.zoomIv = (ImageView) view.findViewById(R.id.view_card_zoom);
			holder.ttsReplayBtn = (ImageView) view
					.findViewById(R.id.view_card_tts_replay_btn);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// The hint switch is offered only when a hint page exists, which matches the page count
		// set in the constructor.
		if (!cardViewData.isHasHint() && !cardViewData.isHasHintImage()) {
			holder.switchHintIv.setVisibility(View.GONE);
		} else {
			holder.switchHintIv.setVisibility(View.VISIBLE);
		}

		holder.switchHintIv.setImageResource(R.drawable.mzr_flashcard_icon_hintopen_2x_v01);
		holder.cardBg.setBackgroundResource(R.drawable.bg_grounded_corners_white);

		holder.switchHintIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (onListener != null) {
					onListener.onPageRequested();
				}
			}
		});

		holder.zoomIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListener.expandCardView();
			}
		});

		holder.cardBg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onListener.onFlipCard();
			}
		});

		holder.cardBg.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				onListener.onEditCardRequest();
				return true;
			}
		});

		String cardText = cardViewData.getText();
		String cardImageUrl = cardViewData.getImageUrl();

		// Same weights as the hint page: equal halves for image plus text, or full height with
		// weight 2 for either one alone.
		if (cardViewData.isHasImage() && cardViewData.isHasText()) {
			holder.cardImageView.setVisibility(View.VISIBLE);
			holder.cardTextView.setVisibility(View.VISIBLE);
			holder.zoomIv.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);

			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);

			holder.cardImageView.setLayoutParams(ivParams);
			holder.cardTextView.setLayoutParams(tvParams);

			holder.cardTextView.setTextFromHtml(cardText);
			PicUtils.loadImageView(context, cardImageUrl, holder.cardImageView);
		} else if (cardViewData.isHasImage() && !cardViewData.isHasText()) {
			holder.cardImageView.setVisibility(View.VISIBLE);
			holder.cardTextView.setVisibility(View.GONE);
			holder.zoomIv.setVisibility(View.VISIBLE);
			PicUtils.loadImageView(context, cardImageUrl, holder.cardImageView);
			LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
			holder.cardImageView.setLayoutParams(ivParams);

		} else if (!cardViewData.isHasImage() && cardViewData.isHasText()) {
			// Text only: zoom visibility comes from the draw listener. When the card has neither
			// text nor image, no branch runs and the views keep the state they were inflated or
			// recycled with.
			holder.cardImageView.setVisibility(View.GONE);
			holder.cardTextView.setVisibility(View.VISIBLE);

			holder.cardTextView.setTextFromHtml(cardText);

			LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
			holder.cardTextView.setLayoutParams(tvParams);
		}

		finalHolder = holder;
		holder.cardTextView.setOnDrawListener(new CardTextView.OnDrawListener() {

			@Override
			public void setZoomButtonVisibility(boolean flag) {

				if (flag) {
					finalHolder.zoomIv.setVisibility(View.VISIBLE);
				} else {
					if (finalHolder.cardImageView.getVisibility() == View.VISIBLE) {
						finalHolder.zoomIv.setVisibility(View.VISIBLE);
					} else {
						finalHolder.zoomIv.setVisibility(View.GONE);
					}
				}
			}
		});
		
		if (isTtsBtnShown) {
			holder.ttsReplayBtn.setVisibility(View.VISIBLE);
		} else {
			holder.ttsReplayBtn.setVisibility(View.GONE);
		}

		holder.ttsReplayBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// false marks the replay request as coming from the card face.
				onListener.onTtsReplayRequest(false);

			}
		});

		return view;
	}

	@Override
	public int getCount() {
		return this.count;
	}

	@Override
	public Object getItem(int position) {
		// The item is just its position; the page content always comes from cardViewData.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Position 0 yields CARD_TYPE and any other position goes to the hint builder. Only 0 and
		// 1 occur, because count is at most 2.
		int type = getItemViewType(position);
		if (type == CARD_TYPE) {
			view = getCardView(view, parent);
		} else {
			view = getCardHintView(view, parent);
		}

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position gives each page its own recycling pool, which is why
		// getViewTypeCount returns 2 to cover positions 0 and 1.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		// Ids equal positions, and the pages never change order, so the ids hold across redraws.
		return true;
	}

	/**
	 * Set listener when events occurred
	 * 
	 * @param onListener
	 */
	public void setOnListener(OnListener onListener) {
		this.onListener = onListener;
	}

	/**
	 * Only triggers a redraw; both pages are rebuilt from the current data.
	 */
	public void setTextMaxLines() {

		notifyDataSetChanged();
	}
	
	
	public void setTtsBtnVisibility(boolean isShown) {
		
		// Redraws only when the flag actually changes.
		if (this.isTtsBtnShown != isShown) {
			this.isTtsBtnShown = isShown;
			notifyDataSetChanged();			
		}
	}

	/**
	 * Callbacks for taps on either page. onTtsReplayRequest receives true from the hint page and
	 * false from the card face.
	 */
	public interface OnListener {

		public void onPageRequested();

		public void expandCardView();

		public void onFlipCard();

		public void onEditCardRequest();

		public void onTtsReplayRequest(boolean isHintCard);
	}

	/**
	 * Child views of view_card_adapter, looked up once per inflated view and kept in its tag.
	 */
	public static class ViewHolder {
		public RelativeLayout cardBg;
		public ImageView cardImageView;
		public CardTextView cardTextView;
		public ImageView switchHintIv;
		public ImageView zoomIv;
		public ImageView ttsReplayBtn;
	}
}
