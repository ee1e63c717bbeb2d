package io.studymode.cram.richtext;

import android.text.style.ParagraphStyle;

/**
 * Marks a block of the editor's text: a paragraph or a whole list. RichEditText sets these
 * INCLUSIVE_INCLUSIVE between newlines, so text typed at either edge joins the block.
 */
public abstract class WrapSpan implements ParagraphStyle {
}
