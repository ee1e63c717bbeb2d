package io.studymode.cram.richtext;

/**
 * Marks a list item's text after its indicator and space, written as li. Not a WrapSpan, for the
 * same reason as ListIndicatorSpan.
 */
public class ListContentSpan {
}
