package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * Stand-in for the charting library's chart view: draws the pie of its series, one slice per item
 * from the renderer's start angle clockwise, slice i in the colour of series renderer i, with the
 * optional labels and legend; a drag moves the pie while pan is enabled.
 */
public class GraphicalView extends View {

    private final CategorySeries series;
    private final DefaultRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float panX, panY, lastX, lastY;

    GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
        super(context);
        this.series = series;
        this.renderer = renderer;
        // Text here is a fixed 12 dp, whereas the library sizes labels and legend from the
        // renderer's label and legend text sizes.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = series.getItemCount();
        double total = 0;
        for (int i = 0; i < count; i++) {
            total += series.getValue(i);
        }
        float textSize = paint.getTextSize();
        float legendHeight = renderer.isShowLegend() ? textSize * 2 : 0;
        float w = getWidth(), h = getHeight() - legendHeight;
        float radius = Math.min(w, h) / 2 * Math.min(1f, 0.7f * renderer.getScale());
        float cx = w / 2 + panX, cy = h / 2 + panY;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float angle = renderer.getStartAngle();
        for (int i = 0; i < count && total > 0; i++) {
            float sweep = (float) (360 * series.getValue(i) / total);
            Paint slicePaint = new Paint(paint);
            slicePaint.setColor(colorAt(i));
            canvas.drawArc(oval, angle, sweep, true, slicePaint);
            if (renderer.isShowLabels()) {
                double mid = Math.toRadians(angle + sweep / 2);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(series.getCategory(i), cx + (float) Math.cos(mid) * radius * 1.1f,
                        cy + (float) Math.sin(mid) * radius * 1.1f, paint);
            }
            angle += sweep;
        }
        float x = 0;
        for (int i = 0; i < count && renderer.isShowLegend(); i++) {
            paint.setColor(colorAt(i));
            canvas.drawRect(x, getHeight() - textSize * 1.5f, x + textSize, getHeight() - textSize / 2, paint);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(series.getCategory(i), x + textSize * 1.5f, getHeight() - textSize / 2, paint);
            x += textSize * 2 + paint.measureText(series.getCategory(i));
        }
    }

    private int colorAt(int index) {
        int renderers = renderer.getSeriesRendererCount();
        return renderers == 0 ? Color.GRAY : renderer.getSeriesRendererAt(index % renderers).getColor();
    }

    /**
     * Only panning is handled here; the library's view also zooms by pinch when the renderer
     * enables zoom.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!renderer.isPanEnabled()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            panX += event.getX() - lastX;
            panY += event.getY() - lastY;
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
