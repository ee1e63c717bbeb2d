package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

/**
 * Stand-in for the paged drag-and-drop grid library: what the grid asks of the items it pages and
 * how it hands back the moves a drag makes.
 */
public interface PagedDragDropGridAdapter {

    int pageCount();

    int itemCountInPage(int page);

    View view(int page, int index);

    Object getItemAt(int page, int index);

    int rowCount();

    int columnCount();

    void printLayout();

    void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

    void moveItemToPreviousPage(int pageIndex, int itemIndex);

    void moveItemToNextPage(int pageIndex, int itemIndex);

    void deleteItem(int pageIndex, int itemIndex);

    int deleteDropZoneLocation();

    boolean showRemoveDropZone();

    int getPageWidth(int page);

    boolean disableZoomAnimationsOnChangePage();

    void onFinishDragDrop();
}
