package io.studymode.cram.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import io.studymode.cram.base.Page;
import io.studymode.cram.data.CardData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardOrderUiAdapterTest {

    private PagedDragDropGrid grid;
    private long downTime;

    private void touch(int action, float x, float y) {
        grid.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Long-presses the cell at (x, y), then drags through each point and lets go at the last. */
    private void drag(float x, float y, float... path) {
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        for (int i = 0; i < path.length; i += 2) {
            touch(MotionEvent.ACTION_MOVE, path[i], path[i + 1]);
        }
        touch(MotionEvent.ACTION_UP, path[path.length - 2], path[path.length - 1]);
    }

    private static String order(List<Page> pages) {
        StringBuilder sb = new StringBuilder();
        for (Page page : pages) {
            sb.append('|');
            for (CardData card : page.getCardDatas()) {
                sb.append(card.getFrontStr()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * Ten cards make pages of 8 and 2 on a 2 x 4 grid. Dragging a card over another swaps them;
     * dragging it to an edge moves it to that page through the adapter and shows that page.
     */
    @Test
    public void dragDropReordersCardsThroughTheAdapter() {
        List<CardData> cards = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            cards.add(new CardData("k" + i, "id" + i, "c" + i, "b" + i, "", "", "", "", "", 0, "s", "",
                    i, "", "", "", "", "", "", "", 0, 0, 0));
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CardOrderUiAdapter adapter = new CardOrderUiAdapter(activity, cards);
        grid = new PagedDragDropGrid(activity);
        grid.setAdapter(adapter);
        final List<Integer> pagesShown = new ArrayList<>();
        grid.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(PagedDragDropGrid sender, int newPageNumber) {
                pagesShown.add(newPageNumber);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(grid, new FrameLayout.LayoutParams(400, 800));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        // c0 over the cell beside it, then on to the right edge: it ends the next page.
        drag(100, 100, 300, 100, 395, 100);
        assertEquals("|c1 c2 c3 c4 c5 c6 c7 c8 |c9 c0 ", order(adapter.getPages()));
        assertEquals(List.of(1), pagesShown);

        // On page 1, c9 to the left edge: it ends page 0, whose last card opens page 1.
        drag(100, 100, 60, 100, 5, 100);
        assertEquals("|c1 c2 c3 c4 c5 c6 c7 c9 |c8 c0 ", order(adapter.getPages()));
        assertEquals(List.of(1, 0), pagesShown);

        // A swipe without a long press only changes the page.
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, 500);
        touch(MotionEvent.ACTION_MOVE, 200, 500);
        touch(MotionEvent.ACTION_UP, 100, 500);
        assertEquals(List.of(1, 0, 1), pagesShown);
        assertEquals("|c1 c2 c3 c4 c5 c6 c7 c9 |c8 c0 ", order(adapter.getPages()));
    }
}
