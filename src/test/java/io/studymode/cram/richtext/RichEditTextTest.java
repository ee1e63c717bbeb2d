/*
 * Drives a RichEditText through the FormatBarView linked to it in setUp, so bar actions rewrite
 * the editor's HTML and cursor moves refresh the bar. One test checks that formatting applied to a
 * selection can be undone back to the loaded HTML. Another checks that moving the cursor reloads
 * the bar's state from the text. The last checks that numbered-list spans keep their item totals
 * as items are added or taken out.
 */
package io.studymode.cram.richtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Editable;

import androidx.core.content.ContextCompat;

import com.studymode.cram.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {
    /**
     * Context, bar and editor are built fresh for each test, so no bar state carries over between
     * tests.
     */
    private Context context;
    private FormatBarView bar;
    private RichEditText edit;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        bar = new FormatBarView(context);
        edit = new RichEditText(context);
        // The link works both ways in these tests: bar clicks act on the editor's selection, and
        // selection changes update the bar.
        edit.setFormatBarView(bar);
    }

    /**
     * Every test loads through here, so the HTML is always in place before the editor's listener
     * is started.
     */
    private void load(String html) {
        edit.setTextHTML(html);
        edit.initEventListener();
    }

    @Test
    public void toggleOnSelectionAndBack() {
        String html = "<p>hello world</p>";
        load(html);
        // Offsets 0 to 5 cover "hello". Bold, red and the large size wrap only that run, while
        // centre alignment lands on the whole paragraph's style.
        edit.setSelection(0, 5);
        bar.toggleBoldState();
        bar.findViewById(R.id.red_color_iv).performClick();
        bar.findViewById(R.id.font_l_iv).performClick();
        bar.findViewById(R.id.align_center_iv).performClick();
        assertEquals("<p style=\"text-align:center;\"><span class=\"font-l\" style=\"color:#e53935;\"><b>hello</b>"
                + "</span> world</p>", edit.getTextHTML());
        // Setting black, small and left turns the markup back into exactly the loaded HTML, so
        // these three values are written as no markup at all.
        edit.setSelection(0, 5);
        bar.toggleBoldState();
        bar.findViewById(R.id.black_color_iv).performClick();
        bar.findViewById(R.id.font_s_iv).performClick();
        bar.findViewById(R.id.align_left_iv).performClick();
        assertEquals(html, edit.getTextHTML());
        // With a bare cursor the bullet list takes the whole paragraph, and a second click turns
        // the item back into a plain paragraph.
        edit.setSelection(5);
        bar.findViewById(R.id.list_bullet_iv).performClick();
        assertEquals("<ul><li>hello world</li></ul>", edit.getTextHTML());
        bar.findViewById(R.id.list_bullet_iv).performClick();
        assertEquals(html, edit.getTextHTML());
    }

    @Test
    public void selectionSetsFormatBarAndTypingFollowsIt() {
        load("<p style=\"text-align:right;\"><b><span class=\"font-m\" style=\"color:#e53935;\">ab</span></b>c</p>"
                + "<ul><li>d</li></ul>");
        // Offset 1 sits inside the bold red medium run "ab" of a right-aligned paragraph that is
        // not in a list.
        edit.setSelection(1);
        assertTrue(bar.isBoldOn() && bar.isCurrentAlignRight() && bar.isListNull());
        assertEquals(ContextCompat.getColor(context, R.color.font_red), bar.getCurrentColorInt());
        assertEquals(FontSize.M, bar.getCurrentFontSizeRelative(), 0);
        // "x" typed inside the run takes that run's formatting, giving "axbc". Offset 4 then
        // follows the plain "c", so the bar shows black and small, the values written as no
        // markup.
        edit.getText().insert(1, "x");
        edit.setSelection(4);
        assertFalse(bar.isBoldOn());
        assertEquals(ContextCompat.getColor(context, R.color.font_black), bar.getCurrentColorInt());
        assertEquals(FontSize.S, bar.getCurrentFontSizeRelative(), 0);
        // With no selection a toggle takes the word at the cursor; text typed next follows the bar.
        bar.toggleItalicState();
        edit.getText().insert(4, "y");
        // The end of the text is inside the list item "d", which carries no alignment style, so
        // the bar reads bullet and left.
        edit.setSelection(edit.length());
        assertTrue(bar.isListBullet() && bar.isCurrentAlignLeft());
        // The span is written outside b and i although the loaded HTML had b outside the span, so
        // getTextHTML emits its own nesting order.
        assertEquals("<p style=\"text-align:right;\"><span class=\"font-m\" style=\"color:#e53935;\"><b><i>axb</i></b>"
                + "</span><i>cy</i></p><ul><li>d</li></ul>", edit.getTextHTML());
    }

    @Test
    public void numberedListTotals() {
        load("<ol><li>a</li><li>b</li><li>c</li></ol>");
        Editable s = edit.getText();
        // Each item is shown with a "N. " prefix, and the span on the first item reports the whole
        // list's count of 3.
        assertEquals(3, s.getSpans(0, 0, OrderedListSpan.class)[0].getTotal());
        edit.setSelection(s.length());
        // Enter at the end of the last item adds an empty fourth item, and the first item's span
        // now reports 4.
        s.insert(s.length(), "\n");
        assertEquals("1. a\n2. b\n3. c\n4. ", s.toString());
        assertEquals(4, s.getSpans(0, 0, OrderedListSpan.class)[0].getTotal());
        // Taking the middle item out of the list splits it, and the second part counts from 1.
        edit.setSelection(9);
        assertTrue(bar.isListNumber());
        bar.findViewById(R.id.list_number_iv).performClick();
        assertEquals("1. a\nb\n1. c\n2. ", s.toString());
        assertEquals(1, s.getSpans(0, 0, OrderedListSpan.class)[0].getTotal());
        assertEquals(2, s.getSpans(s.length(), s.length(), OrderedListSpan.class)[0].getTotal());
        assertEquals("<ol><li>a</li></ol><p>b</p><ol><li>c</li><li></li></ol>", edit.getTextHTML());
        // Taking the last item out leaves the rest counting on.
        load("<ol><li>a</li><li>b</li><li>c</li></ol>");
        s = edit.getText();
        edit.setSelection(s.length());
        bar.findViewById(R.id.list_number_iv).performClick();
        // After the last item is taken out the text is "1. a\n2. b\nc", and offset 9 is again the
        // end of "b". The new line becomes item 3, and "c" stays unnumbered.
        edit.setSelection(9);
        s.insert(9, "\n");
        assertEquals("1. a\n2. b\n3. \nc", s.toString());
    }
}
