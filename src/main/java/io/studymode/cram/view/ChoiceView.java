/*
 * A selectable row with a text label and a check-mark image. It acts as its own touch listener,
 * turning the label white while pressed and grey on release or cancel, and setView sets the label
 * and the check mark.
 */
package io.studymode.cram.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.studymode.cram.R;

public class ChoiceView extends RelativeLayout implements View.OnTouchListener {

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

    private void init() {

        View view = LayoutInflater.from(context).inflate(R.layout.view_choice, this);
        // Registered here, so a later setOnTouchListener call on this view replaces it and the
        // press colouring stops.
        setOnTouchListener(this);

        titleChoiceView = view.findViewById(R.id.choice_text_tv);
        isCheckChoiceView = view.findViewById(R.id.choice_check_iv);
    }

    /**
     * Returning false leaves the event to the view's normal handling, so click listeners still
     * fire. Only down, up and cancel change the colour.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTextColorOnTouchDown();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            setTextColorOnTouchUp();
        }
        return false;
    }

    public void setCheckView(boolean isChecked) {

        // GONE rather than INVISIBLE, so an unchecked row frees the image's space in the layout.
        if (isChecked) {
            isCheckChoiceView.setVisibility(VISIBLE);
        } else {
            isCheckChoiceView.setVisibility(GONE);
        }
    }

    public void setTextColorOnTouchDown() {
        titleChoiceView.setTextColor(Color.WHITE);
    }

    /**
     * This grey applies only after the first touch; until then the colour comes from the inflated
     * layout.
     */
    public void setTextColorOnTouchUp() {
        titleChoiceView.setTextColor(Color.parseColor("#a6a9ac"));
    }

    /**
     * isChecked controls only the check mark; the text colour is left to touch handling.
     */
    public void setView(String label, boolean isChecked) {

        titleChoiceView.setText(label);
        setCheckView(isChecked);
    }
}
