package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Stand-in for the charting library's per-series renderer: the colour of one slice.
 */
public class SimpleSeriesRenderer {

    private int color = Color.BLUE;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
