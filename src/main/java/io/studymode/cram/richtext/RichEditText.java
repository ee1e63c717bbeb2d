/*
 * Extends EditText into a rich-text editor whose formatting is held in spans: WrapSpan subclasses
 * mark paragraphs and lists, AlignmentSpan.Standard marks alignment, and ListIndicatorSpan and
 * ListContentSpan mark a list item's marker and its text. A TextWatcher notes whether an edit
 * removed one more character than it added, or left a newline before the cursor, and
 * afterTextChanged uses that to split, merge or re-range spans. Format-bar events reach the toggle
 * methods once setFormatBarView and then initEventListener have run. List-marker text edits made
 * here detach the watcher first. Content is loaded, read and saved as HTML through
 * HtmlFormatHandler.
 */
package io.studymode.cram.richtext;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.studymode.cram.R;

import io.studymode.cram.util.FontHelper;

/**
 * 图文编辑
 */
public class RichEditText extends EditText {

    /**
     * Optional toolbar that both sends formatting commands and shows the formatting at the cursor;
     * every use outside toggleList checks it for null, and toggleList is only reached through the
     * listener installed on it.
     */
    private FormatBarView formatBarView;

    private String orgTextHtml;

    // 在afterTextChanged()中判断是否是回退删除
    private boolean mIsBackspace = false;

    // 在afterTextChanged()中判断是否是从软键盘换行
    private boolean mIsNewLine = false;

    /**
     * Kept from the constructor so the paste handler can look up the clipboard service.
     */
    private Context context;

    /**
     * Shared by all three callbacks of one edit: the flags set in the first two are read in the
     * third, so an edit the class makes with this watcher detached leaves the flags untouched.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // A single backspace reports count 1 and after 0, giving true; any edit that removes
            // exactly one more character than it inserts also sets the flag.
            mIsBackspace = count - after == 1;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // With empty text or the cursor at position 0 there is no preceding character to test,
            // so the flag keeps whatever value the previous edit left.
            if (s.length() > 0) {
                if (getSelectionStart() - 1 >= 0) {
                    // Typing Enter leaves the cursor just after the inserted '\n', so the
                    // character at cursor - 1 is that newline.
                    mIsNewLine = s.charAt(getSelectionStart() - 1) == '\n';
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after the text has changed, so the span work below sees the final text and
            // cursor.
            onAfterTextChanged(s);
        }
    };

    /**
     * Must run after setFormatBarView; without a bar it does nothing and toolbar presses are never
     * delivered to this view.
     */
    public void initEventListener() {
        if (formatBarView != null) {
            formatBarView.setOnEventListener(onEventListener);
            // Passes the cursor as both ends so the bar is refreshed for the current position, and
            // the cursor is nudged off a list marker, without changing the selection range.
            onSelectionChanged(getSelectionStart(), getSelectionStart());
        }
    }

    /**
     * Inflation constructor; the XML attributes and the RichEditText styleable are passed to
     * FontHelper.initTypeFace.
     */
    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Same typeface setup as the two-argument constructor; the code-only constructor has no
        // attributes and skips it.
        FontHelper.initTypeFace(this, context, attrs, R.styleable.RichEditText, 0);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        FontHelper.initTypeFace(this, context, attrs, R.styleable.RichEditText, 0);
    }

    /**
     * Built without attributes, so no FontHelper setup runs.
     */
    public RichEditText(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Only stores the bar; initEventListener, which runs on focus gain, is what connects it.
     */
    public void setFormatBarView(FormatBarView formatBarView) {
        this.formatBarView = formatBarView;
    }

    /**
     * Inclusive at both ends, so text typed at the start or end of a paragraph, list or alignment
     * span grows that span instead of landing outside it.
     */
    private int getParaSpanType() {
        return Spanned.SPAN_INCLUSIVE_INCLUSIVE;
    }

    /**
     * Maps each bar event to the matching toggle method, which reads the current selection itself;
     * the boolean carried by the three style events is passed on as the new on or off state.
     */
    private FormatBarView.OnEventListener onEventListener = new FormatBarView.OnEventListener() {
        @Override
        public void onToggleBold(boolean isBold) {
            toggleStyle(STYLE_BOLD, isBold);
        }

        @Override
        public void onToggleItalic(boolean isItalic) {
            toggleStyle(STYLE_ITALIC, isItalic);
        }

        @Override
        public void onToggleUnderline(boolean isUnderline) {
            toggleStyle(STYLE_UNDERLINED, isUnderline);
        }

        @Override
        public void onSizeChanged() {
            toggleSize();
        }

        @Override
        public void onAlignmentChanged() {
            toggleAlignment();
        }

        @Override
        public void onColorChanged() {
            toggleColor();
        }

        @Override
        public void onListChanged() {
            toggleList();
        }
    };

    /**
     * Chooses one handler per edit, backspace first: a deletion that leaves a newline before the
     * cursor is still treated as a deletion.
     */
    private void onAfterTextChanged(Editable s) {
        int start = getSelectionStart();
        // getSelectionStart can be -1 when there is no selection, so it is clamped to 0 before
        // being used as a text index.
        start = start < 0 ? 0 : start;

        if (mIsBackspace) {
            handleAfterTextChangedWithBackspace(s, start);
        } else if (mIsNewLine) {
            handleAfterTextChangedWithNewLine(s, start);
        } else {
            handleAfterTextChanged(s, start);
        }
    }

    /**
     * Plain typing; skipped at position 0 and when no bar is attached, since
     * SpanUtils.withinParagraph needs both a preceding character and the bar.
     */
    private void handleAfterTextChanged(Editable s, int start) {
        if (start > 0 && formatBarView != null) {
            SpanUtils.withinParagraph(s, start, formatBarView);
        }
    }

    /**
     * Repairs spans after a one-character deletion: first style spans, then paragraph and list
     * spans in a window of one character on each side of the cursor, and finally alignment spans,
     * with isParagraph telling the last step which case applies.
     */
    private void handleAfterTextChangedWithBackspace(Editable s, int cursor) {
        // 如果删除了段落，该段落的样式也会被删除，所以我们在上一个段落前和下一个段落前应用接下来会用到的样式
        SpanUtils.handleRemoveStyles(s, cursor);

        // Usually finds the span of the paragraph before the cursor and the one after it; when the
        // deleted character was the newline between two paragraphs, those two spans now touch.
        WrapSpan[] spans = s.getSpans(cursor - 1, cursor + 1, WrapSpan.class);
        boolean isParagraph = false;
        WrapSpan span;
        // With one span, isParagraph is true only when that span is a list span, so the alignment
        // step takes its list branch.
        if (spans.length == 1) {
            span = spans[0];
            isParagraph = !(span instanceof ParagraphSpan);
        } else if (spans.length == 2) {
            // Two ParagraphSpans that meet are replaced by one ParagraphSpan across both ranges;
            // isParagraph stays false here.
            if (spans[0] instanceof ParagraphSpan
                    && spans[1] instanceof ParagraphSpan) {
                int spanStart0 = s.getSpanStart(spans[0]);
                int spanEnd0 = s.getSpanEnd(spans[0]);
                int spanStart1 = s.getSpanStart(spans[1]);
                int spanEnd1 = s.getSpanEnd(spans[1]);
                // getSpans need not return the spans in text order, so both orders are tested:
                // e.g. spans [0,5] and [5,12] give one span [0,12].
                if (spanEnd0 == spanStart1) {
                    // 上段被删除
                    s.removeSpan(spans[0]);
                    s.removeSpan(spans[1]);
                    s.setSpan(new ParagraphSpan(), spanStart0, spanEnd1,
                            getParaSpanType());
                } else if (spanEnd1 == spanStart0) {
                    // 本段被删除
                    s.removeSpan(spans[0]);
                    s.removeSpan(spans[1]);
                    s.setSpan(new ParagraphSpan(), spanStart1, spanEnd0,
                            getParaSpanType());
                }
            } else if (spans[0] instanceof UnorderedListSpan
                    && spans[1] instanceof ParagraphSpan) {
                // Mixed list and paragraph: when the list span ends where the paragraph starts,
                // the paragraph is taken into the list, giving one UnorderedListSpan across both
                // ranges.
                int spanStart0 = s.getSpanStart(spans[0]);
                int spanEnd0 = s.getSpanEnd(spans[0]);
                int spanStart1 = s.getSpanStart(spans[1]);
                int spanEnd1 = s.getSpanEnd(spans[1]);
                if (spanEnd0 == spanStart1) {
                    // 上段被删除
                    s.removeSpan(spans[0]);
                    s.removeSpan(spans[1]);
                    s.setSpan(new UnorderedListSpan(), spanStart0, spanEnd1,
                            getParaSpanType());
                }

                // Both spans covering exactly the same range means the line is now a plain
                // paragraph, so the list span is dropped and the ParagraphSpan kept.
                if (spanStart0 == spanStart1 && spanEnd0 == spanEnd1) {
                    // 本段被删除
                    s.removeSpan(spans[0]);
                }

                // Set for every list and paragraph pair, even when neither range test matched, so
                // handleBackspaceAlignment takes its list-aware branch.
                isParagraph = true;
            } else if (spans[0] instanceof ParagraphSpan
                    && spans[1] instanceof UnorderedListSpan) {
                // Mirror of the case above, with the paragraph span first in the array and the
                // list span second.
                int spanStart0 = s.getSpanStart(spans[0]);
                int spanEnd0 = s.getSpanEnd(spans[0]);
                int spanStart1 = s.getSpanStart(spans[1]);
                int spanEnd1 = s.getSpanEnd(spans[1]);
                if (spanEnd1 == spanStart0) {
                    // 上段被删除
                    s.removeSpan(spans[0]);
                    s.removeSpan(spans[1]);
                    s.setSpan(new UnorderedListSpan(), spanStart1, spanEnd0,
                            getParaSpanType());
                }

                if (spanStart0 == spanStart1 && spanEnd0 == spanEnd1) {
                    // 本段被删除
                    s.removeSpan(spans[1]);
                }

                isParagraph = true;
            } else if (spans[0] instanceof OrderedListSpan
                    && spans[1] instanceof ParagraphSpan) {
                // As for unordered lists, but the merged OrderedListSpan copies the old item
                // count, since joining a paragraph into the list adds no item.
                int spanStart0 = s.getSpanStart(spans[0]);
                int spanEnd0 = s.getSpanEnd(spans[0]);
                int spanStart1 = s.getSpanStart(spans[1]);
                int spanEnd1 = s.getSpanEnd(spans[1]);
                if (spanEnd0 == spanStart1) {
                    // 上段被删除
                    s.removeSpan(spans[0]);
                    s.removeSpan(spans[1]);
                    OrderedListSpan olSpan0 = new OrderedListSpan();
                    olSpan0.setTotal(((OrderedListSpan) spans[0]).getTotal());
                    s.setSpan(olSpan0, spanStart0, spanEnd1, getParaSpanType());
                }

                if (spanStart0 == spanStart1 && spanEnd0 == spanEnd1) {
                    // 本段被删除
                    s.removeSpan(spans[0]);
                }

                isParagraph = true;
            } else if (spans[0] instanceof ParagraphSpan
                    && spans[1] instanceof OrderedListSpan) {
                // Mirror of the ordered case above with the two array positions swapped; the count
                // again comes from the list span.
                int spanStart0 = s.getSpanStart(spans[0]);
                int spanEnd0 = s.getSpanEnd(spans[0]);
                int spanStart1 = s.getSpanStart(spans[1]);
                int spanEnd1 = s.getSpanEnd(spans[1]);
                if (spanEnd1 == spanStart0) {
                    // 上段被删除
                    s.removeSpan(spans[0]);
                    s.removeSpan(spans[1]);
                    OrderedListSpan olSpan0 = new OrderedListSpan();
                    olSpan0.setTotal(((OrderedListSpan) spans[1]).getTotal());
                    s.setSpan(olSpan0, spanStart1, spanEnd0, getParaSpanType());
                }

                if (spanStart0 == spanStart1 && spanEnd0 == spanEnd1) {
                    // 本段被删除
                    s.removeSpan(spans[1]);
                }

                isParagraph = true;
            }
        } else if (spans.length == 3 || spans.length == 4) {
            // 删除了ListContentSpan中间的段落的换行符
            // 恢复该段落的ListContentSpan，取消该行的ParagraphSpan
            if (s.getSpanStart(spans[1]) == s.getSpanEnd(spans[1])) {
                // Three or four spans where the second is empty: that empty span and the alignment
                // span at index 1 of the same window are both removed.
                s.removeSpan(spans[1]);
                AlignmentSpan[] alignmentSpans = s.getSpans(cursor - 1,
                        cursor + 1, AlignmentSpan.class);
                s.removeSpan(alignmentSpans[1]);
            }
        }

        // Runs for every branch above, including when no span count matched, so alignment is
        // always reconciled after a deletion.
        handleBackspaceAlignment(s, cursor, isParagraph);
    }

    /**
     * Rebuilds alignment, and for lists the list spans and marker, around the cursor after a
     * deletion; relies on the span changes made by handleAfterTextChangedWithBackspace having
     * already run.
     */
    private void handleBackspaceAlignment(Editable s, int cursor,
                                          boolean isParagraph) {
        // 根据上下文不同处理alignment
        AlignmentSpan[] alignmentSpans = s.getSpans(cursor - 1, cursor + 1,
                AlignmentSpan.class);
        // List-aware branch, chosen when the deletion touched a list span.
        if (isParagraph) {
            // One alignment span means the cursor is inside a single paragraph; if a marker sits
            // just before the cursor, the backspace reached a list item's marker and the item is
            // turned back into a plain paragraph.
            if (alignmentSpans.length == 1) {
                // 如果是paragraph且在空的list后面,不需要Span,恢复ListContentSpan,否则alignment变回normal后,ListIndicatorSpan后面没有空格
                ListIndicatorSpan listBulletSpan = SpanUtils
                        .getListIndicatorSpan(s, cursor - 1, cursor);
                if (listBulletSpan != null) {
                    ListContentSpan listContentSpan = SpanUtils
                            .getListContentSpan(s, cursor, cursor + 1);
                    // The item's content span is replaced by a ParagraphSpan of the same range, so
                    // the text keeps a paragraph wrapper once the marker is gone.
                    if (listContentSpan != null) {
                        int spanStart = s.getSpanStart(listContentSpan);
                        int spanEnd = s.getSpanEnd(listContentSpan);
                        s.removeSpan(listContentSpan);
                        s.setSpan(new ParagraphSpan(), spanStart, spanEnd,
                                getParaSpanType());
                    }

                    // The alignment span's range is the paragraph that leaves the list; the list
                    // spans are cut around it below.
                    int spanStart = s.getSpanStart(alignmentSpans[0]);
                    int spanEnd = s.getSpanEnd(alignmentSpans[0]);
                    // 移除listBulletSpan和listNumberSpan后还有start新行
                    WrapSpan[] newLineSpans = s.getSpans(spanStart,
                            spanStart + 1, WrapSpan.class);
                    // Only the first wrap span found at the paragraph start is examined; if it is
                    // not a list span the list ranges are left as they are.
                    if (newLineSpans.length > 0) {
                        WrapSpan newLineSpan = newLineSpans[0];
                        if (newLineSpan instanceof UnorderedListSpan) {
                            int spanStart0 = s.getSpanStart(newLineSpan);
                            int spanEnd0 = s.getSpanEnd(newLineSpan);
                            s.removeSpan(newLineSpan);

                            // The -1 and +1 skip the newline on each side of the paragraph, as the
                            // markers show: list [0,30] with paragraph [10,20] becomes lists [0,9]
                            // and [21,30]. When the paragraph covers the whole list the list span
                            // is only removed.
                            if (spanStart == spanStart0 && spanEnd != spanEnd0) {
                                // |start\n
                                s.setSpan(new UnorderedListSpan(), spanEnd + 1,
                                        spanEnd0, getParaSpanType());
                            } else if (spanEnd == spanEnd0
                                    && spanStart != spanStart0) {
                                // start\n|
                                s.setSpan(new UnorderedListSpan(), spanStart0,
                                        spanStart - 1, getParaSpanType());
                            } else if (spanStart != spanStart0) {
                                // start0\n|start1\n
                                s.setSpan(new UnorderedListSpan(), spanStart0,
                                        spanStart - 1, getParaSpanType());
                                s.setSpan(new UnorderedListSpan(), spanEnd + 1,
                                        spanEnd0, getParaSpanType());
                            }
                        } else if (newLineSpan instanceof OrderedListSpan) {
                            int spanStart0 = s.getSpanStart(newLineSpan);
                            int spanEnd0 = s.getSpanEnd(newLineSpan);
                            s.removeSpan(newLineSpan);

                            // Paragraph at the head of an ordered list: the remaining items are
                            // renumbered from 1 and the count comes back from
                            // updateListNumberIndicators.
                            if (spanStart == spanStart0 && spanEnd != spanEnd0) {
                                OrderedListSpan olSpan0 = new OrderedListSpan();
                                s.setSpan(olSpan0, spanEnd + 1, spanEnd0,
                                        getParaSpanType());
                                int total = updateListNumberIndicators(s,
                                        spanEnd + 1, spanEnd0);
                                olSpan0.setTotal(total);
                            } else if (spanEnd == spanEnd0
                                    && spanStart != spanStart0) {
                                // start\n|
                                int total = ((OrderedListSpan) newLineSpan)
                                        .getTotal() - 1;

                                // Only the last item leaves, so earlier numbers stay correct and
                                // the count drops by one, e.g. 4 becomes 3, without renumbering.
                                OrderedListSpan olSpan0 = new OrderedListSpan();
                                s.setSpan(olSpan0, spanStart0, spanStart - 1,
                                        getParaSpanType());
                                olSpan0.setTotal(total);
                            } else if (spanStart != spanStart0) {
                                // start0\n|start1\n
                                OrderedListSpan olSpan0 = new OrderedListSpan();
                                s.setSpan(olSpan0, spanStart0, spanStart - 1,
                                        getParaSpanType());
                                // Middle item removed: the first part keeps its numbers and its
                                // count is its indicator count; the second part is renumbered from
                                // 1. With five items and the third leaving, the first part counts
                                // 2, and "4." and "5." become "1." and "2.".
                                int total0 = s.getSpans(spanStart0,
                                        spanStart - 1, ListIndicatorSpan.class).length;
                                olSpan0.setTotal(total0);

                                OrderedListSpan olSpan1 = new OrderedListSpan();
                                s.setSpan(olSpan1, spanEnd + 1, spanEnd0,
                                        getParaSpanType());
                                int total = updateListNumberIndicators(s,
                                        spanEnd + 1, spanEnd0);
                                olSpan1.setTotal(total);
                            }
                        }
                    }

                    // 删除listBulletSpan
                    int listBulletSpanStart = s.getSpanStart(listBulletSpan);
                    // Marker text is deleted only after the list spans are reset; unlike
                    // toggleList, which deletes one character further, only the span's own range
                    // is deleted here.
                    int listBulletSpanEnd = s.getSpanEnd(listBulletSpan);
                    s.removeSpan(listBulletSpan);
                    deleteListIndicator(s, listBulletSpanStart, listBulletSpanEnd);
                }
            } else if (alignmentSpans.length == 2) {
                // Droidsans newLine Droidsacns (droidsans\n|droidsacns 变为
                // droidsans|droidsacns)
                int spanStart0 = s.getSpanStart(alignmentSpans[0]);
                int spanEnd0 = s.getSpanEnd(alignmentSpans[0]);
                int spanStart1 = s.getSpanStart(alignmentSpans[1]);
                int spanEnd1 = s.getSpanEnd(alignmentSpans[1]);
                // Two alignment spans that meet are joined, keeping the alignment of whichever
                // paragraph comes first in the text; the second test covers the array holding them
                // in the other order.
                if (spanEnd0 == spanStart1) {
                    // 上段被删除，保留后续alignment
                    Layout.Alignment alignment = alignmentSpans[0].getAlignment();
                    s.removeSpan(alignmentSpans[0]);
                    s.removeSpan(alignmentSpans[1]);
                    s.setSpan(new AlignmentSpan.Standard(alignment),
                            spanStart0, spanEnd1, getParaSpanType());

                    // 因为上段被删除，后一个ListContentSpan的start也需要变换
                    ListContentSpan[] listContentSpans = s.getSpans(cursor - 1,
                            cursor, ListContentSpan.class);
                    // The joined paragraph ends at spanEnd1, so each list content span ending at
                    // the cursor is re-created from its old start to that end, covering the text
                    // pulled up from the next line.
                    for (ListContentSpan listContentSpan : listContentSpans) {
                        int listContentSpanStart = s
                                .getSpanStart(listContentSpan);
                        s.removeSpan(listContentSpan);
                        s.setSpan(new ListContentSpan(), listContentSpanStart,
                                spanEnd1, getParaSpanType());
                    }
                } else if (spanEnd1 == spanStart0) {
                    // 本段被删除，因为上一段后没有换行符，该段alignment为Normal，保留上段alignment
                    Layout.Alignment alignment = alignmentSpans[1].getAlignment();
                    // Same join with the array order reversed; the earlier paragraph's alignment,
                    // here at index 1, is kept and content spans are stretched to spanEnd0.
                    s.removeSpan(alignmentSpans[0]);
                    s.removeSpan(alignmentSpans[1]);
                    s.setSpan(new AlignmentSpan.Standard(alignment),
                            spanStart1, spanEnd0, getParaSpanType());

                    // 因为本段被删除，后一个ListContentSpan的start也需要变换
                    ListContentSpan[] listContentSpans = s.getSpans(cursor - 1,
                            cursor, ListContentSpan.class);
                    for (ListContentSpan listContentSpan : listContentSpans) {
                        int listContentSpanStart = s
                                .getSpanStart(listContentSpan);
                        s.removeSpan(listContentSpan);
                        s.setSpan(new ListContentSpan(), listContentSpanStart,
                                spanEnd0, getParaSpanType());
                    }
                }
            }
        } else {
            // (paragraph\n)|paragraph
            if (alignmentSpans.length == 2) {
                // Plain paragraphs: only the two alignment spans that meet are merged, again
                // keeping the first paragraph's alignment, e.g. [0,5] centered and [5,9] normal
                // become [0,9] centered.
                int spanStart0 = s.getSpanStart(alignmentSpans[0]);
                int spanEnd0 = s.getSpanEnd(alignmentSpans[0]);
                int spanStart1 = s.getSpanStart(alignmentSpans[1]);
                int spanEnd1 = s.getSpanEnd(alignmentSpans[1]);
                if (spanEnd0 == spanStart1) {
                    // 上段被删除
                    Layout.Alignment alignment = alignmentSpans[0].getAlignment();
                    s.removeSpan(alignmentSpans[0]);
                    s.removeSpan(alignmentSpans[1]);
                    s.setSpan(new AlignmentSpan.Standard(alignment),
                            spanStart0, spanEnd1, getParaSpanType());
                } else if (spanEnd1 == spanStart0) {
                    // 本段被删除
                    Layout.Alignment alignment = alignmentSpans[1].getAlignment();
                    s.removeSpan(alignmentSpans[0]);
                    s.removeSpan(alignmentSpans[1]);
                    s.setSpan(new AlignmentSpan.Standard(alignment),
                            spanStart1, spanEnd0, getParaSpanType());
                }
            }
        }
    }

    /**
     * Splits the paragraph or list item the cursor was in after Enter, so each side of the new
     * newline gets its own wrap, content and alignment spans, and a new list item gets its marker.
     */
    private void handleAfterTextChangedWithNewLine(Editable s, int cursor) {
        WrapSpan paragraphSpan = null;
        UnorderedListSpan ulSpan = null;
        OrderedListSpan olSpan = null;
        // 判断段落类型
        WrapSpan[] spans = s.getSpans(cursor - 1, cursor, WrapSpan.class);
        // If several spans of one type are found, the last one in the array is used.
        for (WrapSpan span : spans) {
            if (span instanceof ParagraphSpan) {
                paragraphSpan = (ParagraphSpan) span;
            } else if (span instanceof UnorderedListSpan) {
                ulSpan = (UnorderedListSpan) span;
            } else if (span instanceof OrderedListSpan) {
                olSpan = (OrderedListSpan) span;
            }
        }

        // 判断是否在段落末尾按回车
        if (paragraphSpan != null) {
            // Enter at the very start of a paragraph, or past its end, splits nothing; the method
            // returns at once and the list handling below is skipped too.
            int spanStart = s.getSpanStart(paragraphSpan);
            int spanEnd = s.getSpanEnd(paragraphSpan);
            if (spanStart == cursor) {
                return;
            }
            if (cursor > spanEnd) {
                return;
            }

            // 分段paragraphSpan
            s.removeSpan(paragraphSpan);
            // The newline at cursor - 1 goes in neither half: "abcd" in [0,4] with Enter after
            // "ab" gives text "ab\ncd", cursor 3, spans [0,2] and [3,5].
            s.setSpan(new ParagraphSpan(), spanStart, cursor - 1,
                    getParaSpanType());
            s.setSpan(new ParagraphSpan(), cursor, spanEnd, getParaSpanType());

            // 分段alignment
            AlignmentSpan alignmentSpan = SpanUtils.getAlignmentSpan(s, cursor);
            // The alignment span is split the same way, both halves keeping the original
            // alignment.
            if (alignmentSpan != null) {
                int alignmentStart = s.getSpanStart(alignmentSpan);
                int alignmentEnd = s.getSpanEnd(alignmentSpan);
                s.removeSpan(alignmentSpan);

                s.setSpan(new AlignmentSpan.Standard(
                        alignmentSpan.getAlignment()), alignmentStart,
                        cursor - 1, getParaSpanType());
                s.setSpan(new AlignmentSpan.Standard(
                        alignmentSpan.getAlignment()), cursor, alignmentEnd,
                        getParaSpanType());
            }
        }

        // Enter inside an unordered list: a bullet is inserted at the cursor and the item's
        // content span is split around it.
        if (ulSpan != null) {
            ListContentSpan listContentSpan = SpanUtils.getListContentSpan(s,
                    cursor - 1, cursor);

            // 分段listSpan
            if (listContentSpan != null) {
                // The content start is read before the insertion and its end after it, because
                // inserting inside an inclusive span moves the end.
                int listContentSpanStart = s.getSpanStart(listContentSpan);
                // Returns the index of the space after the bullet, so the new item's content
                // starts one past it: cursor 10 puts "• " at 10..11 and content from 12.
                int ulSpanStart = insertBullet(s, cursor);
                int listContentSpanEnd = s.getSpanEnd(listContentSpan);
                s.removeSpan(listContentSpan);
                s.setSpan(new ListContentSpan(), listContentSpanStart,
                        cursor - 1, getParaSpanType());
                s.setSpan(new ListContentSpan(), ulSpanStart + 1,
                        listContentSpanEnd, getParaSpanType());
            }

            // 分段alignment
            AlignmentSpan alignmentSpan = SpanUtils.getAlignmentSpan(s, cursor);
            if (alignmentSpan != null) {
                int alignmentStart = s.getSpanStart(alignmentSpan);
                int alignmentEnd = s.getSpanEnd(alignmentSpan);
                s.removeSpan(alignmentSpan);
                s.setSpan(new AlignmentSpan.Standard(
                        alignmentSpan.getAlignment()), alignmentStart,
                        cursor - 1, getParaSpanType());
                s.setSpan(new AlignmentSpan.Standard(
                        alignmentSpan.getAlignment()), cursor, alignmentEnd,
                        getParaSpanType());
            }
        }

        if (olSpan != null) {
            // The list's count rises by one and the new item takes that number, e.g. count 2
            // inserts "3. "; text of later items is not renumbered here.
            int nextTotal = olSpan.getTotal() + 1;
            olSpan.setTotal(nextTotal);

            ListContentSpan listContentSpan = SpanUtils.getListContentSpan(s,
                    cursor - 1, cursor);

            // 分段listSpan
            if (listContentSpan != null) {
                int listContentSpanStart = s.getSpanStart(listContentSpan);
                // Like insertBullet, returns the index of the space after the number, so content
                // again starts one past it.
                int olSpanStart = insertNumberBullet(s, cursor, nextTotal);
                int listContentSpanEnd = s.getSpanEnd(listContentSpan);
                s.removeSpan(listContentSpan);
                s.setSpan(new ListContentSpan(), listContentSpanStart,
                        cursor - 1, getParaSpanType());
                s.setSpan(new ListContentSpan(), olSpanStart + 1,
                        listContentSpanEnd, getParaSpanType());
            }

            // 分段alignment
            AlignmentSpan alignmentSpan = SpanUtils.getAlignmentSpan(s, cursor);
            if (alignmentSpan != null) {
                int alignmentStart = s.getSpanStart(alignmentSpan);
                int alignmentEnd = s.getSpanEnd(alignmentSpan);
                s.removeSpan(alignmentSpan);
                s.setSpan(new AlignmentSpan.Standard(
                        alignmentSpan.getAlignment()), alignmentStart,
                        cursor - 1, getParaSpanType());
                s.setSpan(new AlignmentSpan.Standard(
                        alignmentSpan.getAlignment()), cursor, alignmentEnd,
                        getParaSpanType());
            }
        }
    }

    /**
     * Applies the bar's list choice to the paragraph or list at the cursor: makes a paragraph into
     * a list, takes one paragraph out of a list, or switches a list between bullets and numbers.
     */
    private void toggleList() {
        Editable s = getEditableText();
        WrapSpan span;
        int cursor = getSelectionStart();

        // 末尾插入\n或插入后删除\n
        WrapSpan[] spans = s.getSpans(cursor - 1, cursor, WrapSpan.class);
        // When nothing touches the character before the cursor, spans touching the cursor position
        // alone are tried instead.
        if (spans != null && spans.length == 0) {
            spans = s.getSpans(cursor, cursor, WrapSpan.class);
        }

        if (spans != null && spans.length > 0) {
            // The last span in the array is treated as the one to toggle.
            span = spans[spans.length - 1];
            int spanStart = s.getSpanStart(span);
            int spanEnd = s.getSpanEnd(span);
            if (span instanceof ParagraphSpan) {
                s.removeSpan(span);
                // The bar's state is read here after the button press, so it names the list type
                // the user now wants.
                if (formatBarView.isListBullet()) {
                    UnorderedListSpan ulSpan = new UnorderedListSpan();
                    s.setSpan(ulSpan, spanStart, spanEnd, getParaSpanType());
                    // The new list span grows over the inserted "• " because it is inclusive:
                    // paragraph [0,5] becomes list [0,7], marker [0,1) and content [2,7].
                    int nextSpanStart = insertBullet(s, spanStart);
                    int listContentSpanEnd = s.getSpanEnd(ulSpan);
                    s.setSpan(new ListContentSpan(), nextSpanStart + 1,
                            listContentSpanEnd, getParaSpanType());
                } else if (formatBarView.isListNumber()) {
                    OrderedListSpan olSpan = new OrderedListSpan();
                    olSpan.setTotal(1);
                    s.setSpan(olSpan, spanStart, spanEnd, getParaSpanType());
                    int nextSpanStart = insertNumberBullet(s, spanStart, 1);
                    int listContentSpanEnd = s.getSpanEnd(olSpan);
                    s.setSpan(new ListContentSpan(), nextSpanStart + 1,
                            listContentSpanEnd, getParaSpanType());
                }
            } else if (span instanceof UnorderedListSpan) {
                // Turning a bullet list off affects only the paragraph at the cursor, whose range
                // is taken from its alignment span.
                if (formatBarView.isListNull()) {
                    // unordered list: get 4 spans includes
                    // unorderedlist
                    // paragraph
                    // listbullet
                    // listcontent
                    // alignment
                    // 恢复alignment
                    AlignmentSpan alignmentSpan = SpanUtils.getAlignmentSpan(
                            s, cursor);
                    // as and ae are read before the marker is deleted, so later code uses them
                    // with positions as they were.
                    int as = s.getSpanStart(alignmentSpan);
                    int ae = s.getSpanEnd(alignmentSpan);

                    s.setSpan(new ParagraphSpan(), as, ae, getParaSpanType());
                    ListContentSpan listContentSpan = SpanUtils.getListContentSpan(s, as, ae);
                    s.removeSpan(listContentSpan);

                    // 删除listBulletSpan
                    ListIndicatorSpan listBulletSpan = SpanUtils
                            .getListIndicatorSpan(s, as, ae);
                    int listBulletSpanStart = s.getSpanStart(listBulletSpan);
                    int listBulletSpanEnd = s.getSpanEnd(listBulletSpan);
                    s.removeSpan(listBulletSpan);
                    // end + 1 also removes the space after the bullet, so both characters of "• "
                    // go.
                    deleteListIndicator(s, listBulletSpanStart, listBulletSpanEnd + 1);

                    // Splits the list around the paragraph in the same four cases as the backspace
                    // path: whole list, head, tail or middle.
                    if (spanStart == as && spanEnd == ae) {
                        // 该段就只有一个list
                        s.removeSpan(span);
                    } else if (spanStart == as) {
                        // 该段在list头部
                        int nextUlSpanEnd = s.getSpanEnd(span);
                        // The alignment span's end is read again because the deletion just moved
                        // it; the list resumes one past it, after the newline.
                        s.removeSpan(span);
                        s.setSpan(new UnorderedListSpan(),
                                s.getSpanEnd(alignmentSpan) + 1, nextUlSpanEnd,
                                getParaSpanType());
                    } else if (spanEnd == ae) {
                        // 该段在list尾部
                        int lastUlSpanStart = s.getSpanStart(span);
                        s.removeSpan(span);
                        s.setSpan(new UnorderedListSpan(), lastUlSpanStart, as - 1, getParaSpanType());
                    } else {
                        // 该段在list中部
                        int preSpanStart = s.getSpanStart(span);
                        int nextSpanEnd = s.getSpanEnd(span);
                        s.removeSpan(span);
                        s.setSpan(new UnorderedListSpan(), preSpanStart, as - 1, getParaSpanType());
                        s.setSpan(new UnorderedListSpan(),
                                s.getSpanEnd(alignmentSpan) + 1, nextSpanEnd,
                                getParaSpanType());
                    }
                } else if (formatBarView.isListNumber()) {
                    // Same range, new list type: each bullet becomes "1.", "2." and so on, and the
                    // list's count is the number of markers converted.
                    s.removeSpan(span);
                    OrderedListSpan olSpan = new OrderedListSpan();
                    s.setSpan(olSpan, spanStart, spanEnd, getParaSpanType());
                    int total = updateListIndicatorsFromBulletToNumber(s, spanStart, spanEnd);
                    olSpan.setTotal(total);
                }
            } else if (span instanceof OrderedListSpan) {
                if (formatBarView.isListNull()) {
                    // ordered list: get 4 spans includes
                    // orderedlist
                    // paragraph
                    // listbullet
                    // listcontent
                    // alignment
                    // 恢复alignment
                    AlignmentSpan alignmentSpan = SpanUtils.getAlignmentSpan(
                            s, cursor);
                    int as = s.getSpanStart(alignmentSpan);
                    int ae = s.getSpanEnd(alignmentSpan);

                    s.setSpan(new ParagraphSpan(), as, ae, getParaSpanType());
                    ListContentSpan listContentSpan = SpanUtils.getListContentSpan(s, as, ae);
                    s.removeSpan(listContentSpan);

                    // 删除listBulletSpan
                    ListIndicatorSpan listBulletSpan = SpanUtils
                            .getListIndicatorSpan(s, as, ae);
                    int listBulletSpanStart = s.getSpanStart(listBulletSpan);
                    int listBulletSpanEnd = s.getSpanEnd(listBulletSpan);
                    s.removeSpan(listBulletSpan);
                    deleteListIndicator(s, listBulletSpanStart, listBulletSpanEnd + 1);

                    if (spanStart == as && spanEnd == ae) {
                        // 该段就只有一个list
                        s.removeSpan(span);
                    } else if (spanStart == as) {
                        // 该段在list头部
                        int nextOlSpanEnd = s.getSpanEnd(span);
                        // Removing the head of a numbered list renumbers the rest from 1; ts is
                        // read after the marker deletion for the same reason as in the bullet
                        // case.
                        int ts = s.getSpanEnd(alignmentSpan);
                        s.removeSpan(span);

                        OrderedListSpan olSpan = new OrderedListSpan();
                        s.setSpan(olSpan, ts + 1, nextOlSpanEnd, getParaSpanType());
                        int total = updateListNumberIndicators(s, ts + 1, nextOlSpanEnd);
                        olSpan.setTotal(total);
                    } else if (spanEnd == ae) {
                        // 该段在list尾部
                        int lastOlSpanStart = s.getSpanStart(span);
                        s.removeSpan(span);
                        OrderedListSpan preOlSpan = new OrderedListSpan();
                        s.setSpan(preOlSpan, lastOlSpanStart, as - 1, getParaSpanType());
                        // The remaining part keeps its numbers, so its count is its marker count.
                        preOlSpan.setTotal(s.getSpans(lastOlSpanStart, as - 1, ListIndicatorSpan.class).length);
                    } else {
                        // 该段在list中部
                        int preSpanStart = s.getSpanStart(span);
                        int nextSpanEnd = s.getSpanEnd(span);
                        int ts = s.getSpanEnd(alignmentSpan);
                        s.removeSpan(span);

                        OrderedListSpan preOlSpan = new OrderedListSpan();
                        s.setSpan(preOlSpan, preSpanStart, as - 1, getParaSpanType());
                        int preTotal = s.getSpans(preSpanStart, as - 1, ListIndicatorSpan.class).length;
                        preOlSpan.setTotal(preTotal);

                        OrderedListSpan nextOlSpan = new OrderedListSpan();
                        s.setSpan(nextOlSpan, ts + 1, nextSpanEnd, getParaSpanType());
                        int total = updateListNumberIndicators(s, ts + 1, nextSpanEnd);
                        nextOlSpan.setTotal(total);
                    }
                } else if (formatBarView.isListBullet()) {
                    s.removeSpan(span);
                    UnorderedListSpan ulSpan = new UnorderedListSpan();
                    s.setSpan(ulSpan, spanStart, spanEnd, getParaSpanType());
                    // Numbers become bullets; the space after each marker stays, so "2. " becomes
                    // "• ".
                    updateListIndicatorsFromNumberToBullet(s, spanStart, spanEnd);
                }
            }
        }
    }

    /**
     * Inserts "• " at start with the watcher detached, so the insertion is not handled as typing.
     * The marker span covers only the bullet, excluding the space, and is exclusive so text typed
     * beside it does not join it; start 4 gives span [4,5) and returns 5.
     */
    public int insertBullet(Editable editable, int start) {
        int end = start + BULLET_CHAR.length() - 1;
        removeTextChangedListener(textWatcher);
        editable.insert(start, BULLET_CHAR);
        addTextChangedListener(textWatcher);
        editable.setSpan(new ListIndicatorSpan(), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return end;
    }

    public int insertNumberBullet(Editable editable, int start, int total) {
        // For count 12 the text is "12. ", so end is start + 3, the marker span covers "12." and
        // the returned index is the space.
        int end = start + (String.valueOf(total) + ". ").length() - 1;
        removeTextChangedListener(textWatcher);
        editable.insert(start, String.valueOf(total) + ". ");
        addTextChangedListener(textWatcher);
        editable.setSpan(new ListIndicatorSpan(), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return end;
    }

    /**
     * Deletes the text from start to end without running the watcher, so removing a marker is not
     * treated as a backspace.
     */
    private void deleteListIndicator(Editable editable, int start, int end) {
        removeTextChangedListener(textWatcher);
        editable.delete(start, end);
        addTextChangedListener(textWatcher);
    }

    /**
     * Rewrites the numbers of every marker in [start, end] to 1, 2, 3 and so on, in the order
     * getSpans returns them, and returns how many were found, 0 when none.
     */
    public int updateListNumberIndicators(Editable s, int start, int end) {
        int total = 1;
        removeTextChangedListener(textWatcher);
        ListIndicatorSpan[] listIndicatorSpans = s.getSpans(start, end,
                ListIndicatorSpan.class);
        for (ListIndicatorSpan listIndicatorSpan : listIndicatorSpans) {
            int spanStart = s.getSpanStart(listIndicatorSpan);
            int spanEnd = s.getSpanEnd(listIndicatorSpan);
            // spanEnd - 1 leaves the '.' in place, so only the digits change: "7." with span [s,
            // s+2) has [s, s+1) replaced by "1".
            s.replace(spanStart, spanEnd - 1, String.valueOf(total));
            total++;
        }
        addTextChangedListener(textWatcher);

        return total - 1;
    }

    /**
     * Replaces each bullet marker in the range with "1.", "2." and so on, keeping the space that
     * follows it, and returns the number of markers replaced.
     */
    public int updateListIndicatorsFromBulletToNumber(Editable s, int start,
                                                      int end) {
        int total = 1;
        removeTextChangedListener(textWatcher);
        ListIndicatorSpan[] listIndicatorSpans = s.getSpans(start, end,
                ListIndicatorSpan.class);
        for (ListIndicatorSpan listIndicatorSpan : listIndicatorSpans) {
            int spanStart = s.getSpanStart(listIndicatorSpan);
            int spanEnd = s.getSpanEnd(listIndicatorSpan);
            s.replace(spanStart, spanEnd, String.valueOf(total) + ".");
            total++;
        }
        addTextChangedListener(textWatcher);

        return total - 1;
    }

    /**
     * Replaces each numbered marker in the range with a bare bullet; the space after it is outside
     * the span and stays.
     */
    public void updateListIndicatorsFromNumberToBullet(Editable s, int start, int end) {
        removeTextChangedListener(textWatcher);
        ListIndicatorSpan[] listIndicatorSpans = s.getSpans(start, end, ListIndicatorSpan.class);
        for (ListIndicatorSpan listIndicatorSpan : listIndicatorSpans) {
            int spanStart = s.getSpanStart(listIndicatorSpan);
            int spanEnd = s.getSpanEnd(listIndicatorSpan);
            s.replace(spanStart, spanEnd, BULLET_CHAR_NO_SPACE);
        }
        addTextChangedListener(textWatcher);
    }

    /**
     * Applies the bar's color to the selection or, with only a cursor, to the word around it.
     */
    private void toggleColor() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        // A backward selection has start after end; swapping keeps every range below ordered.
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }
        // The selection is set again after SpanUtils changes the spans, so it stays on the same
        // text.
        if (start < end) {
            SpanUtils.toggleColor(getText(), start, end, formatBarView);
            setSelection(start, end);
        } else {
            // Words are bounded by spaces only: in "hello world" with the cursor at 8, start is 6
            // and end is 11, so "world" is colored.
            int wordStart = getWordStart(start);
            int wordEnd = getWordEnd(end);
            if (wordStart < wordEnd) {
                // A cursor at a word's start divides spans at the cursor instead of coloring the
                // word.
                if (wordStart != start) {
                    SpanUtils.toggleColor(getText(), wordStart, wordEnd,
                            formatBarView);
                } else {// 未选择文字，且当前位置和已有Span的起始位置相同，分割该Span
                    SpanUtils.divideSpans(getSelectionStart(), getText());
                }
            }
        }
    }

    /**
     * Unlike the other toggles, an empty range is passed on as it is, and SpanUtils decides what
     * it covers.
     */
    private void toggleAlignment() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }
        SpanUtils.toggleAlignment(getText(), start, end, formatBarView);
    }

    /**
     * Same selection and word rules as toggleColor, with style being STYLE_BOLD, STYLE_ITALIC or
     * STYLE_UNDERLINED and isActivated the new state.
     */
    private void toggleStyle(int style, boolean isActivated) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }

        if (start < end) {
            SpanUtils.toggleStyle(getText(), style, start, end, isActivated);
            setSelection(start, end);
        } else {
            int wordStart = getWordStart(start);
            int wordEnd = getWordEnd(end);
            if (wordStart < wordEnd) {
                if (wordStart != start) {
                    SpanUtils.toggleStyle(getText(), style, wordStart, wordEnd,
                            isActivated);
                } else {// 未选择文字，且当前位置和已有Span的起始位置相同，分割该Span
                    SpanUtils.divideSpans(getSelectionStart(), getText());
                }
            }
        }
    }

    /**
     * Same selection and word rules as toggleColor, with the size taken from the bar by SpanUtils.
     */
    private void toggleSize() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }

        if (start < end) {
            SpanUtils.toggleSize(getText(), start, end, formatBarView);
            setSelection(start, end);
        } else {
            int wordStart = getWordStart(start);
            int wordEnd = getWordEnd(end);
            if (wordStart < wordEnd) {
                if (wordStart != start) {
                    SpanUtils.toggleSize(getText(), wordStart, wordEnd,
                            formatBarView);
                } else {// 未选择文字，且当前位置和已有Span的起始位置相同，分割该Span
                    SpanUtils.divideSpans(getSelectionStart(), getText());
                }
            }
        }
    }

    /**
     * Index just after the nearest space before start, or 0 when there is none; newlines do not
     * end a word here.
     */
    private int getWordStart(final int start) {
        CharSequence charSequence = this.getText();
        for (int wordStart = start - 1; wordStart >= 0; wordStart--) {
            if (charSequence.charAt(wordStart) == ' ') {
                return wordStart + 1;
            }
        }
        return 0;
    }

    /**
     * end -1 means no cursor; 0 is returned so that wordStart < wordEnd fails in the callers.
     */
    private int getWordEnd(final int end) {
        if (end == -1) {
            return 0;
        }

        CharSequence charSequence = this.getText();
        int wordEnd = end;
        int length = charSequence.length();
        for (; wordEnd < length; wordEnd++) {
            if (charSequence.charAt(wordEnd) == ' ') {
                return wordEnd;
            }
        }

        return length;
    }

    /**
     * Replaces all content from HTML. The watcher is detached for the whole load and both flags
     * are reset, so loading never runs the edit handlers. html must not be null.
     */
    public void setTextHTML(String html) {
        orgTextHtml = html;
        removeTextChangedListener(textWatcher);

        mIsBackspace = false;
        mIsNewLine = false;

        Editable text = getEditableText();
        // Spans are cleared as well as the text, so nothing from the old content carries over.
        text.clearSpans();
        text.clear();

        // Empty content still gets a zero-length paragraph and a normal alignment span at 0; both
        // are inclusive, so the first typed text falls inside them.
        if (html.isEmpty()) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.setSpan(new ParagraphSpan(), 0, 0,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(
                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, 0,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            setText(builder);
        } else {
            // Non-empty HTML is parsed by HtmlFormatHandler.fromHtml, which builds the spans.
            setText(HtmlFormatHandler.fromHtml(html, true));
        }
        addTextChangedListener(textWatcher);
    }

    /**
     * Converts the current content to HTML; empty text and a lone space both give "", so callers
     * can test for an empty editor with isEmpty.
     */
    public String getTextHTML() {
        Editable editable = getText();
        String html;
        String str = editable.toString();
        boolean isNoText = str.isEmpty() || str.equals(" ");
        if (isNoText) {
            html = "";
        } else {
            html = HtmlFormatHandler.toHtml(editable);
        }
        return html;
    }

    /**
     * Keeps the cursor off list markers and then lets SpanUtils update the bar for the new
     * selection; without a bar nothing happens.
     */
    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        Editable s = getText();

        if (formatBarView != null) {
            // -1 means no selection, and then no marker check is made.
            if (selStart >= 0) {
                // 光标落在列表符号上时，移到符号之后
                ListIndicatorSpan[] listIndicatorSpans = s.getSpans(
                        selStart - 1, selStart + 1, ListIndicatorSpan.class);
                // A marker just before, at or after the cursor moves it to one past the marker's
                // end, past the trailing space: with "• item" and marker [0,1), a cursor at 0 or 1
                // moves to 2.
                if (listIndicatorSpans != null && listIndicatorSpans.length > 0) {
                    int spanEnd = s.getSpanEnd(listIndicatorSpans[0]);
                    // Returns without updating the bar for the old position.
                    setSelection(spanEnd + 1);
                    return;
                }
            }

            SpanUtils.onSelectionChanged(s, selStart, selEnd, formatBarView);

        }
    }

    /**
     * Saves the content as HTML next to the parent state, so spans survive recreation by being
     * rebuilt from it.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.htmlStr = getTextHTML();
        return ss;
    }

    /**
     * State of another type goes straight to the parent.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Runs after the parent restore, so the content rebuilt from HTML replaces whatever text
        // the parent restored.
        setTextHTML(ss.htmlStr);
    }

    /**
     * On gaining focus the bar listener is installed and the bar refreshed; an editor with no text
     * is reset so it holds the zero-length paragraph and alignment spans that setTextHTML creates.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            initEventListener();
            // A lone space also counts as empty, so it is cleared by this reset.
            if (getTextHTML().isEmpty()) {
                setTextHTML("");
            }
        }
    }

    /**
     * Parcel state adding the HTML text to the parent's saved state.
     */
    static class SavedState extends BaseSavedState {
        String htmlStr;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the order writeToParcel writes: parent fields first, then the HTML string.
         */
        private SavedState(Parcel in) {
            super(in);
            htmlStr = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Must stay in step with the Parcel constructor: parent fields first, then the HTML.
            super.writeToParcel(out, flags);
            out.writeString(htmlStr);
        }

        /**
         * Required by Parcelable so the system can rebuild SavedState from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * For paste, the clipboard's first item is replaced with its plain text before the normal
     * paste runs, so pasted content carries no formatting spans; other menu items pass straight
     * through.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // 粘贴前把剪贴板内容转为纯文本
            ClipData clip = clipboard.getPrimaryClip();
            // An empty clipboard, or a first item without text, is left alone and the paste
            // proceeds as normal.
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence clipText = clip.getItemAt(0).getText();
                if (clipText != null) {
                    // This replaces the clipboard's content itself, so later pastes anywhere get
                    // the plain-text version too.
                    clipboard.setPrimaryClip(ClipData.newPlainText("cram.rich.edit.text",
                            clipText.toString()));
                }
            }
        }
        // The parent performs the paste, reading the clipboard as it now stands.
        return super.onTextContextMenuItem(id);
    }

    /**
     * Bullet followed by a space, two characters; insertBullet puts the marker span only on the
     * bullet.
     */
    public static final String BULLET_CHAR = "\u2022 ";
    /**
     * Bare bullet used when an existing marker is rewritten and its trailing space is already in
     * the text.
     */
    public static final String BULLET_CHAR_NO_SPACE = "\u2022";

    /**
     * Style ids passed through toggleStyle to SpanUtils.toggleStyle.
     */
    public static final int STYLE_BOLD = 0;
    public static final int STYLE_ITALIC = 1;
    public static final int STYLE_UNDERLINED = 2;
}
