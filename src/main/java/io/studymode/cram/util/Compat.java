/*
 * Picks the newer Android API or its deprecated older form, based on the device's SDK level.
 */
package io.studymode.cram.util;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.core.content.ContextCompat;

public class Compat {

    @SuppressWarnings("deprecation")
    public static void setViewBackground(final View view, final int drawableResId) {
        // setBackground exists from JELLY_BEAN onward; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(ContextCompat.getDrawable(view.getContext(), drawableResId));
        } else {
            view.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(), drawableResId));
        }
    }

    @SuppressWarnings("deprecation")
    public static void ttsSpeak(TextToSpeech textToSpeech, String text) {
        // From LOLLIPOP, speak takes a Bundle and an utterance id. QUEUE_FLUSH drops any speech
        // already queued before speaking this text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
        }
    }
}
