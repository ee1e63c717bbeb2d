/*
 * Edits a set's title, subject, description, public or private access, and front, back and hint
 * languages, starting from set JSON stored in shared preferences. Language choices go through
 * LangPickerActivity: startLangPicker writes the side and current index to preferences, and
 * onResume reads the picked index back for that side. The done button calls
 * saveSetInfoToCurrentData. In state 3 that method creates an offline set in the database and
 * moves on to NewSetEditActivity. Otherwise it writes the edited JSON back to preferences and
 * finishes.
 */
package io.studymode.cram.activity;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.studymode.cram.R;

import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.dialog.SimpleDialogFragment;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.SwitchView;

public class SetEditInfoActivity extends AppCompatActivity {
	/**
	 * The set parsed from the preference JSON. It is null when that string is empty, and saving
	 * then builds a new SetData.
	 */
	private SetData set;
	
	private OpenSansEditText titleEt;
	private OpenSansEditText subjectEt;
	private OpenSansEditText descriptionEt;
	
	private SwitchView setAccessSwitchView;
	
	private RelativeLayout frontLangBtn;
	/**
	 * These hold indices into both languages and languagesCode. The initial 31 is replaced in
	 * onCreate by the default_lang_pos resource, then by any matching code found on the set.
	 */
	private int frontLangChoice = 31;
	private OpenSansTextView frontLangTv;
	
	private RelativeLayout backLangBtn;
	private int backLangChoice = 31;
	private OpenSansTextView backLangTv;
	
	private RelativeLayout hintLangBtn;
	private int hintLangChoice = 31;
	private OpenSansTextView hintLangTv;
	
	/**
	 * The code treats these as parallel arrays: a display name and its language code share an
	 * index, so one choice index serves both.
	 */
	private String languages[];
	private String languagesCode[];
	
	/**
	 * Defaults to public when there is no set or no access value. Any stored access other than
	 * "public" makes it private.
	 */
	private boolean isPublic = true;
	
	private RelativeLayout langTipLayout;
	
	private InputMethodManager imm;
	
	/**
	 * Used as the off-screen Y position when sliding the language tip panel in and out.
	 */
	private int screenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_edit_info);
		imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight(); // deprecated
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        View actionBarView = getLayoutInflater().inflate(
        		R.layout.action_bar_set_edit_info, null);
        actionBar.setCustomView(actionBarView);
        
        languages = getResources().getStringArray(R.array.languages_array);
        
        frontLangChoice = getResources().getInteger(R.integer.default_lang_pos);
        backLangChoice = frontLangChoice ;
        hintLangChoice = frontLangChoice ;
		
		frontLangBtn = (RelativeLayout) findViewById(R.id.front_lang_btn);
		frontLangBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLangPicker(0, frontLangChoice);
			}
		});
		
		backLangBtn = (RelativeLayout) findViewById(R.id.back_lang_btn);
		backLangBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLangPicker(1, backLangChoice);
			}
		});
		
		hintLangBtn = (RelativeLayout) findViewById(R.id.hint_lang_btn);
		hintLangBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLangPicker(2, hintLangChoice);
			}
		});
		
		frontLangTv = (OpenSansTextView) findViewById(R.id.front_lang_tv);
		backLangTv = (OpenSansTextView) findViewById(R.id.back_lang_tv);
		hintLangTv = (OpenSansTextView) findViewById(R.id.hint_lang_tv);
		
		titleEt = (OpenSansEditText) findViewById(R.id.set_info_title_et);
		subjectEt = (OpenSansEditText) findViewById(R.id.set_info_subject_et);
		descriptionEt = (OpenSansEditText) findViewById(R.id.set_info_description_et);
		
		langTipLayout = (RelativeLayout) findViewById(R.id.lang_tip_layout);
		langTipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideLangTipLayout();
			}
		});
		
		RelativeLayout langTipBtn = (RelativeLayout) findViewById(R.id.lang_tip_btn);
		langTipBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show the langTipLayout
				imm.hideSoftInputFromWindow(titleEt.getWindowToken(), 0);
				
				// The panel is placed just below the screen and made transparent, then animated up
				// to y=0 while fading in. The no-op listener replaces the hide listener, so that
				// listener's GONE does not fire when this show animation ends.
				langTipLayout.setY(screenHeight);
				langTipLayout.setAlpha(0f);
				langTipLayout.setVisibility(View.VISIBLE);
				langTipLayout.animate().setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {}

					@Override
					public void onAnimationEnd(Animator animation) {}

					@Override
					public void onAnimationCancel(Animator animation) {}
					@Override
					public void onAnimationRepeat(Animator animation) {}
				}).y(0).alpha(1f).start();
			}
		});
		
		Gson gson = new GsonBuilder().create();
		
		// With the empty-string default, Gson returns null and the fields stay blank.
		String str = SharedPrefs.getInstance().getString("cram.current.studying.set.data.in.edit", "");
		AppLog.d("Set data in json " + str);
		
		set = gson.fromJson(str, SetData.class);
		
		if (set != null) {
			if (StrUtils.isValid(set.getTitle())) {
				titleEt.setText(set.getTitle());
			}
			if (StrUtils.isValid(set.getSubject())) {
				subjectEt.setText(set.getSubject());
			}
			if (StrUtils.isValid(set.getDescription())) {
				descriptionEt.setText(set.getDescription());
			}
			if (StrUtils.isValid(set.getAccess())) {
				isPublic = set.getAccess().equals("public");
			}
		}
        
        OpenSansTextView cancelButton = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_set_edit_info_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_navigation, R.string.action_back, 0);
				imm.hideSoftInputFromWindow(titleEt.getWindowToken(), 0);
				finish();
			}
		});
        
        OpenSansTextView doneBtn = (OpenSansTextView) actionBarView.findViewById(R.id.action_bar_set_edit_info_done_btn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_navigation, R.string.action_next, 0);
				imm.hideSoftInputFromWindow(titleEt.getWindowToken(), 0);
				saveSetInfoToCurrentData();
			}
		});
        
        // Any value other than 3, including the default 2, leaves the action bar button labels
        // unchanged.
        int state = SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode",
				2);
        // State 3: a new set is being created
		if (state == 3) {
			cancelButton.setText(getString(R.string.common_back_str));
			doneBtn.setText(getString(R.string.common_next_str));
		}
		
		setAccessSwitchView = (SwitchView) findViewById(R.id.set_access_switch_view);
		// The switch is built after isPublic is read from the set, so it opens on the stored
		// access.
		setAccessSwitchView.setView(
				getString(R.string.common_public_str), 
				getString(R.string.common_private_str), 
				new SwitchView.OnClickListener() {
					
					@Override
					public void onClick(boolean isLeft, int toggle) {
						// The left side of the switch means public.
						isPublic = isLeft;
						GaTracker.sendAccessEvent(isPublic);
					}
				}, isPublic,
				0);
		
		languagesCode = getResources().getStringArray(R.array.languages_code_array);
		
		// Matches each stored language code to its index. A code not in the array leaves that side
		// at the default position. A code appearing twice leaves the last matching index.
		if (set != null) {
			for (int i = 0 ; i < languagesCode.length ; i++) {
				if (languagesCode[i].equals(set.getLangFront())) {
					frontLangChoice = i;
				}
				if (languagesCode[i].equals(set.getLangBack())) {
					backLangChoice = i;
				}
				if (languagesCode[i].equals(set.getLangHint())) {
					hintLangChoice = i;
				}
			}
		}
		
		frontLangTv.setText(languages[frontLangChoice]);
		backLangTv.setText(languages[backLangChoice]);
		hintLangTv.setText(languages[hintLangChoice]);
		
		// Clears the picker side so the onResume that follows onCreate does not apply a choice
		// left from an earlier visit.
		SharedPrefs.getInstance().putInt("cram.lang.picker.side", -1);
		
		GaTracker.sendSetInfoMultiHits(
				isPublic, 
				languages[frontLangChoice], 
				languages[backLangChoice], 
				languages[hintLangChoice]);
	}
	
	/**
	 * Requires a non-empty title. Otherwise only an alert dialog is shown and nothing is saved.
	 */
	private void saveSetInfoToCurrentData() {
		String newTitle = titleEt.getText().toString();
		if (newTitle != null && !newTitle.isEmpty()) {
			int state = SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode",
					2);
			
			// For a new set (state 3), a fresh SetData is always built, discarding any data loaded
			// in onCreate.
			if (state == 3 || set == null) {
				set = new SetData();
			}

			set.setTitle(newTitle);
			
			// When StrUtils.isValid rejects the subject or description text, the set keeps its
			// previous value rather than clearing it.
			String newSubject = subjectEt.getText().toString();
			if (StrUtils.isValid(newSubject)) {
				set.setSubject(newSubject);
			}
			
			String newDescription = descriptionEt.getText().toString();
			if (StrUtils.isValid(newDescription)) {
				set.setDescription(newDescription);
			}
			
			if (isPublic) {
				set.setAccess("public");
			} else {
				set.setAccess("private");
			}
			
			set.setLangFront(languagesCode[frontLangChoice]);
			set.setLangBack(languagesCode[backLangChoice]);
			set.setLangHint(languagesCode[hintLangChoice]);
			
			state = SharedPrefs.getInstance().getInt("cram.current.set.state.is.in.set.edit.mode",
					2);

			if (state == 3) {
				// -- Create new newSetId and save created set into db first
				String newSetId = DatabaseHandler.getInstance().createNewOffLineSet(set);
				
				// -- set the studying set id
				SharedPrefs.getInstance().putString("cram.current.studying.set.id", newSetId);
				// -- set studying set state
				SharedPrefs.getInstance().putInt("cram.current.set.state.is.in.set.edit.mode",
						2);
				
				// The state was reset to 2 just above, so a later visit to this screen treats the
				// saved set as existing.
				Intent intent = new Intent(this, NewSetEditActivity.class);
				startActivity(intent);
				finish();
			} else {
				// In edit mode, the updated set goes back under the same preference key it was
				// read from. Nothing is written to the database on this path.
				Gson gson = new GsonBuilder().create();
				String jsonString = gson.toJson(set, SetData.class);

				SharedPrefs.getInstance().putString(
						"cram.current.studying.set.data.in.edit", jsonString);

				finish();
			}
		} else {
			SimpleDialogFragment
					.getInstance(
							0,
							"",
							getResources().getString(
									R.string.simple_alert_empty_set_title_str))
					.show(this.getSupportFragmentManager(), "SimpleDialogFragment");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Side 0, 1 or 2 maps to front, back or hint, and -1 means no pick is pending. The side is
		// not reset here, so each resume reapplies the last stored choice to that side.
		int side = SharedPrefs.getInstance().getInt("cram.lang.picker.side", -1);
		if (side == 0) {
			frontLangChoice = SharedPrefs.getInstance().getInt("cram.lang.picker.choice", 0);
			frontLangTv.setText(languages[frontLangChoice]);
			
			GaTracker.sendEvent(R.string.cat_features, R.string.action_set_lang_front, languages[frontLangChoice]);
		} else if (side == 1) {
			backLangChoice = SharedPrefs.getInstance().getInt("cram.lang.picker.choice", 0);
			backLangTv.setText(languages[backLangChoice]);
			
			GaTracker.sendEvent(R.string.cat_features, R.string.action_set_lang_back, languages[backLangChoice]);
		} else if (side == 2) {
			hintLangChoice = SharedPrefs.getInstance().getInt("cram.lang.picker.choice", 0);
			hintLangTv.setText(languages[hintLangChoice]);
			
			GaTracker.sendEvent(R.string.cat_features, R.string.action_set_lang_hint, languages[hintLangChoice]);
		}
	}
	
	/**
	 * Stores which side is being picked and its current index. The picked index comes back through
	 * the choice key in onResume.
	 */
	private void startLangPicker(int side, int choice) {
		SharedPrefs.getInstance().putInt("cram.lang.picker.side", side);
		SharedPrefs.getInstance().putInt("cram.lang.picker.choice", choice);
		
		Intent intent = new Intent(this,
				LangPickerActivity.class);
		startActivity(intent);
		
		overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
	}
	
	@Override
	public void onBackPressed() {
		// While the tip panel is showing, Back closes it. Only a press made once the panel is gone
		// leaves the screen.
		if (langTipLayout.getVisibility() == View.VISIBLE) {
			hideLangTipLayout();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Slides the panel below the screen while fading it out. It becomes GONE only when the
	 * animation ends, so onBackPressed still sees it as visible until then.
	 */
	private void hideLangTipLayout() {
		langTipLayout.animate().setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				langTipLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}
		}).y(screenHeight).alpha(0f).start();
	}
}
