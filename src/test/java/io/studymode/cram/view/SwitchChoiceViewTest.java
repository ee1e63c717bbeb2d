/*
 * Robolectric tests of two custom views: a two-sided switch that calls back on taps, and a
 * labelled choice with a check mark. Each test builds the view on the application context, drives
 * it with clicks, setter calls or raw touch events, and then checks the listener calls, text
 * colours and visibility that result.
 */
package io.studymode.cram.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchChoiceViewTest {

    /**
     * Every view in both tests is built on this Robolectric application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Only a tap that changes the side tells the listener; the chosen side is the one styled on. */
    @Test
    public void switchViewReportsRealChangesOnly() {
        SwitchView switchView = new SwitchView(context);
        final List<String> heard = new ArrayList<>();
        switchView.setView("Default", "A-Z", new SwitchView.OnClickListener() {
            @Override
            public void onClick(boolean isLeft, int type) {
                heard.add(isLeft + "/" + type);
            }
        }, true, 2);
        // The two halves are found by id in the view's own layout, so the clicks and colour checks
        // act on the TextViews the view styles.
        TextView left = switchView.findViewById(R.id.left_btn);
        TextView right = switchView.findViewById(R.id.right_btn);

        // setView's flag true starts the switch on the left, so this tap is no change and nothing
        // is heard. The first right tap records "false/2", with 2 being the type given to setView.
        // The second right tap is again no change.
        left.performClick();
        right.performClick();
        right.performClick();
        assertEquals(List.of("false/2"), heard);
        assertEquals(Color.WHITE, right.getCurrentTextColor());
        assertEquals(Color.parseColor("#7a7f83"), left.getCurrentTextColor());

        // setCurrentStatus styles the left side without calling the listener. The left tap after
        // it is then no change, so the list still holds one entry.
        switchView.setCurrentStatus(true);
        assertEquals(Color.WHITE, left.getCurrentTextColor());
        left.performClick();
        assertEquals(1, heard.size());
    }

    /** The check mark follows the flag; the text turns white while pressed and grey on release. */
    @Test
    public void choiceViewCheckAndPressState() {
        ChoiceView choiceView = new ChoiceView(context);
        View check = choiceView.findViewById(R.id.choice_check_iv);
        TextView text = choiceView.findViewById(R.id.choice_text_tv);

        // The true flag shows the check mark. setCheckView(false) then hides it with GONE rather
        // than INVISIBLE.
        choiceView.setView("Case", true);
        assertEquals("Case", text.getText().toString());
        assertEquals(View.VISIBLE, check.getVisibility());
        choiceView.setCheckView(false);
        assertEquals(View.GONE, check.getVisibility());

        // The down and up events both land at (1,1), 10 ms apart. Only the text colour while
        // pressed and after release is checked.
        choiceView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        choiceView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Color.parseColor("#a6a9ac"), text.getCurrentTextColor());
    }
}
