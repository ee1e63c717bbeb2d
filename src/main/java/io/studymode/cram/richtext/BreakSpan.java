/*
 * A character span that leaves the text paint unchanged when drawn.
 */
package io.studymode.cram.richtext;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class BreakSpan extends CharacterStyle {
    @Override
    public void updateDrawState(TextPaint tp) {
        // apply no style
    }
}
