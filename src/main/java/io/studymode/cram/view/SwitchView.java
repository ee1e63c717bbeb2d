/*
 * Two-segment toggle built from an inflated layout with a left and a right text button. The
 * isLeftChosen flag is the only selection state, and invalidateView repaints both buttons from it.
 * setView labels the buttons, sets the starting side and attaches the click handlers; until it
 * runs, taps do nothing. Tapping the unselected side flips the flag, repaints, and reports the new
 * side together with the stored typeToggle to the caller's listener.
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

public class SwitchView extends LinearLayout {
    private Context context;
    private OpenSansTextView leftBtn;
    private OpenSansTextView rightBtn;
    private static final String TEXT_COLOR_OFF = "#7a7f83";
    private static final String TEXT_COLOR_ON = "#ffffff";
    /**
     * Starts true, but the buttons keep their layout look until setView or setCurrentStatus calls
     * invalidateView, because init never repaints.
     */
    private boolean isLeftChosen = true;
    /**
     * The type argument echoes the typeToggle given to setView, so one listener can serve several
     * switches created with different values.
     */
    public interface OnClickListener {
        void onClick(boolean isLeft, int type);
    }

    public SwitchView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as root attaches the inflated children to this LinearLayout, and the
        // returned view is this layout itself, so the lookups below find both buttons.
        View view = inflater.inflate(R.layout.view_switch, this);

        leftBtn = (OpenSansTextView)view.findViewById(R.id.left_btn);
        rightBtn = (OpenSansTextView)view.findViewById(R.id.right_btn);
    }

    /**
     * Exactly one side gets its "on" drawable and white text, while the other gets its "off"
     * drawable and grey text.
     */
    private void invalidateView() {
        if (isLeftChosen) {
            Compat.setViewBackground(leftBtn, R.drawable.left_on_btn);
            leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));


            Compat.setViewBackground(rightBtn, R.drawable.right_off_btn);
            rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));

        } else {
            Compat.setViewBackground(leftBtn, R.drawable.left_off_btn);
            leftBtn.setTextColor(Color.parseColor(TEXT_COLOR_OFF));

            Compat.setViewBackground(rightBtn, R.drawable.right_on_btn);
            rightBtn.setTextColor(Color.parseColor(TEXT_COLOR_ON));
        }
    }

    /**
     * Moves the selection and repaints, but does not call the listener.
     */
    public void setCurrentStatus(boolean isLeftChosen) {
        this.isLeftChosen = isLeftChosen;
        invalidateView();
    }
    /**
     * Read in the click handlers as SwitchView.this.typeToggle so they get this field rather than
     * the setView parameter of the same name. A later setView therefore changes the value that is
     * reported.
     */
    private int typeToggle = 0;
    public void setView(String leftContent, String rightContent, final OnClickListener onClickListener,
                        boolean leftDefaultChoosen, int typeToggle) {

        this.isLeftChosen = leftDefaultChoosen;
        this.typeToggle = typeToggle;
        leftBtn.setText(leftContent);
        rightBtn.setText(rightContent);
        invalidateView();

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on the side that is already selected are ignored, so the listener fires
                // only on an actual change.
                if (!isLeftChosen) {
                    isLeftChosen = true;
                    invalidateView();
                    // The flag is flipped and the view repainted before the callback, so a
                    // listener that queries the switch sees the new side.
                    onClickListener.onClick(isLeftChosen, SwitchView.this.typeToggle);
                }
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLeftChosen) {
                    isLeftChosen = false;
                    invalidateView();
                    onClickListener.onClick(isLeftChosen, SwitchView.this.typeToggle);
                }
            }
        });
    }



    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init();
    }

    public SwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        init();
    }

}
