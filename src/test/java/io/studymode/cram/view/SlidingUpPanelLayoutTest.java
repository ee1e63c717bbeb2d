/*
 * Tests SlidingUpPanelLayout inside a 400 by 1000 root. A panel 900 tall collapses to its 100 px
 * dragger strip and expands to half the layout's height. A touch drag down past half way collapses
 * it again. Robolectric idling runs the settle animations, and the listener records the expand and
 * collapse callbacks in order.
 */
package io.studymode.cram.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlidingUpPanelLayoutTest {

    /**
     * Collapsed, only the dragger strip shows; expand() opens the panel up to the height ratio;
     * a drag down on it past half way shuts it again.
     */
    @Test
    public void panelExpandsToRatioAndDragsShut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingUpPanelLayout layout = new SlidingUpPanelLayout(activity);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        // A 100 px strip above 800 px of content makes the panel 900 tall.
        panel.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        panel.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 800));
        layout.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout root = new FrameLayout(activity);
        root.addView(layout, new FrameLayout.LayoutParams(400, 1000));
        activity.setContentView(root);

        final List<String> events = new ArrayList<>();
        // Intercepting lets the layout take the drag even though the panel itself is clickable.
        layout.setInterceptingPanelEvents(true);
        // With a 100 px dragger in the 1000 px layout, the collapsed panel's top sits at 1000 −
        // 100 = 900.
        layout.setDraggerView(panel, 100);
        // Half of 1000 gives an expanded height of 500, so the panel's top sits at 500.
        layout.setMaxContentHeightRatio(0.5f);
        layout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            public void onPanelSlide(View p, float slideOffset) { }
            public void onPanelCollapsed(View p) { events.add("collapsed"); }
            public void onPanelExpanded(View p) { events.add("expanded"); }
        });
        idle();
        assertEquals(900, panel.getTop());

        layout.expand();
        idle();
        assertEquals(500, panel.getTop());
        assertEquals(500, panel.getHeight());

        long down = SystemClock.uptimeMillis();
        // The touch starts at y 550, inside the expanded panel. The moves drag it down 250 px,
        // past 700, the midpoint between 500 and 900.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, 550, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 200, 650, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 200, 800, 0));
        assertTrue(panel.getTop() > 700);
        // Letting go past that midpoint settles the panel back to 900 and fires the collapsed
        // callback.
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 150, MotionEvent.ACTION_UP, 200, 800, 0));
        idle();
        assertEquals(900, panel.getTop());
        assertEquals(List.of("expanded", "collapsed"), events);
    }

    private static void idle() {
        // One second of idle lets the settle animations run to the end.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
