package se.emilsjolander.flipview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

/**
 * Stand-in for the flip view library: shows one page of its adapter at a time. flipTo changes the
 * page at once; smoothFlipTo turns the old page away about its horizontal axis and the new one in.
 * A data change rebuilds the pages, handing each old page view back to the adapter for reuse.
 */
public class FlipView extends FrameLayout {

    private static final long FLIP_DURATION = 300;

    private ListAdapter adapter;
    private int currentPage;
    private int[] pageTypes = new int[0];

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public FlipView(Context context) {
        super(context);
    }

    public FlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        currentPage = 0;
        populate();
    }

    /**
     * This stub builds a child view for every page at once and hides all but the current one,
     * while the library keeps views for only the pages near the current one and recycles the rest.
     */
    private void populate() {
        int count = getPageCount();
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
            old[i].animate().cancel();
            old[i].setRotationX(0);
        }
        removeAllViews();
        int[] types = new int[count];
        for (int i = 0; i < count; i++) {
            types[i] = adapter.getItemViewType(i);
            View convert = i < old.length && pageTypes[i] == types[i] ? old[i] : null;
            addView(adapter.getView(i, convert, this));
        }
        pageTypes = types;
        currentPage = Math.max(0, Math.min(currentPage, count - 1));
        showCurrent();
    }

    private void showCurrent() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == currentPage ? VISIBLE : GONE);
        }
    }

    private void checkPage(int page) {
        if (page < 0 || page >= getPageCount()) {
            throw new IllegalArgumentException("No page " + page + " of " + getPageCount());
        }
    }

    /**
     * Pages change here only through flipTo and smoothFlipTo, while the library also turns them
     * when the user drags.
     */
    public void flipTo(int page) {
        checkPage(page);
        currentPage = page;
        showCurrent();
    }

    public void smoothFlipTo(int page) {
        checkPage(page);
        final View from = getChildAt(currentPage);
        final View to = getChildAt(page);
        currentPage = page;
        if (from == to) {
            return;
        }
        from.animate().cancel();
        to.animate().cancel();
        from.animate().rotationX(90).setDuration(FLIP_DURATION / 2).withEndAction(new Runnable() {
            @Override
            public void run() {
                from.setRotationX(0);
                showCurrent();
                if (getChildAt(currentPage) == to) {
                    to.setRotationX(-90);
                    to.animate().rotationX(0).setDuration(FLIP_DURATION / 2);
                }
            }
        });
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }
}
