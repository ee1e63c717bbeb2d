/*
 * One face of a card: a FlipView paged by CardViewAdapter, whose page 0 is the face and whose
 * optional page 1 is its hint. Vertical swipes are intercepted and turned into a request to the
 * parent to rotate the whole card. Adapter events (expand, edit, flip tap, hint request, TTS) are
 * routed to the parent's OnListener. The hint opens and closes through animateHintCard and
 * handleInstantCloseHint, which report the new state. When audio is off, an opened hint closes
 * itself after 3 seconds through a CountDownTimer, which is cancelled on close, when the TTS
 * button is shown, and on detach.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

import com.studymode.cram.R;

import io.studymode.cram.adapter.CardViewAdapter;
import io.studymode.cram.base.CardViewData;
import io.studymode.cram.prefs.ModePrefs;

import se.emilsjolander.flipview.FlipView;

public class CardView extends FrameLayout {

    private CardViewAdapter mAdapter;
    private OnListener onListener;
    private int mTouchSlop;
    private FlipView mFlipView;
    private float yInit;
    private CountDownTimer countDownTimer;

    public interface OnListener {

        void expandCardView(String imageUrl, String text);

        void onHintStateChanged(boolean isShown);

        void onEditCardRequest();

        void onTtsReplayRequest(boolean isHint);

        void rotateCardViewTopBottom();

        void rotateCardViewBottomTop();
    }

    /**
     * relativeLayout must implement OnListener or the cast throws ClassCastException. It is
     * assigned after initView, which is fine because adapter callbacks read it only later, when
     * they fire.
     */
    public CardView(Context context, CardViewData cardViewData, RelativeLayout relativeLayout, boolean isFrontCard) {
        super(context);
        initView(context, cardViewData, isFrontCard);
        onListener = (OnListener) relativeLayout;
    }

    private void autoCloseHint() {
        // The timer is started only when the current audio setting is off; otherwise the hint
        // stays open until it is closed.
        if (ModePrefs.getInstance().isCurrentAudioOff()) {
            // 3000 ms in total; ticks are ignored. onFinish calls animateHintCard, which closes
            // the hint because page 1 is showing.
            countDownTimer = new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    animateHintCard();
                }
            }.start();
        }
    }

    private void initView(Context context, final CardViewData cardViewData, boolean isFrontCard) {

        View view = LayoutInflater.from(context).inflate(R.layout.view_card, null);
        final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mTouchSlop = vc.getScaledTouchSlop();

        mFlipView = view.findViewById(R.id.flip_view);
        mAdapter = new CardViewAdapter(context, cardViewData, isFrontCard);
        mAdapter.setOnListener(new CardViewAdapter.OnListener() {


            @Override
            public void expandCardView() {

                // Page 0 is the face, so its own image and text are expanded; on page 1 the hint's
                // URL and text are used.
                if (mFlipView.getCurrentPage() == 0) {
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
                // The hint is closed first, cancelling any timer, so the face is on page 0 when
                // the card turns.
                handleInstantCloseHint();
                onListener.rotateCardViewBottomTop();
            }

            @Override
            public void onPageRequested() {
                animateHintCard();
            }

            @Override
            public void onTtsReplayRequest(boolean isHint) {
                onListener.onTtsReplayRequest(isHint);
            }
        });
        mFlipView.setAdapter(mAdapter);

        addView(view);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The adapter recomputes its text line limits from the new size.
        mAdapter.setTextMaxLines();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                return false;

            // Only the start position is recorded, and the event still goes to the children, so
            // taps on buttons keep working.
            case MotionEvent.ACTION_DOWN:

                yInit = event.getY();

                break;

            case MotionEvent.ACTION_MOVE:

                final float y = event.getY();
                // Positive when the finger moves up. Example: down at y 400, now at y 380, yDiff
                // 20; with a slop of 16 px that asks for a top-to-bottom rotation.
                final float yDiff = yInit - y;

                if (Math.abs(yDiff) > mTouchSlop) {
                    handleInstantCloseHint();
                    if (yDiff > 0) {
                        onListener.rotateCardViewTopBottom();
                    } else {
                        onListener.rotateCardViewBottomTop();
                    }
                    // Returning true takes over the gesture, and later events of it no longer pass
                    // through this method, so one swipe requests one rotation.
                    return true;
                }

                break;
        }

        return false;
    }

    public void animateHintCard() {
        // Works only when the adapter supplies a hint page; with one page nothing happens and
        // nothing is reported.
        if (mFlipView.getPageCount() == 2) {
            if (mFlipView.getCurrentPage() == 0) {
                // On API 18 the flip is instant; other versions animate it.
                if (Build.VERSION.SDK_INT == 18) {
                    mFlipView.flipTo(1);
                } else {
                    mFlipView.smoothFlipTo(1);
                }
                onListener.onHintStateChanged(true);
                autoCloseHint();
            } else {
                // A manual close cancels a pending auto-close.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                if (Build.VERSION.SDK_INT == 18) {
                    mFlipView.flipTo(0);
                } else {
                    mFlipView.smoothFlipTo(0);
                }
                onListener.onHintStateChanged(false);
            }
        }
    }

    /**
     * Unlike animateHintCard, this always goes to page 0 and reports "closed", even if the hint
     * was already closed.
     */
    public void handleInstantCloseHint() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mFlipView.getPageCount() == 2) {
            if (Build.VERSION.SDK_INT == 18) {
                mFlipView.flipTo(0);
            } else {
                mFlipView.smoothFlipTo(0);
            }
            onListener.onHintStateChanged(false);
        }
    }

    public void setTtsBtnVisibility(boolean visible) {

        if (mAdapter != null) {
            mAdapter.setTtsBtnVisibility(visible);
        }
        // Showing the TTS button cancels the auto-close, so an open hint stays open.
        if (visible) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer so it cannot flip the pages after the view has left the window.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
