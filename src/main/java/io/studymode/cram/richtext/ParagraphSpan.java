package io.studymode.cram.richtext;

/**
 * A plain paragraph, written as p.
 */
public class ParagraphSpan extends WrapSpan {
}
