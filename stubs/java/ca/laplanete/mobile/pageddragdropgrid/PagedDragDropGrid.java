package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the paged drag-and-drop grid library. Lays its adapter's items out in pages of
 * rowCount x columnCount cells, one page on screen; a horizontal swipe changes the page and tells
 * the OnPageChangedListener. A long press picks an item up: dragging it over another cell of the
 * page swaps the two through the adapter (swapItems gets the dragged item's new cell first);
 * dragging it against the left or right edge moves it to that neighbouring page through the
 * adapter and drops it there. Every drop calls the adapter's onFinishDragDrop and redraws.
 */
public class PagedDragDropGrid extends ViewGroup {

    private PagedDragDropGridAdapter adapter;
    private OnPageChangedListener listener;
    private final List<List<View>> pages = new ArrayList<>();
    private int currentPage;

    private final int touchSlop;
    private float downX, downY, grabX, grabY;
    private boolean swiping;
    private View dragged;
    private int dragIndex = -1;
    private int pressedIndex = -1;

    private final Runnable startDrag = new Runnable() {
        @Override
        public void run() {
            dragIndex = pressedIndex;
            dragged = pages.get(currentPage).get(dragIndex);
            grabX = downX - cellLeft(dragIndex);
            grabY = downY - cellTop(dragIndex);
            dragged.bringToFront();
        }
    };

    public PagedDragDropGrid(Context context) {
        this(context, null);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagedDragDropGridAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    public void setOnPageChangedListener(OnPageChangedListener listener) {
        this.listener = listener;
    }

    /** Rebuilds every page from the adapter. */
    public void notifyDataSetChanged() {
        removeAllViews();
        pages.clear();
        for (int p = 0; adapter != null && p < adapter.pageCount(); p++) {
            List<View> items = new ArrayList<>();
            for (int i = 0; i < adapter.itemCountInPage(p); i++) {
                View item = adapter.view(p, i);
                items.add(item);
                addView(item);
            }
            pages.add(items);
        }
        currentPage = Math.max(0, Math.min(currentPage, pages.size() - 1));
        requestLayout();
    }

    private int pageWidth() {
        int width = adapter == null ? 0 : adapter.getPageWidth(currentPage);
        return width > 0 ? width : getWidth();
    }

    private int cellWidth() {
        return pageWidth() / adapter.columnCount();
    }

    private int cellHeight() {
        return getHeight() / adapter.rowCount();
    }

    private int cellLeft(int index) {
        return index % adapter.columnCount() * cellWidth();
    }

    private int cellTop(int index) {
        return index / adapter.columnCount() * cellHeight();
    }

    private int indexAt(float x, float y) {
        if (pages.isEmpty() || x < 0 || y < 0 || x >= pageWidth() || y >= getHeight()) {
            return -1;
        }
        int index = (int) (y / cellHeight()) * adapter.columnCount() + (int) (x / cellWidth());
        return index < pages.get(currentPage).size() ? index : -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (adapter != null) {
            int cellWidth = MeasureSpec.makeMeasureSpec(width / adapter.columnCount(), MeasureSpec.EXACTLY);
            int cellHeight = MeasureSpec.makeMeasureSpec(height / adapter.rowCount(), MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(cellWidth, cellHeight);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int p = 0; p < pages.size(); p++) {
            List<View> items = pages.get(p);
            for (int i = 0; i < items.size(); i++) {
                int left = p * pageWidth() + cellLeft(i);
                items.get(i).layout(left, cellTop(i), left + cellWidth(), cellTop(i) + cellHeight());
            }
        }
        scrollTo(currentPage * pageWidth(), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                swiping = false;
                pressedIndex = indexAt(x, y);
                if (pressedIndex >= 0) {
                    postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) {
                    drag(x, y);
                } else if (swiping || Math.abs(x - downX) > touchSlop) {
                    removeCallbacks(startDrag);
                    swiping = true;
                    scrollTo((int) (currentPage * pageWidth() - (x - downX)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(startDrag);
                if (dragged != null) {
                    drop();
                } else if (swiping && x - downX < -pageWidth() / 4f && currentPage < pages.size() - 1) {
                    changePage(currentPage + 1);
                } else if (swiping && x - downX > pageWidth() / 4f && currentPage > 0) {
                    changePage(currentPage - 1);
                } else {
                    scrollTo(currentPage * pageWidth(), 0);
                }
                return true;
        }
        return false;
    }

    private void drag(float x, float y) {
        float edge = pageWidth() / 10f;
        if (x < edge && x < downX - touchSlop && currentPage > 0) {
            adapter.moveItemToPreviousPage(currentPage, dragIndex);
            drop();
            changePage(currentPage - 1);
            return;
        }
        if (x > pageWidth() - edge && x > downX + touchSlop && currentPage < pages.size() - 1) {
            adapter.moveItemToNextPage(currentPage, dragIndex);
            drop();
            changePage(currentPage + 1);
            return;
        }
        int target = indexAt(x, y);
        if (target >= 0 && target != dragIndex) {
            adapter.swapItems(currentPage, target, dragIndex);
            Collections.swap(pages.get(currentPage), target, dragIndex);
            dragIndex = target;
            requestLayout();
        }
        dragged.setTranslationX(x - grabX - cellLeft(dragIndex));
        dragged.setTranslationY(y - grabY - cellTop(dragIndex));
    }

    /**
     * Unlike the library, which can drop an item on a remove zone to have it deleted, this stub
     * never calls deleteItem, showRemoveDropZone or deleteDropZoneLocation.
     */
    private void drop() {
        dragged = null;
        dragIndex = -1;
        adapter.onFinishDragDrop();
        adapter.printLayout();
        notifyDataSetChanged();
    }

    private void changePage(int page) {
        currentPage = page;
        scrollTo(currentPage * pageWidth(), 0);
        if (listener != null) {
            listener.onPageChanged(this, page);
        }
    }
}
