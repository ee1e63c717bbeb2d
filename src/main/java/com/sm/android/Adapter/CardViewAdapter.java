/*
 * Supplies one or two pages for a single flashcard side. Position 0 shows the card's own text and
 * image. Position 1 shows the hint, and it exists only when the card data has a hint text or a
 * hint image. Both pages inflate the same layout and bind it through a ViewHolder kept in the
 * view's tag; they differ in background, hint-switch icon and which text and image URL they read.
 * Taps and long presses are forwarded to the OnListener set by setOnListener, and the TTS button's
 * visibility is adapter-wide state that setTtsBtnVisibility changes before rebinding every page.
 */
package com.sm.android.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sm.android.Base.CardViewData;
import com.sm.android.Utils.FontHelper;
import com.sm.android.Utils.PicUtils;
import com.sm.android.View.CardTextView;
import com.studymode.cram.R;

public class CardViewAdapter extends BaseAdapter {
    /**
     * Receives every user action from both pages; only the hint-switch taps check it for null, so
     * it must be set before the zoom, card, long-press or TTS buttons can be used.
     */
    private OnListener onListener;
    private LayoutInflater inflater;
    private Context context;

    /**
     * The single card whose main and hint contents are both rendered; it is not replaced after
     * construction.
     */
    private CardViewData cardViewData;
    /**
     * Number of pages: 1 for the card alone, raised to 2 in the constructor when any hint exists.
     */
    private int count = 1;
    /**
     * Chooses which typeface variant FontHelper returns for the main page's text.
     */
    private boolean isFrontCard;
    /**
     * Shared by both pages and changed only through setTtsBtnVisibility, so both pages always
     * agree.
     */
    private boolean isTtsBtnShown = false;

    public CardViewAdapter(Context context, CardViewData cardViewData, boolean isFrontCard) {
        inflater = LayoutInflater.from(context);

        this.context = context;
        this.cardViewData = cardViewData;
        this.isFrontCard = isFrontCard;

        // Either hint text or a hint image is enough to add the second page.
        if (cardViewData.isHasHint() || cardViewData.isHasHintImage()) {
            count = 2;
        }
    }

    public void setOnListener(OnListener onListener) {
        this.onListener = onListener;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Pages carry no data object of their own; the position itself identifies the page.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions and count never changes after construction, so they stay stable.
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type equals the position, so position 0 maps to CARD_TYPE and 1 to HINT_TYPE;
        // this holds only because count is at most 2, matching getViewTypeCount.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public final static int CARD_TYPE = 0;

    public final static int HINT_TYPE = 1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (type == CARD_TYPE) {
            return getCardView(convertView, parent);
        } else {
            return getCardHintView(convertView, parent);
        }
    }

    /**
     * Rebinding every page registers a fresh global layout listener in each bind, which recomputes
     * the maximum line count from the text view's current height.
     */
    public void setTextMaxLines() {
        notifyDataSetChanged();
    }

    public void setTtsBtnVisibility(boolean visible) {
        // Skips the rebind when the requested state is already in effect.
        if(isTtsBtnShown != visible) {
            isTtsBtnShown = visible;
            notifyDataSetChanged();
        }
    }

    //type = 0
    private View getCardView(View convertView, ViewGroup parent) {
        // Reuses the holder of a recycled view when one is given; otherwise inflates the layout
        // and caches every child view in a new holder.
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            //root view of the layout file view_card_adapter.xml
            convertView = inflater.inflate(R.layout.view_card_adapter, parent, false);

            holder.cardBg = (RelativeLayout) convertView.findViewById(R.id.card_bg);
            holder.cardTextView = (CardTextView) convertView.findViewById(R.id.memorize_card_title);
            holder.cardImageView = (ImageView) convertView.findViewById(R.id.memorize_card_image);
            holder.switchHintIv = (ImageView) convertView.findViewById(R.id.view_card_hint_switch);
            holder.zoomIv = (ImageView) convertView.findViewById(R.id.view_card_zoom);
            holder.ttsReplayBtn = (ImageView) convertView.findViewById(R.id.view_card_tts_replay_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The hint switch appears only when the constructor also created the hint page, so tapping
        // it always has a page to go to.
        if (cardViewData.isHasHint() || cardViewData.isHasHintImage()) {
            holder.switchHintIv.setVisibility(View.VISIBLE);
        }else {
            holder.switchHintIv.setVisibility(View.GONE);
        }

        // Icon and background are reset on every bind because the hint page uses the same layout
        // with different ones.
        holder.switchHintIv.setImageResource(R.drawable.mzr_flashcard_icon_hintopen_2x_v01);
        holder.cardBg.setBackgroundResource(R.drawable.bg_grounded_corners_white);
        if (isFrontCard) {
            holder.cardTextView.setTypeface(FontHelper.getOpenSansFont(context, 0));
        } else{
            holder.cardTextView.setTypeface(FontHelper.getOpenSansFont(context, 8));
        }

        // Listeners are reassigned on every bind, replacing whatever a recycled view carried.
        holder.switchHintIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListener != null) {
                    onListener.onPageRequested();
                }
            }
        });

        holder.zoomIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListener.expandCardView();
            }
        });

        holder.cardBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onListener.onFlipCard();
            }
        });

        holder.cardBg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onListener.onEditCardRequest();
                return true;
            }
        });

        String cardText = cardViewData.getText();
        String cardImageUrl = cardViewData.getImageUrl();

        // Picks the layout by which content exists. With both, they share the vertical space. With
        // only one, it fills the space with weight 2. If neither text nor image is flagged, no
        // branch runs and the views keep their previous state.
        if (cardViewData.isHasImage() && cardViewData.isHasText()) {
            holder.cardImageView.setVisibility(View.VISIBLE);
            holder.cardTextView.setVisibility(View.VISIBLE);

            // One params object is shared by both views; zero height with equal weights splits the
            // space evenly, e.g. 400 px becomes 200 px each.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
            holder.cardImageView.setLayoutParams(param);
            holder.cardTextView.setLayoutParams(param);

            holder.cardTextView.setText(cardText);
            PicUtils.loadImageView(context, cardImageUrl, holder.cardImageView);

        } else if (cardViewData.isHasImage() && !cardViewData.isHasText()) {
            holder.cardImageView.setVisibility(View.VISIBLE);
            holder.cardTextView.setVisibility(View.GONE);

            PicUtils.loadImageView(context, cardImageUrl, holder.cardImageView);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            holder.cardImageView.setLayoutParams(param);

        } else if (!cardViewData.isHasImage() && cardViewData.isHasText()) {
            //only text
            holder.cardImageView.setVisibility(View.GONE);
            holder.cardTextView.setVisibility(View.VISIBLE);
            holder.cardTextView.setText(cardText);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            holder.cardTextView.setLayoutParams(param);
        }

        // Max lines can only be computed after layout gives the text view a height, so the work is
        // deferred to the next layout pass.
        ViewTreeObserver vto = holder.cardTextView.getViewTreeObserver();
        final ViewHolder holder1 = holder;
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Integer division floors the fit: a height of 300 px with a line height of 40
                    // px gives 7 lines, so no partly visible line is drawn.
                    int maxlines = holder1.cardTextView.getHeight() / holder1.cardTextView.getLineHeight();
                    holder1.cardTextView.setMaxLines(maxlines);

                    // The observer is fetched again rather than reusing vto because a stored
                    // observer can stop being alive; removing the listener makes the fit run once
                    // per bind.
                    ViewTreeObserver obs = holder1.cardTextView.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });
        }

        if(isTtsBtnShown) {
            holder.ttsReplayBtn.setVisibility(View.VISIBLE);
        }else {
            holder.ttsReplayBtn.setVisibility(View.GONE);
        }

        holder.ttsReplayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False marks a replay of the card's main side; the hint page passes true.
                onListener.onTtsReplayRequest(false);
            }
        });

        return convertView;
    }

    //type = 1
    private View getCardHintView(View convertView, ViewGroup parent) {
        // Builds the hint page with the same holder mechanics as getCardView; view types keep card
        // and hint views in separate recycling pools.
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            //root view of the layout file view_card_adapter.xml
            convertView = inflater.inflate(R.layout.view_card_adapter, parent, false);

            holder.cardBg = (RelativeLayout) convertView.findViewById(R.id.card_bg);
            holder.cardTextView = (CardTextView) convertView.findViewById(R.id.memorize_card_title);
            holder.cardImageView = (ImageView) convertView.findViewById(R.id.memorize_card_image);
            holder.switchHintIv = (ImageView) convertView.findViewById(R.id.view_card_hint_switch);
            holder.zoomIv = (ImageView) convertView.findViewById(R.id.view_card_zoom);
            holder.ttsReplayBtn = (ImageView) convertView.findViewById(R.id.view_card_tts_replay_btn);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Hint-specific icon and background set this page apart from the card page.
        holder.switchHintIv.setImageResource(R.drawable.mzr_flashcard_icon_hint_2x_v01);
        holder.cardBg.setBackgroundResource(R.drawable.bg_grounded_corners_hint);

        holder.switchHintIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onListener != null) {
                    onListener.onPageRequested();
                }
            }
        });

        holder.zoomIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListener.expandCardView();
            }
        });

        holder.cardBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListener.onFlipCard();
            }
        });

        holder.cardBg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onListener.onEditCardRequest();
                return true;
            }
        });

        // Reads the hint text and hint image URL; the branches below mirror getCardView but test
        // the hint flags.
        String cardText = cardViewData.getHint();
        String cardImageUrl = cardViewData.getHintUrl();

        if (cardViewData.isHasHintImage() && cardViewData.isHasHint()) {
            holder.cardImageView.setVisibility(View.VISIBLE);
            holder.cardTextView.setVisibility(View.VISIBLE);
            holder.cardTextView.setText(cardText);
            PicUtils.loadImageView(context, cardImageUrl, holder.cardImageView);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
            holder.cardImageView.setLayoutParams(param);
            holder.cardTextView.setLayoutParams(param);
        } else if (cardViewData.isHasHintImage() && !cardViewData.isHasHint()) {
            holder.cardImageView.setVisibility(View.VISIBLE);
            holder.cardTextView.setVisibility(View.GONE);

            PicUtils.loadImageView(context, cardImageUrl, holder.cardImageView);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            holder.cardImageView.setLayoutParams(param);

        } else if (!cardViewData.isHasHintImage() && cardViewData.isHasHint()) {
            //only text
            holder.cardImageView.setVisibility(View.GONE);
            holder.cardTextView.setVisibility(View.VISIBLE);
            holder.cardTextView.setText(cardText);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);
            holder.cardTextView.setLayoutParams(param);
        }

        // Same one-shot max-lines fit as on the card page.
        ViewTreeObserver vto = holder.cardTextView.getViewTreeObserver();
        final ViewHolder holder1 = holder;
        if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    int maxlines = holder1.cardTextView.getHeight() / holder1.cardTextView.getLineHeight();
                    holder1.cardTextView.setMaxLines(maxlines);

                    ViewTreeObserver obs = holder1.cardTextView.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });
        }

        if(isTtsBtnShown) {
            holder.ttsReplayBtn.setVisibility(View.VISIBLE);
        }else {
            holder.ttsReplayBtn.setVisibility(View.GONE);
        }

        holder.ttsReplayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // True tells the listener the replay is for the hint.
                onListener.onTtsReplayRequest(true);
            }
        });

        return convertView;
    }

    /**
     * Callbacks to the screen hosting the card; the adapter performs none of these actions itself.
     */
    public interface OnListener {
        void onFlipCard();
        void onPageRequested();
        void onEditCardRequest();
        void onTtsReplayRequest(boolean isHint);
        void expandCardView();
    }


    /**
     * Caches the layout's child views in the root's tag so that rebinding skips findViewById.
     */
    public static class ViewHolder {
        public RelativeLayout cardBg;
        public CardTextView cardTextView;
        public ImageView cardImageView;
        public ImageView switchHintIv;
        public ImageView zoomIv;
        public ImageView ttsReplayBtn;
    }
}
