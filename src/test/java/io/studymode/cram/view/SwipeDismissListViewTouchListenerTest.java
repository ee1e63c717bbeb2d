/*
 * Tests SwipeDismissListViewTouchListener by feeding it synthetic drags across rows of a five-row
 * list. Rows swiped far and fast enough reach onDismiss, and rows refused by canDismiss or swiped
 * short and slow spring back. Swipes finished before the list idles are delivered in one callback.
 * The swipe helper builds the touch sequence, and idle runs the main looper so animations and the
 * callback can fire.
 */
package io.studymode.cram.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeDismissListViewTouchListenerTest {

    private ListView listView;
    private SwipeDismissListViewTouchListener touchListener;

    /** Drags row position sideways by fraction of the list's width over durationMs, then lets go. */
    private void swipe(int position, float fraction, long durationMs) {
        // Child views are counted from the first visible row, so the adapter position is turned
        // into a child index.
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The touch starts 10 px in from the row's left edge, at its vertical middle.
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touchListener.onTouch(listView, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves are spread evenly in time and distance. For fraction 0.7 over 300 ms, each
        // step adds 0.14 of the width every 60 ms.
        for (int step = 1; step <= 5; step++) {
            touchListener.onTouch(listView, MotionEvent.obtain(down, down + durationMs * step / 5,
                    MotionEvent.ACTION_MOVE, x + listView.getWidth() * fraction * step / 5, y, 0));
        }
        touchListener.onTouch(listView, MotionEvent.obtain(down, down + durationMs,
                MotionEvent.ACTION_UP, x + listView.getWidth() * fraction, y, 0));
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void swipedRowsReachOnDismissHighestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        listView = new ListView(activity);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c", "d", "e"}));
        activity.setContentView(listView);
        // A short idle lets the list lay out its rows before their positions are read.
        idle(10);
        final List<int[]> dismissed = new ArrayList<>();
        touchListener = new SwipeDismissListViewTouchListener(listView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        return position != 0;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        dismissed.add(reverseSortedPositions);
                    }
                });

        // Seventy percent of the width in 300 ms is enough to dismiss row 2. After idling its
        // translation is back at 0.
        swipe(2, 0.7f, 300);
        idle(1000);
        assertEquals(1, dismissed.size());
        assertArrayEquals(new int[]{2}, dismissed.get(0));
        assertEquals(0f, listView.getChildAt(2).getTranslationX(), 0f);

        // A row canDismiss refuses does not move; a short slow swipe springs back.
        swipe(0, 0.7f, 300);
        swipe(4, 0.3f, 600);
        idle(1000);
        assertEquals(1, dismissed.size());
        assertEquals(0f, listView.getChildAt(0).getTranslationX(), 0f);
        assertEquals(0f, listView.getChildAt(4).getTranslationX(), 0f);

        // Two rows swiped one after the other come back together, highest position first.
        swipe(1, -0.7f, 300);
        swipe(3, 0.7f, 300);
        idle(1000);
        assertEquals(2, dismissed.size());
        assertArrayEquals(new int[]{3, 1}, dismissed.get(1));
    }
}
