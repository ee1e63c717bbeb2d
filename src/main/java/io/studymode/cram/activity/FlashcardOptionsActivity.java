/*
 * Shows flashcard display options: a switch bound to the auto-size preference, which is written on
 * every toggle, and a button that opens AutoPlayTimerActivity and whose label shows the stored
 * auto-play time.
 */
package io.studymode.cram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.studymode.cram.R;

import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.view.OpenSansTextView;

public class FlashcardOptionsActivity extends RootActivity {
    private OpenSansTextView autoPlayBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashcard_options);

        SwitchCompat autoSizeSwitch = findViewById(R.id.auto_size_switch);
        // The switch value is set before its listener is attached, so this initial value is not
        // written straight back to preferences.
        autoSizeSwitch.setChecked(SharedPrefs.getInstance().isAutoSizeOn());

        autoSizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPrefs.getInstance().setAutoSizeOn(isChecked);
            }
        });

        autoPlayBtn = findViewById(R.id.auto_play_btn);
        autoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FlashcardOptionsActivity.this, AutoPlayTimerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label is refreshed on every resume rather than in onCreate, so it shows the stored
        // time again after the user returns from the timer screen.
        autoPlayBtn.setText(getString(R.string.flashcard_options_auto_play, SharedPrefs.getInstance().getAutoPlayTime()));
    }
}
