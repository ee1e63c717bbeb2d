/*
 * Lets the user pick a contiguous range of card positions with a two-thumb RangeSeekBar, labelled
 * by two text views. The bar and labels use 1-based values. Labels follow the thumbs while
 * dragging, and only when the finger lifts is the listener told the range, converted to 0-based
 * indexes.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.studymode.cram.R;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class CardRangeView extends RelativeLayout {

    private Context context;
    private OpenSansTextView leftIndexTv;
    private OpenSansTextView rightIndexTv;
    private RangeSeekBar<Integer> rangeSeekBar;

    public interface OnCardRangeListener {

        void onIndexChange(int fromIndex, int toIndex);
    }

    public CardRangeView(Context context) {

        super(context);
        this.context = context;
        init();
    }

    public CardRangeView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        init();
    }

    public CardRangeView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        View view = LayoutInflater.from(context).inflate(R.layout.view_card_range, this);
        leftIndexTv = view.findViewById(R.id.card_range_left_index_tv);
        rightIndexTv = view.findViewById(R.id.card_range_right_index_tv);
        rangeSeekBar = view.findViewById(R.id.range_seek_bar);
    }

    /**
     * maxSize is the number of cards; the labels are reset to the full range. For example, maxSize
     * 20 gives a bar from 1 to 20 labelled "1" and "20".
     */
    public void setView(int maxSize, final OnCardRangeListener onCardRangeListener) {

        leftIndexTv.setText("1");
        rightIndexTv.setText(String.valueOf(maxSize));

        rangeSeekBar.setRangeValues(1, maxSize);
        // Makes the change listener fire during the drag, so the labels update live and not only
        // on release.
        rangeSeekBar.setNotifyWhileDragging(true);

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> seekBar, Integer minValue, Integer maxValue) {

                leftIndexTv.setText(String.valueOf(minValue));
                rightIndexTv.setText(String.valueOf(maxValue));
            }
        });

        rangeSeekBar.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The touch listener runs before the bar handles the event itself, so these
                    // values come from the preceding moves. Subtracting 1 gives 0-based indexes:
                    // thumbs at 3 and 10 report fromIndex 2 and toIndex 9.
                    onCardRangeListener.onIndexChange(rangeSeekBar.getSelectedMinValue() - 1,
                            rangeSeekBar.getSelectedMaxValue() - 1);
                }

                // Returning false lets the bar still process the touch, so the thumbs keep moving.
                return false;
            }
        });
    }
}
