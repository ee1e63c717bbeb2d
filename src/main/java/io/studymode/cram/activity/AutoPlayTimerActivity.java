/*
 * Lets the user pick an auto-play interval of 1 to 10 seconds on a number picker. The picker and
 * the label beside it both start from the value stored in SharedPrefs.
 */
package io.studymode.cram.activity;

import android.os.Bundle;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.studymode.cram.R;

import io.studymode.cram.prefs.SharedPrefs;

/**
 * Picks the auto-play time: the seconds ViewCardActivity waits between auto-play steps.
 */
public class AutoPlayTimerActivity extends RootActivity {
    private static final int MIN_SECONDS = 1, MAX_SECONDS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_play_timer);

        final TextView timeTv = findViewById(R.id.auto_play_time_tv);
        NumberPicker picker = findViewById(R.id.auto_play_time_picker);
        picker.setMinValue(MIN_SECONDS);
        picker.setMaxValue(MAX_SECONDS);
        int time = SharedPrefs.getInstance().getAutoPlayTime();
        picker.setValue(time);
        timeTv.setText(getString(R.string.flashcard_options_auto_play, time));
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Each step is written to SharedPrefs at once, so there is no separate save when
                // the screen closes.
                SharedPrefs.getInstance().setAutoPlayTime(newVal);
                timeTv.setText(getString(R.string.flashcard_options_auto_play, newVal));
            }
        });
    }
}
