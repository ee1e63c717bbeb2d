/*
 * A selectable answer row built from the view_choice layout. setView fills the label and shows or
 * hides the check image, and the view listens to its own touches to turn the label white while
 * pressed and back to grey on release or cancel.
 */
package com.sm.android.View;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.studymode.cram.R;

public class ChoiceView extends RelativeLayout implements View.OnTouchListener{
    private Context context;
    private OpenSansTextView titleChoiceView;
    private ImageView isCheckChoiceView;

    public ChoiceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init(){
        View view = LayoutInflater.from(context).inflate(
                R.layout.view_choice, this);
        // Because the view registers itself as its own touch listener here, every instance gets
        // the press colouring without callers wiring anything.
        setOnTouchListener(this);
        titleChoiceView = (OpenSansTextView)view.findViewById(R.id.choice_text_tv);
        isCheckChoiceView = (ImageView) view.findViewById(R.id.choice_check_iv);
    }

    public void setView(String choiceText, boolean isCheck){
        titleChoiceView.setText(choiceText);
        setCheckView(isCheck);
    }

    public void setCheckView(boolean isCheck){
        if(isCheck){
            isCheckChoiceView.setVisibility(View.VISIBLE);
        }
        else {
            // GONE is used rather than INVISIBLE, so an unchecked row gives up the space the check
            // image would take.
            isCheckChoiceView.setVisibility(View.GONE);
        }

    }

    public void setTextColorOnTouchDown(){
        titleChoiceView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    public void setTextColorOnTouchUp(){
        titleChoiceView.setTextColor(Color.parseColor("#a6a9ac"));
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            setTextColorOnTouchDown();
        }else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // CANCEL is handled together with UP so the grey colour comes back even when the
            // gesture is taken over, for example by a scrolling parent.
            setTextColorOnTouchUp();
        }
        // Returning false leaves the event unconsumed, so the view's normal touch and click
        // handling still runs after the colour change.
        return false;
    }

}
