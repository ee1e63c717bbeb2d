/*
 * Keeps each chart setting in a plain field and the series renderers in a list read back by index,
 * with no check on any value.
 */
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the charting library's chart renderer: start angle, scale, pan, labels, legend and
 * the series renderers, renderer i colouring item i.
 */
public class DefaultRenderer {

    private float startAngle;
    private float scale = 1f;
    private boolean panEnabled = true;
    private boolean showLabels = true;
    private boolean showLegend = true;
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public boolean isPanEnabled() {
        return panEnabled;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public boolean isShowLabels() {
        return showLabels;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }
}
