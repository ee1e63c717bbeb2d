package io.studymode.cram.richtext;

/**
 * A bullet list over all of its items, written as ul.
 */
public class UnorderedListSpan extends WrapSpan {
}
