/*
 * Checks RoundResultView's right-count text and the arcs its pie chart draws, read from
 * Robolectric's recording canvas.
 */
package io.studymode.cram.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.studymode.cram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class RoundResultViewTest {

    /** The round's pie has a right slice and a wrong slice sized by the counts, from 12 o'clock. */
    @Test
    public void pieSlicesFollowRightAndWrongCounts() {
        RoundResultView roundView = new RoundResultView(RuntimeEnvironment.getApplication());
        // The label shows 3 as the right count. The arcs split 3 right to 1 wrong: 3/4 of 360 is
        // 270 and 1/4 is 90.
        roundView.setView(2, 3, 1);

        assertEquals("3", ((TextView) roundView.findViewById(R.id.layout_right_result_tv)).getText().toString());
        ViewGroup pieLayout = roundView.findViewById(R.id.sub_pie_chart_right_wrong);
        View pie = pieLayout.getChildAt(0);
        // The pie needs a size from layout before it can draw.
        pie.layout(0, 0, 200, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        pie.draw(canvas);

        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(2, shadow.getArcPaintHistoryCount());
        // The green arc starts at -90, straight up, and sweeps 270 to end at 180. The blue arc
        // picks up from 180 for the remaining 90.
        assertEquals(-90f, shadow.getDrawnArc(0).startAngle, 0.01f);
        assertEquals(270f, shadow.getDrawnArc(0).sweepAngle, 0.01f);
        assertEquals(PieChartView.COLOR_GREEN, shadow.getDrawnArc(0).paint.getColor());
        assertEquals(180f, shadow.getDrawnArc(1).startAngle, 0.01f);
        assertEquals(90f, shadow.getDrawnArc(1).sweepAngle, 0.01f);
        assertEquals(PieChartView.COLOR_BLUE, shadow.getDrawnArc(1).paint.getColor());
    }
}
