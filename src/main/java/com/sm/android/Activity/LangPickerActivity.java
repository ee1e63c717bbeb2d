/*
 * Shows a full-screen list for choosing the language of one card side and saves the pick in shared
 * preferences. On creation it reads two stored values: which side is being edited (0 front, 1
 * back, 2 hint) and the current language index. It then labels and colours a custom action bar to
 * match and gives the index to the list adapter. Choosing a row overwrites the stored index and
 * closes the screen. Tapping the bar or pressing back closes without saving, so the caller must
 * read the stored choice after this activity finishes.
 */
package com.sm.android.Activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.sm.android.Adapter.LanguageBaseAdapter;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

public class LangPickerActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang_picker);

        // Find out which side of the card the user is currently editing
        int side = SharedPrefs.getInstance().getInt("cram.lang.picker.side", 0);
        // Index of the currently chosen language
        int choice = SharedPrefs.getInstance().getInt("cram.lang.picker.choice", 0);

        // The stock title, logo, home and up controls are all hidden so that only the inflated
        // custom view appears in the bar.
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        View actionBarView = getLayoutInflater().inflate(R.layout.action_bar_lang_picker, null);
        OpenSansTextView sideTv = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_lang_picker_side_tv);
        OpenSansTextView addSideTv = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_lang_picker_add_side_tv);
        OpenSansTextView langTv = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_lang_picker_lang_tv);
        RelativeLayout actionBarBg = (RelativeLayout) actionBarView.findViewById(R.id.action_bar_lang_picker_bg);

        // Configure action bar, tint color, text differently depending on side
        switch (side) {
		    case 0: // front side
                sideTv.setText(getString(R.string.common_front_str));
                addSideTv.setText(getString(R.string.common_term_str));
                actionBarBg.setBackgroundResource(R.color.lang_picker_front_side);
                break;
		    case 1: // back side
                sideTv.setText(getString(R.string.common_back_str));
                addSideTv.setText(getString(R.string.common_definition_str));
                actionBarBg.setBackgroundResource(R.color.lang_picker_back_side);
                break;
		    case 2: // hint side
                sideTv.setText(getString(R.string.common_hint_str));
                addSideTv.setText(getString(R.string.common_third_side_str));
                actionBarBg.setBackgroundResource(R.color.lang_picker_hint_side);
                break;
        }

        final String[] languages = getResources().getStringArray(R.array.languages_array);
        // The stored choice is used directly as an index into the language array, so it must lie
        // inside its bounds; the default 0 shows the first entry.
        langTv.setText(languages[choice]);

        // Tapping anywhere on the bar background acts as cancel: the screen closes and no new
        // choice is written.
        actionBarBg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });

        actionBar.setCustomView(actionBarView);

        LanguageBaseAdapter languageBaseAdapter = new LanguageBaseAdapter(this, choice);
        ListView listView = (ListView) findViewById(R.id.lang_picker_list_view);
        listView.setAdapter(languageBaseAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save user language choice
                SharedPrefs.getInstance().putInt("cram.lang.picker.choice", position);
                finish();
                overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then applies the same top-in, bottom-out transition that
        // the other two close paths use.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }
}
