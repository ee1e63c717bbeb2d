package io.studymode.cram.richtext;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import androidx.core.content.ContextCompat;

import com.studymode.cram.R;

/**
 * Span work for RichEditText. The character formats are bold, italic, underline, colour and size
 * (StyleSpan, UnderlineSpan, ForegroundColorSpan, RelativeSizeSpan of FontSize); black and S are
 * the defaults and have no span. They lie EXCLUSIVE_EXCLUSIVE: text typed takes the format bar's
 * state instead (withinParagraph).
 */
public class SpanUtils {
    /**
     * Keys of the character formats, in the order of formatAt's result.
     */
    static final String KEYS = "biucz";

    private static final int EE = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    /**
     * Set at the cursor, it grows over the text typed there until the cursor moves again.
     */
    private static final Object TYPED = new NoCopySpan.Concrete();

    /**
     * Gives the text just typed at the cursor the format bar's formats.
     */
    public static void withinParagraph(Editable s, int cursor, FormatBarView formatBarView) {
        int start = s.getSpanStart(TYPED);
        int end = s.getSpanEnd(TYPED);
        if (start < 0 || start >= end || end != cursor) {
            return;
        }
        toggleStyle(s, RichEditText.STYLE_BOLD, start, end, formatBarView.isBoldOn());
        toggleStyle(s, RichEditText.STYLE_ITALIC, start, end, formatBarView.isItalicOn());
        toggleStyle(s, RichEditText.STYLE_UNDERLINED, start, end, formatBarView.isUnderlineOn());
        toggleColor(s, start, end, formatBarView);
        toggleSize(s, start, end, formatBarView);
        s.setSpan(TYPED, end, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    /**
     * Drops the character formats a deletion left empty at the cursor.
     */
    public static void handleRemoveStyles(Editable s, int cursor) {
        for (CharacterStyle c : s.getSpans(cursor, cursor, CharacterStyle.class)) {
            if (s.getSpanStart(c) == s.getSpanEnd(c)) {
                s.removeSpan(c);
            }
        }
    }

    public static ListContentSpan getListContentSpan(Editable s, int start, int end) {
        ListContentSpan[] spans = s.getSpans(start, end, ListContentSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    public static ListIndicatorSpan getListIndicatorSpan(Editable s, int start, int end) {
        ListIndicatorSpan[] spans = s.getSpans(start, end, ListIndicatorSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    /**
     * The alignment of the paragraph the cursor is in.
     */
    public static AlignmentSpan getAlignmentSpan(Editable s, int cursor) {
        AlignmentSpan[] spans = s.getSpans(cursor, cursor, AlignmentSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    /**
     * Splits the formats running across pos, so that text typed there joins neither part.
     */
    public static void divideSpans(int pos, Editable s) {
        for (CharacterStyle c : s.getSpans(pos, pos, CharacterStyle.class)) {
            int start = s.getSpanStart(c);
            int end = s.getSpanEnd(c);
            if (key(s, c) != 0 && start < pos && pos < end) {
                s.setSpan(c, start, pos, EE);
                s.setSpan(copy(c), pos, end, EE);
            }
        }
    }

    /**
     * Gives each paragraph the selection touches the format bar's alignment.
     */
    public static void toggleAlignment(Editable s, int start, int end, FormatBarView formatBarView) {
        AlignmentSpan[] spans = s.getSpans(start, end, AlignmentSpan.class);
        if (spans.length == 0) {
            // A field never loaded (a new card) has no alignment span yet: the paragraphs get one.
            String text = s.toString();
            int paraEnd = text.indexOf('\n', end);
            s.setSpan(new AlignmentSpan.Standard(formatBarView.getCurrentAlignInt()),
                    text.lastIndexOf('\n', start - 1) + 1, paraEnd < 0 ? text.length() : paraEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        for (AlignmentSpan a : spans) {
            int spanStart = s.getSpanStart(a);
            int spanEnd = s.getSpanEnd(a);
            s.removeSpan(a);
            s.setSpan(new AlignmentSpan.Standard(formatBarView.getCurrentAlignInt()), spanStart, spanEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    public static void toggleColor(Editable s, int start, int end, FormatBarView formatBarView) {
        int color = formatBarView.getCurrentColorInt();
        boolean isDefault = color == ContextCompat.getColor(formatBarView.getContext(), R.color.font_black);
        apply(s, 'c', isDefault ? null : new ForegroundColorSpan(color), start, end);
    }

    public static void toggleSize(Editable s, int start, int end, FormatBarView formatBarView) {
        float size = formatBarView.getCurrentFontSizeRelative();
        apply(s, 'z', size == FontSize.S ? null : new RelativeSizeSpan(size), start, end);
    }

    /**
     * style is RichEditText's STYLE_BOLD, STYLE_ITALIC or STYLE_UNDERLINED.
     */
    public static void toggleStyle(Editable s, int style, int start, int end, boolean isActivated) {
        Object span = null;
        if (isActivated) {
            span = style == RichEditText.STYLE_UNDERLINED ? new UnderlineSpan()
                    : new StyleSpan(style == RichEditText.STYLE_BOLD ? Typeface.BOLD : Typeface.ITALIC);
        }
        apply(s, KEYS.charAt(style), span, start, end);
    }

    /**
     * Shows on the format bar the formats of the selection's first character, or for a cursor of
     * the one before it (after it at a paragraph start), and the paragraph's alignment and list.
     */
    public static void onSelectionChanged(Editable s, int selStart, int selEnd, FormatBarView formatBarView) {
        int cursor = Math.min(selStart, selEnd);
        if (cursor < 0) {
            return;
        }
        if (selStart == selEnd) {
            s.setSpan(TYPED, cursor, cursor, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            s.removeSpan(TYPED);
        }
        int at = selStart == selEnd && cursor > 0 && s.charAt(cursor - 1) != '\n' ? cursor - 1 : cursor;
        int[] f = formatAt(s, at, Math.min(at + 1, s.length()));
        formatBarView.setBasicStates(f[0] != 0, f[1] != 0, f[2] != 0);
        if (f[3] != 0) {
            formatBarView.setCurrentColorCode(f[3]);
        } else {
            formatBarView.setDefaultColorCode();
        }
        if (f[4] != 0) {
            formatBarView.setCurrentFontSizeCode(FontSize.getCode(Float.intBitsToFloat(f[4])));
        } else {
            formatBarView.setDefaultFontSizeCode();
        }
        AlignmentSpan a = getAlignmentSpan(s, cursor);
        formatBarView.setCurrentAlignCode(a == null ? Layout.Alignment.ALIGN_NORMAL : a.getAlignment());
        int listCode = FormatBarView.LIST_NULL;
        for (WrapSpan w : s.getSpans(cursor, cursor, WrapSpan.class)) {
            if (w instanceof OrderedListSpan) {
                listCode = FormatBarView.LIST_NUMBER;
            } else if (w instanceof UnorderedListSpan) {
                listCode = FormatBarView.LIST_BULLET;
            }
        }
        formatBarView.setCurrentListCode(listCode);
    }

    /**
     * The formats of the text in [start, end), by KEYS: 1 for b, i, u, the colour, the size's
     * float bits; 0 where absent.
     */
    static int[] formatAt(Spanned s, int start, int end) {
        int[] f = new int[KEYS.length()];
        for (CharacterStyle c : s.getSpans(start, end, CharacterStyle.class)) {
            int k = KEYS.indexOf(key(s, c));
            if (k >= 0) {
                f[k] = value(c);
            }
        }
        return f;
    }

    private static char key(Spanned s, Object o) {
        // An input method's underline on the word being composed is no format.
        if ((s.getSpanFlags(o) & Spanned.SPAN_COMPOSING) != 0) {
            return 0;
        }
        if (o instanceof StyleSpan) {
            int style = ((StyleSpan) o).getStyle();
            return style == Typeface.BOLD ? 'b' : style == Typeface.ITALIC ? 'i' : 0;
        }
        if (o instanceof UnderlineSpan) {
            return 'u';
        }
        if (o instanceof ForegroundColorSpan) {
            return 'c';
        }
        return o instanceof RelativeSizeSpan ? 'z' : 0;
    }

    private static int value(Object o) {
        if (o instanceof ForegroundColorSpan) {
            return ((ForegroundColorSpan) o).getForegroundColor();
        }
        return o instanceof RelativeSizeSpan ? Float.floatToIntBits(((RelativeSizeSpan) o).getSizeChange()) : 1;
    }

    private static Object copy(Object o) {
        if (o instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) o).getStyle());
        }
        if (o instanceof ForegroundColorSpan) {
            return new ForegroundColorSpan(((ForegroundColorSpan) o).getForegroundColor());
        }
        if (o instanceof RelativeSizeSpan) {
            return new RelativeSizeSpan(((RelativeSizeSpan) o).getSizeChange());
        }
        return new UnderlineSpan();
    }

    /**
     * Puts span, or with null no span, of format key over [start, end). The parts of that format's
     * spans outside the range stay; an equal span that meets the range joins it.
     */
    private static void apply(Editable s, char key, Object span, int start, int end) {
        for (CharacterStyle o : s.getSpans(Math.max(start - 1, 0), Math.min(end + 1, s.length()),
                CharacterStyle.class)) {
            int a = s.getSpanStart(o);
            int b = s.getSpanEnd(o);
            if (key(s, o) != key || b < start || a > end) {
                continue;
            }
            s.removeSpan(o);
            if (span != null && value(o) == value(span)) {
                start = Math.min(start, a);
                end = Math.max(end, b);
            } else {
                if (a < start) s.setSpan(copy(o), a, start, EE);
                if (b > end) s.setSpan(copy(o), end, b, EE);
            }
        }
        if (span != null) {
            s.setSpan(span, start, end, EE);
        }
    }
}
