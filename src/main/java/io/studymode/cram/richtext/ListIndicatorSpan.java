package io.studymode.cram.richtext;

/**
 * Marks a list item's bullet or "N." text, without the space after it. Not a WrapSpan:
 * RichEditText counts the WrapSpans around the cursor to find the blocks alone.
 */
public class ListIndicatorSpan {
}
