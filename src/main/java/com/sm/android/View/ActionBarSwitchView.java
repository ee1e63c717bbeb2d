/*
 * Shows a two-segment switch made of a left and a right text button inflated from one layout.
 * setView sets the labels, the starting side, an integer tag and a listener, and invalidateView
 * then restyles both buttons from the shared isLeftChosen flag. A tap on the unselected side flips
 * the flag, restyles and reports the new state with the tag, while setCurrentStatus changes the
 * state without reporting it. Taps do nothing until setView has installed the click handlers.
 */
package com.sm.android.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.studymode.cram.R;

public class ActionBarSwitchView extends LinearLayout {

    private static final String TEXT_COLOR_ON = "#ffffff";
    private static final String TEXT_COLOR_OFF = "#7a7f83";

    private Context context;
    private OpenSansTextView leftBtn;
    private OpenSansTextView rightBtn;

    /**
     * True while the left segment is selected; read by invalidateView and by both click handlers.
     */
    private boolean isLeftChosen = true;
    /**
     * Caller-supplied tag echoed back unchanged in every listener call, so one listener can serve
     * several switches.
     */
    private int typeToggle = 0;

    public ActionBarSwitchView(Context c) {
        super(c);
        context = c;
        init();
    }

    public ActionBarSwitchView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        init();
    }

    public ActionBarSwitchView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        context = c;
        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_switch, this);
        leftBtn = (OpenSansTextView) rootView.findViewById(R.id.left_btn);
        rightBtn = (OpenSansTextView) rootView.findViewById(R.id.right_btn);
    }

    /**
     * Restyles before installing handlers so the starting side shows at once; onClickListener must
     * be non-null, as the handlers call it without a check.
     */
    public void setView(String leftStr, String rightStr, final OnClickListener onClickListener, boolean isLeftFirstChosen, int type) {
        isLeftChosen = isLeftFirstChosen;
        typeToggle = type;

        leftBtn.setText(leftStr);
        rightBtn.setText(rightStr);

        invalidateView();


        // View.OnClickListener is written out because the nested OnClickListener interface below
        // shadows the simple name inside this class.
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the side that is already selected does nothing and fires no callback.
                if(!isLeftChosen){
                    isLeftChosen = true;
                    invalidateView();
                    onClickListener.onClick(isLeftChosen, typeToggle);
                }
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLeftChosen){
                    isLeftChosen = false;
                    invalidateView();
                    onClickListener.onClick(isLeftChosen, typeToggle);
                }
            }
        });
    }

    private void invalidateView() {
        // The selected segment gets an "on" background and TEXT_COLOR_ON, the other an "off"
        // background and TEXT_COLOR_OFF.
        if (isLeftChosen) {
            leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_on_btn));
            leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));

            rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_off_btn_green));
            rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));

        } else {
            leftBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.left_off_btn_green));
            leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));

            rightBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.right_on_btn));
            rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));
        }
    }

    public interface OnClickListener {
        public void onClick(boolean isLeftChecked, int type);
    }

    /**
     * Changes and redraws the selection without calling the listener.
     */
    public void setCurrentStatus(boolean isLeftChecked) {
        isLeftChosen = isLeftChecked;
        invalidateView();
    }
}
