/*
 * Lets the user pick a contiguous range of cards with a two-thumb RangeBar and shows the chosen
 * bounds as 1-based labels. Thumb moves update the labels and the leftIndex and rightIndex fields
 * as they happen, but the caller hears about the range only once a touch on the bar ends. setView
 * sets the bar up for a deck size and installs both listeners.
 */
package com.sm.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.edmodo.rangebar.RangeBar;
import com.studymode.cram.R;

public class CardRangeView extends RelativeLayout {

    private Context context;

    private OpenSansTextView leftIndexTv;
    private OpenSansTextView rightIndexTv;
    private RangeBar rangeBar;

    /**
     * setView starts these at the full range; the bar's changes update them. A touch released
     * before any thumb moves reports the full range.
     */
    private int leftIndex;
    private int rightIndex;

    public CardRangeView(Context c) {
        super(c);
        context = c;
        init();
    }

    public CardRangeView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        init();
    }

    public CardRangeView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_card_range, this);

        leftIndexTv = (OpenSansTextView) rootView.findViewById(R.id.card_range_left_index_tv);
        rightIndexTv = (OpenSansTextView) rootView.findViewById(R.id.card_range_right_index_tv);

        rangeBar = (RangeBar) rootView.findViewById(R.id.rangebar);
    }

    /**
     * For cardOrderSize 10 the labels read 1 and 10, the bar gets 10 ticks and the indices start
     * at 0 and 9; onCardRangeListener must be non-null.
     */
    public void setView(int cardOrderSize, final OnCardRangeListener onCardRangeListener) {
        leftIndexTv.setText(String.valueOf(1));
        rightIndexTv.setText(String.valueOf(cardOrderSize));
        rangeBar.setTickCount(cardOrderSize);
        leftIndex = 0;
        rightIndex = cardOrderSize - 1;

        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex) {
                // Thumb indices are 0-based, so indices 2 and 5 show as 3 and 6.
                leftIndexTv.setText(String.valueOf(leftThumbIndex + 1));
                rightIndexTv.setText(String.valueOf(rightThumbIndex + 1));

                leftIndex = leftThumbIndex;
                rightIndex = rightThumbIndex;
            }
        });

        rangeBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Only ACTION_UP reports, handing over the 0-based indices last stored by
                        // the change listener.
                        onCardRangeListener.onIndexChange(leftIndex, rightIndex);
                        break;
                }
                // Returning false leaves the touch unconsumed so the RangeBar still moves its
                // thumbs.
                return false;
            }
        });
    }

    public interface OnCardRangeListener {
        public void onIndexChange(int leftIndex, int rightIndex);
    }


}
