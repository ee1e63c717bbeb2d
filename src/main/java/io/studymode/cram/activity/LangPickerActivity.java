/*
 * Lets the user pick a language for one card side, reading which side and the current choice from
 * SharedPrefs and writing the tapped list position back as the new choice. Side 0, 1 and 2 select
 * front, back and hint labels and toolbar colors. Every way out finishes with the same
 * top_in/bottom_out transition, and only a list tap changes the stored choice.
 */
package io.studymode.cram.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.studymode.cram.R;

import io.studymode.cram.adapter.LanguageBaseAdapter;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.view.OpenSansTextView;

public class LangPickerActivity extends AppCompatActivity {

    public LangPickerActivity() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
        // Applies the closing transition that the toolbar and list exits also use.
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang_picker);

        // Both values default to 0: the front side and the first language.
        int side = SharedPrefs.getInstance().getInt("cram.lang.picker.side", 0);
        int choice = SharedPrefs.getInstance().getInt("cram.lang.picker.choice", 0);

        Toolbar toolbar = findViewById(R.id.lang_picker_toolbar);
        setSupportActionBar(toolbar);
        OpenSansTextView sideTv = findViewById(R.id.action_bar_lang_picker_side_tv);
        OpenSansTextView addSideTv = findViewById(R.id.action_bar_lang_picker_add_side_tv);
        OpenSansTextView langTv = findViewById(R.id.action_bar_lang_picker_lang_tv);

        switch (side) {
            case 0 :
                sideTv.setText(getString(R.string.common_front_str));
                addSideTv.setText(getString(R.string.common_term_str));
                toolbar.setBackgroundResource(R.color.lang_picker_front_side);
                break;

            case 1 :
                sideTv.setText(getString(R.string.common_back_str));
                addSideTv.setText(getString(R.string.common_definition_str));
                toolbar.setBackgroundResource(R.color.lang_picker_back_side);
                break;

            case 2 :
                sideTv.setText(getString(R.string.common_hint_str));
                addSideTv.setText(getString(R.string.common_third_side_str));
                toolbar.setBackgroundResource(R.color.lang_picker_hint_side);
                break;

            // Any other side value leaves both labels and the toolbar color at their layout
            // defaults.
            default :
                break;
        }

        // choice indexes R.array.languages_array, so a stored value outside that array would not
        // resolve.
        langTv.setText(getResources().getStringArray(R.array.languages_array)[choice]);

        // Tapping the toolbar closes the picker without saving a choice.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

        // The adapter receives the current choice, so the list can mark it.
        LanguageBaseAdapter adapter = new LanguageBaseAdapter(this, choice);
        ListView listView = findViewById(R.id.lang_picker_list_view);
        listView.setAdapter(adapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position becomes the choice read back on the next open, and is then
                // shown from languages_array.
                SharedPrefs.getInstance().putInt("cram.lang.picker.choice", position);
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });
    }

}
