/*
 * A two-segment toggle: it inflates a layout holding a left and a right text button, keeps the
 * chosen side in isLeftChosen and repaints both buttons from that flag. setView must be called
 * after construction to set the labels, the starting side, the callback and an integer tag, and
 * until then taps do nothing. A tap on the side not yet chosen flips the flag, repaints and
 * reports the new side with the tag. setCurrentStatus changes the side without notifying anyone.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.studymode.cram.R;

import io.studymode.cram.util.Compat;

public class ActionBarSwitchView extends LinearLayout {

    /**
     * Defaults to left, but the buttons are not painted until setView or setCurrentStatus runs
     * invalidateView.
     */
    private boolean isLeftChosen = true;
    private Context context;
    private OpenSansTextView leftBtn;
    private OpenSansTextView rightBtn;
    /**
     * Opaque tag handed back unchanged in every callback, so one listener can tell several
     * switches apart.
     */
    private int typeToggle = 0;

    private static final String TEXT_COLOR_ON = "#ffffff";
    private static final String TEXT_COLOR_OFF = "#7a7f83";

    public interface OnClickListener {

        /**
         * isLeftChosen is the state after the tap, not before it.
         */
        void onClick(boolean isLeftChosen, int typeToggle);
    }

    public ActionBarSwitchView(Context context) {

        super(context);
        this.context = context;
        init();
    }

    public ActionBarSwitchView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.context = context;
        init();
    }

    public ActionBarSwitchView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        View view = LayoutInflater.from(context).inflate(R.layout.view_switch, this);
        leftBtn = view.findViewById(R.id.left_btn);
        rightBtn = view.findViewById(R.id.right_btn);
    }

    /**
     * Exactly one side gets its "on" drawable and white text, and the other gets the green "off"
     * drawable and grey text. It must run after every change to isLeftChosen, or the buttons show
     * the old side.
     */
    private void invalidateView() {

        if (isLeftChosen) {
            Compat.setViewBackground(leftBtn, R.drawable.left_on_btn);
            leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));

            Compat.setViewBackground(rightBtn, R.drawable.right_off_btn_green);
            rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));
        } else {
            Compat.setViewBackground(leftBtn, R.drawable.left_off_btn_green);
            leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));

            Compat.setViewBackground(rightBtn, R.drawable.right_on_btn);
            rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));
        }
    }

    /**
     * true selects the left button. Unlike a tap, this never fires the listener.
     */
    public void setCurrentStatus(boolean currentStatus) {

        isLeftChosen = currentStatus;
        invalidateView();
    }

    /**
     * onClickListener must be non-null, because both click handlers call it without a check.
     * Calling setView again replaces both click handlers.
     */
    public void setView(String leftStr, String rightStr, final OnClickListener onClickListener, boolean isLeftChosen, final int typeToggle) {

        this.isLeftChosen = isLeftChosen;
        this.typeToggle = typeToggle;
        leftBtn.setText(leftStr);
        rightBtn.setText(rightStr);
        invalidateView();

        leftBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The guard makes the callback fire only on a real change, so tapping the left
                // button while left is already chosen does nothing.
                if (!ActionBarSwitchView.this.isLeftChosen) {
                    ActionBarSwitchView.this.isLeftChosen = true;
                    invalidateView();
                    // The fields are reached through ActionBarSwitchView.this because setView's
                    // parameters of the same names would otherwise be read, freezing the values
                    // passed to setView.
                    onClickListener.onClick(ActionBarSwitchView.this.isLeftChosen, ActionBarSwitchView.this.typeToggle);
                }
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ActionBarSwitchView.this.isLeftChosen) {
                    ActionBarSwitchView.this.isLeftChosen = false;
                    invalidateView();
                    onClickListener.onClick(ActionBarSwitchView.this.isLeftChosen, ActionBarSwitchView.this.typeToggle);
                }
            }
        });
    }
}
