/*
 * Shows one face of a flashcard as a two-page FlipView: page 0 is the card itself and page 1 its
 * hint. animateHintCard toggles between the pages and reports each change through OnListener, and
 * when audio is off an open hint closes itself after three seconds via countDownTimer. A vertical
 * drag past the touch slop is taken from the children and turned into a request to flip to the
 * other face, closing the hint first. Events from CardViewAdapter are relayed to the same
 * OnListener, which is the RelativeLayout passed in.
 */
package com.sm.android.View;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sm.android.Adapter.CardViewAdapter;
import com.sm.android.Base.CardViewData;
import com.sm.android.Prefs.ModePrefs;
import com.studymode.cram.R;

import se.emilsjolander.flipview.FlipView;

public class CardView extends FrameLayout {

    private final int BEFORE_FLIP_PAGE = 0;
    private final int AFTER_FLIP_PAGE = 1;
    private FlipView mFlipView;
    private CardViewAdapter mAdapter;

    /**
     * Pending auto-close of the hint; cancelled when the hint is closed by hand, when the view
     * detaches, or when the speech button is shown.
     */
    private CountDownTimer countDownTimer;

    private OnListener onListener;

    private int mTouchSlop;
    private float yInit;

    public CardView(Context c, CardViewData cardViewData, RelativeLayout relativeLayout, boolean isFront) {
        super(c);

        initView(c, cardViewData, isFront);

        // The layout must implement CardView.OnListener or this cast throws ClassCastException.
        onListener = (OnListener) relativeLayout;

    }

    private void initView(final Context c, final CardViewData cardViewData, boolean isFront) {
        View mainView = LayoutInflater.from(c).inflate(R.layout.view_card, null);

        ViewConfiguration vc = ViewConfiguration.get(mainView.getContext());
        mTouchSlop = vc.getScaledTouchSlop();

        mFlipView = (FlipView) mainView.findViewById(R.id.flip_view);
        mAdapter = new CardViewAdapter(c, cardViewData, isFront);
        mAdapter.setOnListener(new CardViewAdapter.OnListener() {
            @Override
            public void onPageRequested() {
                animateHintCard();
            }

            @Override
            public void expandCardView() {
                // Expand passes what is on screen: the card's own image and text on page 0, the
                // hint's on page 1.
                if (mFlipView.getCurrentPage() == BEFORE_FLIP_PAGE) {
                    onListener.expandCardView(cardViewData.getImageUrl(), cardViewData.getText());
                } else {
                    onListener.expandCardView(cardViewData.getHintUrl(), cardViewData.getHint());
                }
            }

            @Override
            public void onEditCardRequest() {
                onListener.onEditCardRequest();
            }

            @Override
            public void onFlipCard() {
                // The hint is closed first so this face is back on page 0 when it next shows.
                handleInstantCloseHint();

                onListener.rotateCardViewBottomTop();
            }

            @Override
            public void onTtsReplayRequest(boolean isFrontFace) {
                onListener.onTtsReplayRequest(isFrontFace);
            }
        });

        mFlipView.setAdapter(mAdapter);

        addView(mainView);
    }


    public void animateHintCard() {
        // Does nothing unless the adapter gives exactly two pages.
        if (mFlipView.getPageCount() == 2) {
            if (mFlipView.getCurrentPage() == BEFORE_FLIP_PAGE) {
                // On API 18 (JELLY_BEAN_MR2) the flip jumps without animation; other levels
                // animate it.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mFlipView.flipTo(AFTER_FLIP_PAGE);
                } else {
                    mFlipView.smoothFlipTo(AFTER_FLIP_PAGE);
                }

                onListener.onHintStateChanged(true);
                autoCloseHint();
            } else {
                // Cancelling here stops a timer that fires later from toggling the just-closed
                // hint back open.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mFlipView.flipTo(BEFORE_FLIP_PAGE);
                } else {
                    mFlipView.smoothFlipTo(BEFORE_FLIP_PAGE);
                }
                onListener.onHintStateChanged(false);
            }
        }
    }

    /**
     * Unlike animateHintCard this only closes, and it reports false whenever both pages exist,
     * even if page 0 already shows.
     */
    public void handleInstantCloseHint() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (mFlipView.getPageCount() == 2) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mFlipView.flipTo(BEFORE_FLIP_PAGE);
            } else {
                mFlipView.smoothFlipTo(BEFORE_FLIP_PAGE);
            }
            onListener.onHintStateChanged(false);
        }
    }

    public void setTtsBtnVisibility(boolean isShown) {
        if (mAdapter != null) {
            mAdapter.setTtsBtnVisibility(isShown);
        }
        // Showing the speech button stops a pending auto-close, so the hint stays open.
        if (isShown && countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void autoCloseHint() {
        // The timer runs only while audio is off: three seconds with ticks ignored, then onFinish
        // calls animateHintCard, which closes the hint from page 1.
        if (ModePrefs.getInstance().isCurrentAudioOff()) {
            countDownTimer = new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    animateHintCard();
                }
            };
            countDownTimer.start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mAdapter.setTextMaxLines();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = MotionEventCompat.getActionMasked(ev);

        // Becomes true only for a vertical drag past the slop; returning true takes the rest of
        // the gesture from the children, so later moves go to onTouchEvent instead of here and the
        // flip fires once per drag.
        boolean means = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {

                yInit = ev.getY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                // Positive means the finger moved up: with a slop of 16, a down at y 300 and a
                // move to y 280 give 20, past the slop, so the card turns top to bottom; a move to
                // y 320 turns it bottom to top.
                float yDiffTemp = yInit - y;
                float yDiff = Math.abs(yDiffTemp);
                if (yDiff > mTouchSlop) {
                    means = true;

                    handleInstantCloseHint();

                    if (yDiffTemp > 0) {
                        onListener.rotateCardViewTopBottom();
                    } else {
                        onListener.rotateCardViewBottomTop();
                    }

                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                break;
        }

        return means;
    }

    public interface OnListener {
        public void expandCardView(String imageName, String positiveStr);

        public void onEditCardRequest();

        public void rotateCardViewTopBottom();

        public void rotateCardViewBottomTop();

        public void onHintStateChanged(boolean isHintShown);

        public void onTtsReplayRequest(boolean isFrontFace);
    }
}
