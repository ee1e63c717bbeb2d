package io.studymode.cram.richtext;

/**
 * A numbered list over all of its items, written as ol. total is the number of items, which is
 * also the number the last item shows.
 */
public class OrderedListSpan extends WrapSpan {
    private int total;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
