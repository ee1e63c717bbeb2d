/*
 * Shows five bucket levels as a bar, each with a label and a count cell, and lets the user pick
 * one of the first four buckets. setView stores the Maze, gets per-bucket counts from ListUtil,
 * highlights the chosen bucket and attaches the click handlers. updateStatus refreshes the maze
 * and counts only. A click is accepted only when the Maze column for that bucket has cards; it
 * then re-highlights and reports the index to the caller's OnListener. Clicks do nothing until
 * setView has run, since only setView attaches the handlers.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.studymode.cram.R;

import io.studymode.cram.studyprocess.ListUtil;
import io.studymode.cram.studyprocess.Maze;

public class CramBarView extends LinearLayout {

    private Context context;

    /**
     * Both arrays are indexed 0 to 4 in bucket order, and every loop here expects exactly five
     * entries.
     */
    private OpenSansTextView levelNoteTv[] = new OpenSansTextView[5];
    private OpenSansTextView levelResult[] = new OpenSansTextView[5];

    private int currentBucketNum = 0;
    private Maze maze;
    /**
     * Card count per bucket as returned by ListUtil; indexes 0 to 4 are read, so the array needs
     * at least five elements.
     */
    private int[] currentBucketsInNum;


    public CramBarView(Context context) {
        super(context);
        this.context = context;
        init();

    }

    public CramBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public CramBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Scans from the top bucket down and returns the first index whose count is positive. It
     * returns 0 when every bucket is empty, which is the same result as when only bucket 0 has
     * cards. Example: counts {3,0,2,0,0} give 2.
     */
    private int getHighestBucketHasCard() {
        for (int i = 4; i >= 0; i--) {
            if (currentBucketsInNum[i] > 0) {
                return i;
            }
        }
        return 0;
    }

    private void init() {
        // Inflates with this bar as root, so the layout's children attach directly here and
        // findViewById searches them.
        View mainView = LayoutInflater.from(context).inflate(R.layout.view_cram_bar, this);

        levelNoteTv[0] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_1_tv);
        levelNoteTv[1] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_2_tv);
        levelNoteTv[2] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_3_tv);
        levelNoteTv[3] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_4_tv);
        levelNoteTv[4] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_5_tv);

        levelResult[0] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_1_result_tv);
        levelResult[1] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_2_result_tv);
        levelResult[2] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_3_result_tv);
        levelResult[3] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_4_result_tv);
        levelResult[4] = (OpenSansTextView) mainView.findViewById(R.id.cram_bar_level_5_result_tv);
    }

    private void invalidateView(int newClickPos) {

        // Only the selected level's label turns white and every other label gets the dim colour,
        // which clears any earlier selection.
        for (int i = 0; i < 5; i++) {
            if (i == newClickPos) {
                levelNoteTv[i].setTextColor(Color.parseColor("#ffffff"));
            } else {
                levelNoteTv[i].setTextColor(Color.parseColor("#4d545a"));
            }
        }

        // x is one level past the selection; y is the highest bucket that holds cards.
        int x = newClickPos + 1;
        int y = getHighestBucketHasCard();

        // Takes the larger of the two, so arrows unlock up to whichever is further. Example:
        // selecting 1 with cards up to bucket 3 gives 3; selecting 2 with cards only in bucket 0
        // gives 3.
        int newUnlockedPos = x;
        if (newUnlockedPos <= y) {
            newUnlockedPos = y;
        }

        // Only cells 2 to 4 change here. A value of 0 or 1, or 5 (from selecting index 4), falls
        // to default and leaves the backgrounds as the last call set them.
        switch (newUnlockedPos) {
            case 2:
                levelResult[2].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level3_on);
                levelResult[3].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level4_off);
                levelResult[4].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level5_off);
                break;
            case 3:
                levelResult[2].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level3_on);
                levelResult[3].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level4_on);
                levelResult[4].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level5_off);
                break;
            case 4:
                levelResult[2].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level3_on);
                levelResult[3].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level4_on);
                levelResult[4].setBackgroundResource(R.drawable.mzr_cram_ico_arrowbar_2x_v01_level5_on);
                break;
            default:
                break;
        }
    }

    /**
     * Sums the maze column at bucketIndex; it reads whichever maze setView or updateStatus stored
     * last.
     */
    private boolean isBucketClickable(int bucketIndex) {
        if (maze.getSumOfColByIndex(bucketIndex) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Receives 0 to 3, because only those four cells get click handlers.
     */
    public static interface OnListener {
        public void onListenBucketClicked(int bucketIndex);
    }

    /**
     * bucketIndex picks the highlighted label. onListener is captured by the new handlers, which
     * replace any set by an earlier call.
     */
    public void setView(int bucketIndex, Maze maze, final OnListener onListener) {

        this.maze = maze;
        currentBucketsInNum = ListUtil.getCurrentBucketsInNum(maze);
        currentBucketNum = bucketIndex;
        invalidateView(currentBucketNum);

        // Clickability is checked at click time rather than here, so a later updateStatus changes
        // which buckets respond.
        levelResult[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isBucketClickable(0)) {
                    currentBucketNum = 0;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(0);
                }

            }
        });

        levelResult[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isBucketClickable(1)) {
                    currentBucketNum = 1;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(1);
                }
            }
        });

        levelResult[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isBucketClickable(2)) {
                    currentBucketNum = 2;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(2);
                }
            }
        });

        levelResult[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isBucketClickable(3)) {
                    currentBucketNum = 3;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(3);
                }
            }
        });

        // The texts show the same counts that getHighestBucketHasCard reads.
        for (int i = 0; i < 5; i++) {
            levelResult[i].setText(String.valueOf(currentBucketsInNum[i]));
        }
    }

    /**
     * Leaves the highlight and arrow backgrounds untouched; those change only on the next
     * invalidateView from setView or a click.
     */
    public void updateStatus(Maze maze) {
        this.maze = maze;
        currentBucketsInNum = ListUtil.getCurrentBucketsInNum(maze);
        for (int i = 0; i < 5; i++) {
            levelResult[i].setText(String.valueOf(currentBucketsInNum[i]));
        }
    }
}
