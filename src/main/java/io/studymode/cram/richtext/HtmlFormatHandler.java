/*
 * Parses card HTML in one regex pass into a SpannableStringBuilder, and writes such text back
 * paragraph by paragraph. fromHtml hands each stretch of text and each decoded entity to text(),
 * and each tag to tag(). These append characters and record spans with their ranges; the spans are
 * set only after the text is complete. The paragraph state (open, align, item) and the list state
 * (list, number, listStart) are shared by openPara and closePara, and openPara closes the previous
 * paragraph first. toHtml splits the text at newlines that have no BreakSpan and writes a p or li
 * for each part, rebuilding inline tags from SpanUtils.formatAt.
 */
package io.studymode.cram.richtext;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Card HTML to styled text and back, for what the format bar offers: p and li with text-align, br,
 * b, i, u, span with class font-xs..font-l (FontSize) and style color, ol and ul. A newline outside
 * tags starts a paragraph, so plain text that was only html-encoded keeps its lines.
 */
public class HtmlFormatHandler {
    /**
     * Group 1 is the slash of an end tag, group 2 the tag name and group 3 the raw attributes.
     * Group 4 is set only for an entity, without the & and the ;. A tag needs a letter after < or
     * </, so a lone < or a <! sequence stays in the text.
     */
    private static final Pattern TOKEN = Pattern.compile(
            "<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>|&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern ALIGN = Pattern.compile("text-align\\s*:\\s*(\\w+)");
    private static final Pattern SIZE = Pattern.compile("\\bfont-(xs|s|m|l)\\b");
    /**
     * The lookbehind keeps names such as background-color or bgcolor from matching. Both
     * style="color:#f00" and a font tag's color="red" match, with group 1 holding the value.
     */
    private static final Pattern COLOR = Pattern.compile("(?<![\\w-])color\\s*[:=]\\s*[\"']?(#?\\w+)");
    private static final int PARA = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
    private static final int EE = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

    private final SpannableStringBuilder s = new SpannableStringBuilder();
    private final boolean isEditing;
    // Spans are set once the text is whole: an inclusive span set earlier would grow with it.
    private final ArrayList<Object[]> spans = new ArrayList<>();
    /**
     * Open inline tags as {tag name, start offset, span array}; an end tag removes the nearest
     * entry with the same name.
     */
    private final ArrayList<Object[]> inline = new ArrayList<>();
    /**
     * open means a paragraph is being filled. started means a paragraph has already been opened,
     * so the next one needs a separating newline. item means the open paragraph is a list item.
     */
    private boolean open, started, item;
    /**
     * listStart is where the current list's first item begins; number counts that list's items and
     * gives the next ol item its number.
     */
    private int paraStart, contentStart, listStart, number;
    private Layout.Alignment align;
    /**
     * The tag name of the list being read, "ol" or "ul", or null outside lists.
     */
    private String list;

    private HtmlFormatHandler(boolean isEditing) {
        this.isEditing = isEditing;
    }

    /**
     * isEditing (RichEditText) adds the spans the editor works on: ParagraphSpan, the list spans,
     * ListIndicatorSpan, ListContentSpan and BreakSpan for br. Without it the text is for showing
     * only, and sizes take FontSize's reduced scale, unmarked text that of S.
     */
    public static Editable fromHtml(String html, boolean isEditing) {
        HtmlFormatHandler h = new HtmlFormatHandler(isEditing);
        // A null html parses as empty: no paragraph is opened, so the result is empty text.
        String src = html == null ? "" : html;
        Matcher m = TOKEN.matcher(src);
        int pos = 0;
        while (m.find()) {
            h.text(src.substring(pos, m.start()));
            // Decoded entities go through text() like other text, so a &#10; starts a paragraph
            // and a lone &#32; between blocks is dropped.
            if (m.group(4) != null) {
                h.text(entity(m.group(4)));
            } else {
                // Group 1 is empty for a start tag; names are lowercased so that <B> and <b> are
                // handled alike.
                h.tag(m.group(2).toLowerCase(Locale.US), m.group(1).isEmpty(), m.group(3));
            }
            pos = m.end();
        }
        h.text(src.substring(pos));
        // Closes the last paragraph so that its alignment and paragraph spans are recorded.
        h.closePara();
        if (!isEditing) {
            // This span is added last and covers all of the text. Unmarked text takes the S scale
            // from it, and the sizes in inlineSpans were divided by R_S to cancel it.
            h.spans.add(new Object[]{new RelativeSizeSpan(FontSize.R_S), 0, h.s.length(), PARA});
        }
        for (Object[] e : h.spans) {
            h.s.setSpan(e[0], (int) e[1], (int) e[2], (int) e[3]);
        }
        return h.s;
    }

    /**
     * Paragraphs are p, list items li; a newline inside a paragraph (a BreakSpan) is br.
     */
    public static String toHtml(Editable s) {
        StringBuilder out = new StringBuilder();
        String list = null;
        int len = s.length();
        // Each pass takes one paragraph [ps, pe). Because ps may equal len, empty text gives one
        // <p></p> and a trailing newline gives an empty last paragraph. For "a\nb" the passes are
        // [0,1) and [2,3), then ps = 4 ends the loop.
        for (int ps = 0, pe; ps <= len; ps = pe + 1) {
            pe = ps;
            // A newline that carries a BreakSpan is a br inside the paragraph, not its end.
            while (pe < len && (s.charAt(pe) != '\n'
                    || s.getSpans(pe, pe + 1, BreakSpan.class).length > 0)) {
                pe++;
            }
            ListIndicatorSpan[] ind = s.getSpans(ps, pe, ListIndicatorSpan.class);
            // Only an indicator that starts at the paragraph's first character makes the paragraph
            // an item.
            boolean isItem = ind.length > 0 && s.getSpanStart(ind[0]) == ps;
            String tag = !isItem ? null
                    : s.charAt(ps) == RichEditText.BULLET_CHAR_NO_SPACE.charAt(0) ? "ul" : "ol";
            // Consecutive items of one kind share one list element; a change of kind, or a plain
            // paragraph, closes it.
            if (!TextUtils.equals(tag, list)) {
                if (list != null) out.append("</").append(list).append('>');
                if (tag != null) out.append('<').append(tag).append('>');
                list = tag;
            }
            String el = isItem ? "li" : "p";
            AlignmentSpan[] al = s.getSpans(ps, pe, AlignmentSpan.class);
            // The first alignment span found decides; left or no alignment writes no style.
            Layout.Alignment a = al.length > 0 ? al[0].getAlignment() : Layout.Alignment.ALIGN_NORMAL;
            out.append('<').append(el).append(a == Layout.Alignment.ALIGN_CENTER ? " style=\"text-align:center;\""
                    : a == Layout.Alignment.ALIGN_OPPOSITE ? " style=\"text-align:right;\"" : "").append('>');
            int[] f = new int[SpanUtils.KEYS.length()];
            // Item text starts after the indicator and its space (the +1), capped at pe for an
            // item with nothing after its indicator.
            for (int i = isItem ? Math.min(s.getSpanEnd(ind[0]) + 1, pe) : ps, n; i < pe; i = n) {
                // Steps to the next change of any character style, so each run [i, n) has one set
                // of formats.
                n = s.nextSpanTransition(i, pe, CharacterStyle.class);
                int[] g = SpanUtils.formatAt(s, i, n);
                // Whenever any format changes, all inline tags are closed and reopened, which
                // keeps them properly nested.
                if (!Arrays.equals(f, g)) {
                    closeInline(out, f);
                    openInline(out, g);
                    f = g;
                }
                // The only newlines left here are those with a BreakSpan, since the scan stopped
                // at the others.
                out.append(TextUtils.htmlEncode(s.subSequence(i, n).toString()).replace("\n", "<br>"));
            }
            closeInline(out, f);
            out.append("</").append(el).append('>');
        }
        if (list != null) out.append("</").append(list).append('>');
        return out.toString();
    }

    /**
     * Writes one span for colour and size, then b, i and u in KEYS order; closeInline writes them
     * in reverse so that each run nests.
     */
    private static void openInline(StringBuilder out, int[] f) {
        if (f[3] != 0 || f[4] != 0) {
            out.append("<span");
            if (f[4] != 0) {
                out.append(" class=\"").append(FontSize.getStrAttribute(Float.intBitsToFloat(f[4]))).append('"');
            }
            // The colour is written as six hex digits from its low 24 bits, so the alpha is
            // dropped.
            if (f[3] != 0) out.append(String.format(Locale.US, " style=\"color:#%06x;\"", f[3] & 0xFFFFFF));
            out.append('>');
        }
        for (int k = 0; k < 3; k++) {
            if (f[k] != 0) out.append('<').append(SpanUtils.KEYS.charAt(k)).append('>');
        }
    }

    private static void closeInline(StringBuilder out, int[] f) {
        for (int k = 2; k >= 0; k--) {
            if (f[k] != 0) out.append("</").append(SpanUtils.KEYS.charAt(k)).append('>');
        }
        if (f[3] != 0 || f[4] != 0) out.append("</span>");
    }

    /**
     * Named entities other than these six, and numbers that are not a code point, come back as
     * written. A decimal form with hex letters, such as &#1a;, passes the regex but fails
     * parseInt, so it stays "&#1a;".
     */
    private static String entity(String e) {
        switch (e) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
        }
        try {
            if (e.startsWith("#x") || e.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            } else if (e.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(e.substring(1))));
            }
        } catch (IllegalArgumentException ex) {
            // not a character: kept as written
        }
        return "&" + e + ";";
    }

    /**
     * Only the first text-align counts; values other than center and right, such as left or
     * justify, give the normal alignment.
     */
    private static Layout.Alignment alignment(String attrs) {
        Matcher m = ALIGN.matcher(attrs);
        String a = m.find() ? m.group(1).toLowerCase(Locale.US) : "";
        return a.equals("center") ? Layout.Alignment.ALIGN_CENTER
                : a.equals("right") ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
    }

    private void text(String t) {
        // Whitespace between blocks is layout of the HTML, not text.
        if (!open && t.trim().isEmpty()) return;
        // Splitting with -1 keeps trailing empty strings, so a text ending in a newline still
        // opens its last, empty paragraph.
        String[] lines = t.replace("\r", "").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // The first line joins the open paragraph, or opens an unaligned one. Each later line
            // opens a plain paragraph, never an item, that keeps the current alignment. For "a\nb"
            // with nothing open, "a" opens one paragraph and "b" a second.
            if (i > 0 || !open) openPara(i > 0 ? align : Layout.Alignment.ALIGN_NORMAL, false);
            s.append(lines[i]);
        }
    }

    private void tag(String t, boolean start, String attrs) {
        if (t.equals("br")) {
            // A br outside any paragraph opens one first, so its newline never falls between
            // paragraphs.
            if (!open) openPara(Layout.Alignment.ALIGN_NORMAL, false);
            s.append('\n');
            mark(new BreakSpan(), s.length() - 1, s.length(), EE);
        } else if (t.equals("p") || t.equals("div") || t.equals("li")) {
            if (start) {
                // li is a list item only inside ol or ul; elsewhere it is a plain paragraph, as
                // div always is.
                openPara(alignment(attrs), t.equals("li") && list != null);
            } else {
                closePara();
            }
        } else if (t.equals("ol") || t.equals("ul")) {
            // A list's start tag and its end tag both end the paragraph before them.
            closePara();
            if (start) {
                list = t;
                number = 0;
            } else if (list != null) {
                // A list with no items gets no wrap span; an ol's total is its item count.
                if (number > 0) {
                    WrapSpan w = new UnorderedListSpan();
                    if (list.equals("ol")) {
                        w = new OrderedListSpan();
                        ((OrderedListSpan) w).setTotal(number);
                    }
                    mark(w, listStart, s.length(), PARA);
                }
                list = null;
            }
        } else if (start) {
            Object[] styles = inlineSpans(t, attrs);
            // Unknown tags are skipped, but their text is kept.
            if (styles == null) return;
            if (!open) openPara(Layout.Alignment.ALIGN_NORMAL, false);
            // A span or font with neither size nor colour is still pushed, so that its end tag
            // finds it, but it adds no spans.
            inline.add(new Object[]{t, s.length(), styles});
        } else {
            // The search runs from the innermost open tag. An end tag with no match is ignored,
            // and tags never closed add no spans.
            for (int i = inline.size() - 1; i >= 0; i--) {
                if (inline.get(i)[0].equals(t)) {
                    Object[] e = inline.remove(i);
                    int from = (int) e[1];
                    // An empty element adds no spans.
                    if (s.length() > from) {
                        for (Object o : (Object[]) e[2]) spans.add(new Object[]{o, from, s.length(), EE});
                    }
                    break;
                }
            }
        }
    }

    private Object[] inlineSpans(String t, String attrs) {
        switch (t) {
            case "b": case "strong":
                return new Object[]{new StyleSpan(Typeface.BOLD)};
            case "i": case "em":
                return new Object[]{new StyleSpan(Typeface.ITALIC)};
            case "u":
                return new Object[]{new UnderlineSpan()};
            case "span": case "font":
                ArrayList<Object> l = new ArrayList<>();
                Matcher m = SIZE.matcher(attrs);
                if (m.find()) {
                    float z = FontSize.getFontSizeRelative(m.group());
                    // Displayed text lies under the whole-text R_S span, and nested relative sizes
                    // multiply. R_S times getReduceSize(z) / R_S therefore gives a net size of
                    // getReduceSize(z).
                    l.add(new RelativeSizeSpan(isEditing ? z : FontSize.getReduceSize(z) / FontSize.R_S));
                }
                m = COLOR.matcher(attrs);
                try {
                    if (m.find()) l.add(new ForegroundColorSpan(Color.parseColor(m.group(1))));
                } catch (IllegalArgumentException e) {
                    // a colour Android can't read shows in the default colour
                }
                return l.toArray();
            default:
                return null;
        }
    }

    private void openPara(Layout.Alignment a, boolean isItem) {
        closePara();
        // The separating newline is appended after the previous range was recorded and before
        // paraStart, so it lies in no paragraph's range.
        if (started) s.append('\n');
        started = open = true;
        paraStart = s.length();
        align = a;
        item = isItem;
        if (isItem) {
            // The first item of a list records where the list's wrap span will start. number is
            // counted up before use, so the first ol item shows "1.".
            if (number++ == 0) listStart = paraStart;
            s.append(list.equals("ol") ? number + "." : RichEditText.BULLET_CHAR_NO_SPACE);
            // The indicator span covers only the bullet or number; the space after it belongs to
            // neither this span nor the content span.
            mark(new ListIndicatorSpan(), paraStart, s.length(), EE);
            s.append(' ');
        }
        contentStart = s.length();
    }

    private void closePara() {
        if (!open) return;
        open = false;
        // Alignment is recorded in both modes; the paragraph and list content spans are recorded
        // only while editing, through mark.
        spans.add(new Object[]{new AlignmentSpan.Standard(align), paraStart, s.length(), PARA});
        if (item) {
            mark(new ListContentSpan(), contentStart, s.length(), PARA);
        } else {
            mark(new ParagraphSpan(), paraStart, s.length(), PARA);
        }
    }

    /**
     * Editor-only spans go through here and are dropped for display text.
     */
    private void mark(Object span, int start, int end, int flags) {
        if (isEditing) spans.add(new Object[]{span, start, end, flags});
    }
}
