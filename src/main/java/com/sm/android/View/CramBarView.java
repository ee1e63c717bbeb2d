/*
 * Shows a five-level bucket bar for a Maze, where each level has a label view and a result view
 * holding the card count that ListUtil reports for that bucket. setView stores the maze, fills the
 * counts, highlights the selected level and wires click handlers that change the selection and
 * report it through OnListener. updateStatus later refreshes only the counts. The selected label
 * is drawn white and the others dark, and the arrow backgrounds of the last three result views are
 * switched on up to the higher of the selected level and the highest non-empty bucket.
 */
package com.sm.android.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.sm.android.StudyProcess.ListUtil;
import com.sm.android.StudyProcess.Maze;
import com.studymode.cram.R;

public class CramBarView extends LinearLayout {
    private Context context;
    /**
     * Label views and count views are indexed 0 to 4, matching the bucket indexes used throughout
     * the class.
     */
    private OpenSansTextView[] levelNoteTv = new OpenSansTextView[5];
    private OpenSansTextView[] levelResult = new OpenSansTextView[5];
    private int currentBucketNum = 0;
    private Maze maze;
    /**
     * Holds the per-bucket card counts from ListUtil. Every loop here reads indexes 0 to 4, so the
     * array must hold at least five entries.
     */
    private int [] currentBucketsInNum;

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

    private void init(){
        View view = LayoutInflater.from(context).inflate(
                R.layout.view_cram_bar, this);
        levelNoteTv[0] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_1_tv);
        levelNoteTv[1] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_2_tv);
        levelNoteTv[2] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_3_tv);
        levelNoteTv[3] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_4_tv);
        levelNoteTv[4] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_5_tv);

        levelResult[0] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_1_result_tv);
        levelResult[1] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_2_result_tv);
        levelResult[2] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_3_result_tv);
        levelResult[3] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_4_result_tv);
        levelResult[4] = (OpenSansTextView) view.findViewById(R.id.cram_bar_level_5_result_tv);
    }

    public interface OnListener {
        void onListenBucketClicked(int bucketIndex);
    }


    /**
     * index is the bucket selected first. The maze and its counts are stored before invalidateView
     * runs because the highlight calculation reads currentBucketsInNum.
     */
    public void setView(int index, final Maze maze,final OnListener onListener) {
        this.maze = maze;
        currentBucketsInNum = ListUtil.getCurrentBucketsInNum(maze);
        currentBucketNum = index;
        invalidateView(currentBucketNum);

        levelResult[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click selects a bucket only when the maze reports a positive column sum for
                // it. For an empty bucket nothing changes and the listener is not called.
                if (isBucketClickable(0)) {
                    currentBucketNum = 0;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(0);
                }
            }
        });

        levelResult[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBucketClickable(1)) {
                    currentBucketNum = 1;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(1);
                }
            }
        });
        levelResult[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBucketClickable(2)) {
                    currentBucketNum = 2;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(2);
                }
            }
        });
        levelResult[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBucketClickable(3)) {
                    currentBucketNum = 3;
                    invalidateView(currentBucketNum);
                    onListener.onListenBucketClicked(3);
                }
            }
        });

        for (int i = 0; i < 5; i++) {
            levelResult[i].setText(String.valueOf(currentBucketsInNum[i]));
        }
    }

    private void invalidateView(int currentLevel) {
        for (int i = 0; i < 5; i++) {
            if (i == currentLevel) {
                levelNoteTv[i].setTextColor(Color.parseColor("#ffffff"));
            } else {
                levelNoteTv[i].setTextColor(Color.parseColor("#4d545a"));
            }
        }

        // highestBucketAtClicked is the selected index plus one, and it is compared with the index
        // of the highest non-empty bucket. For example, selecting index 1 gives 2; if the highest
        // non-empty bucket is 3, case 3 runs and turns on result views 2 and 3 while view 4 stays
        // off.
        int highestBucketAtClicked = currentLevel + 1;
        int highestBucketHasCard = getHighestBucketHasCard();
        int highestBucketHighLight;
        if (highestBucketAtClicked > highestBucketHasCard) {
            highestBucketHighLight = highestBucketAtClicked;
        } else {
            highestBucketHighLight = highestBucketHasCard;
        }

        // Only the values 2 to 4 change backgrounds. For 0 or 1, such as index 0 selected with
        // every bucket empty (max of 1 and 0 is 1), the three backgrounds keep whatever they had
        // before.
        switch (highestBucketHighLight) {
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
        }
    }

    /**
     * Refreshes the stored maze and the count texts without changing the selection or the
     * highlight. The click handlers from setView still work on the new maze because
     * isBucketClickable reads this.maze.
     */
    public void updateStatus(Maze maze){
        this.maze = maze;
        currentBucketsInNum = ListUtil.getCurrentBucketsInNum(maze);
        for (int i = 0; i < 5; i++) {
            levelResult[i].setText(String.valueOf(currentBucketsInNum[i]));
        }
    }

    private boolean isBucketClickable(int buckIndex) {
        return this.maze.getSumOfColByIndex(buckIndex) > 0;
    }

    /**
     * Scans from bucket 4 downward and returns the first index with a positive count. For example,
     * counts {3,0,2,0,0} give 2. When every count is zero it returns 0, the same result as when
     * only bucket 0 holds cards.
     */
    private int getHighestBucketHasCard() {
        int maxId = 0;
        for (int i = 4; i >= 0; i--) {
            if (currentBucketsInNum[i] > 0) {
                return i;
            }
        }
        return maxId;
    }
}
