/*
 * Checks HtmlFormatHandler both ways. fromHtml turns card HTML into an Editable whose spans carry
 * each format, and toHtml must write exactly the same HTML back. The second argument of fromHtml
 * is true when the text is read for editing and false when it is read for showing. Showing gives
 * sizes on a reduced scale and leaves out the wrap and list-indicator spans.
 */
package io.studymode.cram.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlFormatHandlerTest {

    /**
     * Returns the first span of the given kind that covers the character at index at, or null if
     * there is none.
     */
    private static <T> T span(Editable s, int at, Class<T> kind) {
        T[] spans = s.getSpans(at, at + 1, kind);
        return spans.length > 0 ? spans[0] : null;
    }

    @Test
    public void eachFormatReadsToSpansAndWritesBack() {
        String styles = "<p><b>b</b> <i>i</i> <u>u</u></p>";
        Editable s = HtmlFormatHandler.fromHtml(styles, true);
        assertEquals("b i u", s.toString());
        // In "b i u" the letters sit at 0, 2 and 4. The space at 3 must not be underlined.
        assertEquals(Typeface.BOLD, span(s, 0, StyleSpan.class).getStyle());
        assertEquals(Typeface.ITALIC, span(s, 2, StyleSpan.class).getStyle());
        assertTrue(span(s, 4, UnderlineSpan.class) != null && span(s, 3, UnderlineSpan.class) == null);
        assertEquals(styles, HtmlFormatHandler.toHtml(s));

        String colourSize = "<p style=\"text-align:center;\"><span style=\"color:#e53935;\">red</span> "
                + "<span class=\"font-l\">big</span></p>";
        s = HtmlFormatHandler.fromHtml(colourSize, true);
        // The six-digit colour comes back with full alpha added, as 0xFFE53935.
        assertEquals(0xFFE53935, span(s, 0, ForegroundColorSpan.class).getForegroundColor());
        // Index 4 is the "b" of "big" in "red big".
        assertEquals(FontSize.L, span(s, 4, RelativeSizeSpan.class).getSizeChange(), 0);
        assertEquals(Layout.Alignment.ALIGN_CENTER, span(s, 0, AlignmentSpan.class).getAlignment());
        assertEquals(colourSize, HtmlFormatHandler.toHtml(s));

        String blocks = "<p style=\"text-align:right;\">a<br>b</p><p></p><ul><li>one</li></ul>"
                + "<ol><li>x</li><li>y</li></ol>";
        s = HtmlFormatHandler.fromHtml(blocks, true);
        assertEquals("a\nb\n\n\u2022 one\n1. x\n2. y", s.toString());
        assertEquals(2, s.getSpans(0, 4, ParagraphSpan.class).length);
        assertEquals(1, s.getSpans(5, 10, UnorderedListSpan.class).length);
        assertEquals(2, span(s, 12, OrderedListSpan.class).getTotal());
        assertEquals("x", s.subSequence(s.getSpanStart(span(s, 14, ListContentSpan.class)), 15).toString());
        assertEquals(blocks, HtmlFormatHandler.toHtml(s));
    }

    @Test
    public void plainAndShownTextReads() {
        // Server text without HTML arrives html-encoded, with its own newlines.
        assertEquals("a & <b>\nc", HtmlFormatHandler.fromHtml("a &amp; &lt;b&gt;\nc", false).toString());
        // When editing, each line of plain text becomes a paragraph, and "&" is encoded again on
        // the way out.
        assertEquals("<p>a &amp; b</p><p>c</p>",
                HtmlFormatHandler.toHtml(HtmlFormatHandler.fromHtml("a &amp; b\nc", true)));
        // For showing, sizes take the reduced scale (M shows at R_M) and no editor spans are set.
        Editable s = HtmlFormatHandler.fromHtml("<ol><li><span class=\"font-m\">x</span></li></ol>", false);
        assertEquals("1. x", s.toString());
        float size = 1;
        // Nested size spans multiply, so their product at "x" (index 3 of "1. x") is the size that
        // is shown.
        for (RelativeSizeSpan z : s.getSpans(3, 4, RelativeSizeSpan.class)) size *= z.getSizeChange();
        assertEquals(FontSize.R_M, size, 1e-6);
        assertEquals(0, s.getSpans(0, 4, WrapSpan.class).length + s.getSpans(0, 4, ListIndicatorSpan.class).length);
    }
}
