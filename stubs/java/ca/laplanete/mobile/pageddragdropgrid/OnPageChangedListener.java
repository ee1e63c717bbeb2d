package ca.laplanete.mobile.pageddragdropgrid;

/**
 * Stand-in for the paged drag-and-drop grid library: told the new page index after a page change.
 */
public interface OnPageChangedListener {

    void onPageChanged(PagedDragDropGrid sender, int newPageNumber);
}
