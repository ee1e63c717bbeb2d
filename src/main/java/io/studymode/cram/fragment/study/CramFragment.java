/*
 * Runs a cram study session over one card set: it loads the set's cards and a CramTable of
 * buckets, builds a list with two view entries per card in the current round's order, and moves
 * each answered card through cramTable as right or wrong. The sliding panel, light, audio and tip
 * controls change fields and preferences; handleUI shows the controls for the current
 * currentUImode. Position in the round is tracked by progressViewCurrentPoint against
 * progressViewMaxPoint, and currentCardIndex points into the two-per-card list, so these values
 * must change together. On pause the settings are written as StudyMode JSON and the order, bucket
 * and round results go to StudyPrefs, which lets onCreateView resume mid-round. Round ends, the
 * end of the session, edit requests, start-over requests and light changes are reported to the
 * hosting activity through OnListener, and an index error makes the host restart the session.
 */
package io.studymode.cram.fragment.study;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.studymode.cram.R;

import io.studymode.cram.base.CardViewData;
import io.studymode.cram.base.StudyMode;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.dialog.CardViewDialogFragment;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SysPrefs;
import io.studymode.cram.studyprocess.CramTable;
import io.studymode.cram.studyprocess.ListUtil;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.AudioLoader;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.CardResultView;
import io.studymode.cram.view.ChoiceView;
import io.studymode.cram.view.CramBarView;
import io.studymode.cram.view.MemorizeLayout;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.SlidingUpPanelLayout;
import io.studymode.cram.view.SwitchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The fragment also serves as the click listener for the three SwitchViews in the sliding panel;
 * onClick tells them apart by the type number given in setView.
 */
public class CramFragment extends Fragment
		implements
			SwitchView.OnClickListener {
	/**
	 * Host callback, set in onAttach. Almost every user action ends in a call on it, so the
	 * fragment needs an attached host that implements OnListener.
	 */
	private OnListener mListener;
	private View rootView;
	private LinearLayout panel;
	private SlidingUpPanelLayout slidingUpPanelLayout;
	private SwitchView cardOrderSwitchView;
	private SwitchView studyTypeSwitchView;
	private SwitchView displayTypeSwitchView;
	private OpenSansTextView memorizeNoteTv;
	private ChoiceView caseChoiceView;
	private ChoiceView punctuationChoiceView;
	private ChoiceView spacesChoiceView;
	private ChoiceView stuffParenthesesChoiceView;
	private ImageView startOverBtn;
	private ImageView shuffleBtn;
	private ImageView audioBtn;
	private ImageView lightOffBtn;
	private OpenSansTextView thirdTipTv;
	private OpenSansEditText memorizeTextInput;
	private OpenSansTextView nextCardGiveUpBtn;
	private StudyMode cramMode;
	private Gson gson;
	/**
	 * Indices into setCardDatas in study order for the current round; positions below
	 * progressViewCurrentPoint have been answered.
	 */
	private List<Integer> currentCardOrder;
	/**
	 * Holds two entries per position in currentCardOrder, front then back, so the card at position
	 * p uses entries 2p and 2p+1.
	 */
	private ArrayList<CardViewData> cardViewDatas;
	private List<CardData> setCardDatas;
	private MemorizeLayout memorizeLayout;
	private CardResultView cardResultView;
	private CramBarView cramBarView;
	private LinearLayout rightNextCardLayout;
	private LinearLayout yesNoLayout;
	private LinearLayout textInputLayout;
	private LinearLayout tempLayout;
	private ImageView yesCheckIvBtn;
	private ImageView noCheckIvBtn;
	private ImageView clearBtn;
	private OpenSansTextView textInputGiveUpBtn;
	private OpenSansTextView iWasRightBtn;
	private OpenSansTextView nextCardBtn;
	private ImageView lightOnBtn;
	private LinearLayout linearLayout;
	private InputMethodManager imm;
	private OpenSansTextView firstTipTv;
	/**
	 * Tracks whether the hint is showing, as reported by memorizeLayout; it decides what
	 * cacheAndPlayIfAudioOn reads aloud and is saved with the mode.
	 */
	private boolean isCardHintShown;
	private ImageView lightOffAudioBtn;
	private MediaPlayer mediaPlayer;
	private TextToSpeech textToSpeech;
	/**
	 * Set by the start-over button so that the next onPause clears saved mode progress instead of
	 * saving it.
	 */
	private boolean isStartOverRequest = false;
	/**
	 * Once set, onPause stops saving state, so bad data is not written back after the host has
	 * been asked to restart.
	 */
	private boolean isFallBackForSafety = false;

	/**
	 * Number of cards in the current round: half of cardViewDatas.size(), because each card has
	 * two view entries.
	 */
	private int progressViewMaxPoint;
	/**
	 * Cards marked right so far in this round; the wrong count is derived as max minus right.
	 */
	private int progressViewRightPoint = 0;
	/**
	 * Position in currentCardOrder of the card being studied.
	 */
	private int progressViewCurrentPoint = 0;
	private boolean isShuffleOn;
	private boolean isDefaultOrder;
	private boolean isMarkRightWrongType;
	private boolean isFrontFirst;
	private boolean isCaseCheck;
	private boolean isPunctuationCheck;
	private boolean isSpacesCheck;
	private boolean isStuffParenthesesCheck;
	private String currentTextInput = "";
	private String latestTextInput = "";
	/**
	 * Index into cardViewDatas of the side on screen; an even value is a front and an odd value is
	 * a back.
	 */
	private int currentCardIndex;
	private int currentBucketNum = 0;
	private CramTable cramTable;
	// 0: default order, 1: shuffle, 2: alphabetize
	private int cardOrderMode = 0;
	/**
	 * Round results indexed by card index, not by position; each answer sets that card's entry to
	 * 2.
	 */
	private List<Integer> currentRoundResult;
	/**
	 * Selects the layout handleUI shows: 0 before setup, 1 mark right/wrong, 2 and 6 text input, 3
	 * answer shown, 4 typed answer compared, 5 gave up.
	 */
	private int currentUImode = 0;

	public CramFragment() {
	}

	/**
	 * Callbacks the host activity must provide; the fragment itself never changes screens or
	 * starts over, it only asks through these calls.
	 */
	public interface OnListener {
		public void onStartOverRequest();
		public void onStartOverCramForSafety();
		public void onEditCardRequest(String cardId);
		public void onLightOnRequest();
		public void onLightOffRequest();
		public void onHandleBucketResult(int rightScore, int wrongScore,
				int bucketNum, int nextBucketNum);
		public void onFinishCramMode();
	}

	/**
	 * Only an Activity context is cast; if the host does not implement OnListener the cast fails
	 * and is rethrown with a message naming the activity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				mListener = (OnListener) activity;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnListener");
			}
		}
	}

	/**
	 * The order of steps matters: saved settings are read before the panel is wired because the
	 * switches take their initial state from the flags, cramTable must exist before
	 * prepareDataForCramMode reads it, and the view status is applied only after the card list has
	 * been built.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		gson = new GsonBuilder().create();

		// Stores 0 in ModePrefs through putCurrentFragOfCram when the view is created.
		ModePrefs.getInstance().putCurrentFragOfCram(0);
		rootView = inflater.inflate(R.layout.fragment_cram, container, false);
		initView();

		String json = StudyPrefs.getInstance().getCramModeData();
		// Gson returns null for an empty or missing JSON string, so a fresh StudyMode is used with
		// its default settings.
		cramMode = gson.fromJson(json, StudyMode.class);
		if (cramMode == null) {
			cramMode = new StudyMode();
		}
		setCurrentStatusWithStudyMode(cramMode);
		String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
		cramTable = new CramTable(setId, false);

		setSlidingMenuViewListener();

		prepareDataForCramMode();

		setCurrentViewWithStatus();

		GaTracker.sendScreenView(R.string.screen_cram_mode);
		GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder,
				isMarkRightWrongType, isFrontFirst);

		return rootView;
	}

	/**
	 * State is saved on every pause unless a safety fallback happened; a pending start-over
	 * request clears progress instead.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!isFallBackForSafety) {
			saveState(isStartOverRequest);
		}
	}

	/**
	 * The first tip takes priority; the third tip is shown only after the first has been dismissed
	 * and until the panel has been opened or the tip tapped. Both flags default to true, so a
	 * fresh install shows the first tip.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
			firstTipTv.setVisibility(View.VISIBLE);
			thirdTipTv.setVisibility(View.GONE);
		}
		else {
			firstTipTv.setVisibility(View.GONE);
			boolean isThirdTipShown = SysPrefs.getInstance().getBoolean(
					"cram.is.third.tip.show", true);
			if (isThirdTipShown) {
				thirdTipTv.setVisibility(View.VISIBLE);
			}
			else {
				thirdTipTv.setVisibility(View.GONE);
			}
		}

		// Reapplies the saved light mode on each resume; both branches also notify the host.
		if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
			setLightOn();
		}
		else {
			setLightOff();
		}
	}

	/**
	 * A new player and TTS engine are made on every start and freed in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mediaPlayer = new MediaPlayer();
		textToSpeech = new TextToSpeech(getActivity().getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						// TTS starts up asynchronously, so this callback plays the current card
						// once the engine is ready, unless the player is already playing.
						if (status != TextToSpeech.ERROR &&
								mediaPlayer != null && !mediaPlayer.isPlaying()) {
							cacheAndPlay();
						}
					}
				});
	}

	/**
	 * Both engines are released and set to null, and stopPlayingAudio and the TTS callback check
	 * for null, so no call reaches a freed engine after stop.
	 */
	@Override
	public void onStop() {
		if (textToSpeech != null) {
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onStop();
	}

	/**
	 * Looks up every view once; all later methods use these fields and assume onCreateView has
	 * called this first.
	 */
	private void initView() {
		panel = rootView.findViewById(R.id.panel);
		slidingUpPanelLayout = rootView.findViewById(R.id.sliding_layout);
		cardOrderSwitchView = rootView.findViewById(R.id.memorize_study_mode_toggle_btn);
		studyTypeSwitchView = rootView.findViewById(R.id.memorize_study_type_toggle_btn);
		displayTypeSwitchView = rootView.findViewById(R.id.memorize_display_type_toggle_btn);
		memorizeNoteTv = rootView.findViewById(R.id.memorize_note_tv);
		caseChoiceView = rootView.findViewById(R.id.memorize_case_choice_view);
		punctuationChoiceView = rootView.findViewById(R.id.memorize_punctuation_choice_view);
		spacesChoiceView = rootView.findViewById(R.id.memorize_spaces_choice_view);
		stuffParenthesesChoiceView = rootView.findViewById(R.id.memorize_stuff_parentheses_choice_view);
		startOverBtn = rootView.findViewById(R.id.view_control_panel_start_over_btn);
		shuffleBtn = rootView.findViewById(R.id.view_control_panel_shuffle_btn);
		audioBtn = rootView.findViewById(R.id.view_control_panel_atoz_btn);
		lightOffAudioBtn = rootView.findViewById(R.id.light_off_audio_btn);
		lightOffBtn = rootView.findViewById(R.id.view_control_panel_light_btn);
		firstTipTv = rootView.findViewById(R.id.first_tip_tv);
		thirdTipTv = rootView.findViewById(R.id.third_tip_tv);
		memorizeTextInput = rootView.findViewById(
				R.id.memorize_text_input);
		nextCardGiveUpBtn = rootView.findViewById(R.id.memorize_give_up_next_card_btn);
		memorizeLayout = rootView.findViewById(R.id.memorize_card_view_layout);
		linearLayout = rootView.findViewById(R.id.container);
		cardResultView = rootView.findViewById(
				R.id.memorize_card_result_view_layout);
		cramBarView = rootView.findViewById(R.id.memorize_card_view_cram_bar_view);
		rightNextCardLayout = rootView.findViewById(
				R.id.memorize_right_next_card_layout);
		yesNoLayout = rootView.findViewById(R.id.memorize_yes_no_layout);
		textInputLayout = rootView.findViewById(R.id.memorize_text_input_layout);
		yesCheckIvBtn = rootView.findViewById(R.id.memorize_yes_check_iv);
		noCheckIvBtn = rootView.findViewById(R.id.memorize_no_check_iv);
		tempLayout = rootView.findViewById(R.id.memorize_temp_layout);
		clearBtn = rootView.findViewById(R.id.clear_text_btn);
		textInputGiveUpBtn = rootView.findViewById(R.id.text_input_give_up_btn);
		iWasRightBtn = rootView.findViewById(R.id.i_was_right_btn);
		nextCardBtn = rootView.findViewById(R.id.memorize_next_card_btn);
		lightOnBtn = rootView.findViewById(R.id.light_on_btn);
	}

	/**
	 * Light-on colours the answer controls with the app colour, shows the panel, saves the mode
	 * for onResume and handlePanelVisibility, and notifies the host.
	 */
	private void setLightOn() {
		yesCheckIvBtn.setBackgroundColor(ContextCompat.getColor(
				getContext(), R.color.app_primary_dark));
		noCheckIvBtn.setBackgroundColor(ContextCompat.getColor(
				getContext(), R.color.app_primary_dark));
		textInputLayout.setBackgroundColor(ContextCompat.getColor(
				getContext(), R.color.app_primary_dark));
		iWasRightBtn.setBackgroundColor(ContextCompat.getColor(
				getContext(), R.color.app_primary_dark));
		nextCardBtn.setBackgroundColor(ContextCompat.getColor(
				getContext(), R.color.app_primary_dark));
		nextCardGiveUpBtn.setBackgroundColor(ContextCompat.getColor(
				getContext(), R.color.app_primary_dark));
		slidingUpPanelLayout.setVisibility(View.VISIBLE);
		ModePrefs.getInstance().putBoolean("cram.cram.light.status", true);
		mListener.onLightOnRequest();
	}

	/**
	 * Light-off blacks out the same controls, removes the panel and saves false, which
	 * handlePanelVisibility later reads to keep the panel INVISIBLE instead of VISIBLE.
	 */
	private void setLightOff() {
		yesCheckIvBtn.setBackgroundColor(Color.BLACK);
		noCheckIvBtn.setBackgroundColor(Color.BLACK);
		textInputLayout.setBackgroundColor(Color.BLACK);
		iWasRightBtn.setBackgroundColor(Color.BLACK);
		nextCardBtn.setBackgroundColor(Color.BLACK);
		nextCardGiveUpBtn.setBackgroundColor(Color.BLACK);
		slidingUpPanelLayout.setVisibility(View.GONE);
		ModePrefs.getInstance().putBoolean("cram.cram.light.status", false);
		mListener.onLightOffRequest();
	}

	/**
	 * Sets up the sliding panel, its switches and checks, and the control buttons; the switches
	 * and the shuffle and audio icons take their initial state from the flags loaded from
	 * StudyMode.
	 */
	private void setSlidingMenuViewListener() {
		slidingUpPanelLayout.setInterceptingPanelEvents(true);
		slidingUpPanelLayout.setDraggerView(panel,
				getResources().getDimensionPixelSize(R.dimen.sliding_panel_height));
		slidingUpPanelLayout.setShadowDrawable(ContextCompat.getDrawable(getContext(),
				R.drawable.above_shadow), 5);
		slidingUpPanelLayout.setMaxContentHeightRatio(1.0f);
		slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelExpanded(View panel) {
				// Opening the panel by hand also dismisses the third tip for good.
				SysPrefs.getInstance().putBoolean(
						"cram.is.third.tip.show", false);
				thirdTipTv.setVisibility(View.GONE);
			}

			@Override
			public void onPanelCollapsed(View panel) {
			}
		});

		// The switch's true side is default order and the false side alphabetical, matching
		// isDefaultOrder.
		String orderTrueCase = getActivity().getResources().getString(
				R.string.sliding_panel_default_order_str);
		String orderFalseCase = getActivity().getResources().getString(
				R.string.sliding_panel_alphabetize_str);
		// The values 0, 1 and 2 passed here are the typeToggle cases in onClick.
		cardOrderSwitchView.setView(orderTrueCase, orderFalseCase, this,
				isDefaultOrder, 0);

		String studyTypeTrueCase = getActivity().getResources().getString(
				R.string.sliding_panel_mark_right_wrong_str);
		String studyTypeFalseCase = getActivity().getResources().getString(
				R.string.sliding_panel_text_input_str);
		studyTypeSwitchView.setView(studyTypeTrueCase, studyTypeFalseCase,
				this, isMarkRightWrongType, 1);

		String displayTypeTrueCase = getActivity().getResources().getString(
				R.string.sliding_panel_show_front_first_str);
		String displayTypeFalseCase = getActivity().getResources().getString(
				R.string.sliding_panel_back_first_str);
		displayTypeSwitchView.setView(displayTypeTrueCase,
				displayTypeFalseCase, this, isFrontFirst,
				2);

		// The four comparison checks only change their flags here; the flags take effect at the
		// next typed answer in handleTextInputResult and are saved with the mode.
		String caseStr = getActivity().getResources().getString(
				R.string.sliding_panel_case_str);
		caseChoiceView.setView(caseStr, isCaseCheck);
		caseChoiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isCaseCheck = !isCaseCheck;
				caseChoiceView.setCheckView(isCaseCheck);
			}
		});

		String punctuationStr = getActivity().getResources().getString(
				R.string.sliding_panel_punctuation_str);
		punctuationChoiceView.setView(punctuationStr, isPunctuationCheck);
		punctuationChoiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPunctuationCheck = !isPunctuationCheck;
				punctuationChoiceView.setCheckView(isPunctuationCheck);
			}
		});

		String spacesStr = getActivity().getResources().getString(
				R.string.sliding_panel_spaces_str);
		spacesChoiceView.setView(spacesStr, isSpacesCheck);
		spacesChoiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSpacesCheck = !isSpacesCheck;
				spacesChoiceView.setCheckView(isSpacesCheck);
			}
		});

		String stuffParentheses = getActivity().getResources().getString(
				R.string.sliding_panel_stuff_in_parentheses_str);
		stuffParenthesesChoiceView.setView(stuffParentheses,
				isStuffParenthesesCheck);
		stuffParenthesesChoiceView
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isStuffParenthesesCheck = !isStuffParenthesesCheck;
						stuffParenthesesChoiceView
								.setCheckView(isStuffParenthesesCheck);
					}
				});

		startOverBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_features,
						R.string.action_start_over, 1);
				// Set before the host is told, so the onPause that follows clears mode progress in
				// saveState instead of storing the current round.
				isStartOverRequest = true;
				mListener.onStartOverRequest();
			}
		});

		shuffleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning shuffle off goes back to default or alphabetical order, whichever
				// isDefaultOrder says.
				if (isShuffleOn) {
					turnOffShuffle();
				}
				else { // current: shuffle is off
					GaTracker.sendEvent(R.string.cat_settings,
							R.string.action_shuffle, 1);
					turnOnShuffle();
				}
			}
		});

		// The control-panel audio button and the light-off audio button share the same ModePrefs
		// flag, and both toggle it the same way.
		audioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
					turnAudioOff();
				}
				else {
					GaTracker.sendEvent(R.string.cat_settings,
							R.string.action_tts, 1);
					turnAudioOn();
				}
			}
		});

		lightOffAudioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
					turnAudioOff();
				}
				else {
					GaTracker.sendEvent(R.string.cat_settings,
							R.string.action_tts, 1);
					turnAudioOn();
				}
			}
		});

		lightOffBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_settings,
						R.string.action_lights_out, 1);
				setLightOff();
			}
		});

		lightOnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLightOn();
			}
		});

		// Sets the icons to match the restored state, since the toggle methods that normally set
		// them are not called at setup.
		if (isShuffleOn) {
			shuffleBtn
					.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
		}
		else {
			shuffleBtn
					.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
		}
		if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
			audioBtn
					.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
			lightOffAudioBtn
					.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		}
		else {
			audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
			lightOffAudioBtn
					.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		}
	}

	/**
	 * typeToggle is the number given to each SwitchView in setSlidingMenuViewListener: 0 card
	 * order, 1 study type, 2 display side.
	 */
	@Override
	public void onClick(boolean isOn, int typeToggle) {
		switch (typeToggle) {
			case 0: // card order switch
				isDefaultOrder = isOn;

				if (!isOn) {
					GaTracker.sendEvent(R.string.cat_settings,
							R.string.action_alphabetize, 1);
				}

				// While shuffle is on only the flag is stored; the chosen order is applied when
				// shuffle is turned off.
				if (!isShuffleOn) {
					if (isDefaultOrder) {
						turnOnDefaultOrder();
					}
					else {
						turnOnAtoZ();
					}
				}
				break;
			case 1: // study type switch
				isMarkRightWrongType = isOn;

				GaTracker.sendMarkRWSwitchEvent(isOn);

				// Switching the study type resets the screen to plain answering, 1 or 2, dropping
				// any shown answer or result for the current card.
				if (isOn) {
					currentUImode = 1;
					hideTextInputChoices();
				}
				else {
					currentUImode = 2;
					showTextInputChoices();
				}
				handleUI();
				break;
			case 2: // display type switch
				isFrontFirst = isOn;

				GaTracker.sendShowFrontOrBackEvent(isOn);

				// Flips the card on screen if it now shows the wrong starting side.
				setCurrentViewDisplayType();

				// Alphabetical order depends on which side comes first, so it is sorted again for
				// the new side.
				if (cardOrderMode == 2) {
					turnOnAtoZ();
				}
				break;
		}
	}

	/**
	 * Only the unanswered part of the round, positions progressViewCurrentPoint up to
	 * progressViewMaxPoint, is shuffled. For example with current 3 and max 10, positions 3 to 9
	 * are mixed and answered positions 0 to 2 stay put. subList is a view, so the shuffle changes
	 * currentCardOrder itself.
	 */
	private void turnOnShuffle() {
		isShuffleOn = true;
		cardOrderMode = 1;

		shuffleBtn
				.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);

		Collections.shuffle(currentCardOrder.subList(
				progressViewCurrentPoint, progressViewMaxPoint));
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * cardOrderMode is not reset here; the method called next sets it to 0 or 2.
	 */
	private void turnOffShuffle() {
		isShuffleOn = false;

		shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);

		if (isDefaultOrder) {
			turnOnDefaultOrder();
		}
		else {
			turnOnAtoZ();
		}
	}

	/**
	 * Alphabetizes the same unanswered range, keyed on isFrontFirst, then rebuilds the card views.
	 */
	private void turnOnAtoZ() {
		cardOrderMode = 2;

		ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint,
				progressViewMaxPoint, cardViewDatas, isFrontFirst);
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * Sorting the remaining card indices in ascending order restores the default order for the
	 * cards not yet answered.
	 */
	private void turnOnDefaultOrder() {
		cardOrderMode = 0;

		Collections.sort(currentCardOrder.subList(
				progressViewCurrentPoint, progressViewMaxPoint));
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * Besides saving the flag and icons, any sound already playing is stopped and the card's
	 * replay button is hidden.
	 */
	private void turnAudioOff() {
		ModePrefs.getInstance().putBoolean("cram.cram.audio.on", false);
		audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		stopPlayingAudio();
		memorizeLayout.setTtsBtnVisibility(false);
	}

	private void stopPlayingAudio() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (textToSpeech != null) {
			textToSpeech.stop();
		}
	}

	/**
	 * Plays the current card at once, without waiting for the next card change.
	 */
	private void turnAudioOn() {
		ModePrefs.getInstance().putBoolean("cram.cram.audio.on", true);
		audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		cacheAndPlay();
	}

	/**
	 * Flips instantly only when the shown side differs from the chosen first side; an
	 * ArithmeticException from the flip starts the safety fallback.
	 */
	private void setCurrentViewDisplayType() {
		if (isFrontFirst) {
			if (!isFrontShown()) {
				try {
					memorizeLayout.handleInstantFlip();
				}
				catch (ArithmeticException exc) {
					handleFallBackForSafety();
				}
			}
		}
		else {
			if (isFrontShown()) {
				try {
					memorizeLayout.handleInstantFlip();
				}
				catch (ArithmeticException exc) {
					handleFallBackForSafety();
				}
			}
		}
	}

	/**
	 * Wires the card layout, bucket bar, tips and answer controls, then restores the screen for
	 * the saved currentUImode.
	 */
	private void setCurrentViewWithStatus() {
		if (isMarkRightWrongType) {
			hideTextInputChoices();
		}
		else {
			showTextInputChoices();
		}

		// After a start-over with back first, index 1 makes the first card open on its back. The
		// flag is cleared at once so this happens only once.
		if (ModePrefs.getInstance().getBoolean("cram.cram.start.over", false)
				&& !isFrontFirst) {
			currentCardIndex = 1;    // show back when start over
		}
		ModePrefs.getInstance().putBoolean("cram.cram.start.over", false);

		memorizeLayout
				.setOnZoomListener(new MemorizeLayout.OnListener() {
					@Override
					public void onExpandCarViewClick(String imageUrl, String text) {
						CardViewDialogFragment.getInstance(imageUrl, text)
								.show(
										getChildFragmentManager(),
										"CardViewDialogFragment");
					}

					@Override
					public void onEditCardRequest() {
						// The card to edit is taken from the current round position, not from
						// currentCardIndex.
						int index = currentCardOrder
								.get(progressViewCurrentPoint);
						CardData cardData = setCardDatas.get(index);
						String cardId = cardData.getCardId();
						mListener.onEditCardRequest(cardId);
					}

					@Override
					public void onTtsReplayRequest(boolean isHint) {
						cacheAndPlay();
					}
				});

		memorizeLayout
				.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {
					// Each side change dismisses the first tip, records the new index and replays
					// audio for the side now shown.
					@Override
					public void onCardIndexChange(int index) {
						handleDismissFirstTip();
						currentCardIndex = index;
						// answer side flipped while typing: show the answer instead
						if ((isFrontFirst && !isFrontShown()) || (!isFrontFirst && isFrontShown())) {
							// In text-input mode, flipping to the answer side counts as showing
							// the answer: the keyboard is hidden and mode 3 offers the right and
							// wrong buttons. Example with front first: an index change to 5 (odd,
							// back) switches to mode 3.
							if (!isMarkRightWrongType
									&& (currentUImode == 2 ||
									currentUImode == 6)) {
								imm.hideSoftInputFromWindow(
										memorizeTextInput.getWindowToken(), 0);
								currentUImode = 3;
								handleUI();
							}
						}
						cacheAndPlay();
					}

					@Override
					public void onCardHintShow(boolean isShown) {
						isCardHintShown = isShown;
						cacheAndPlay();
					}
				});

		memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);

		// Tapping a bucket other than the current one starts a new round from that bucket.
		cramBarView.setView(currentBucketNum, cramTable.getMaze(),
				new CramBarView.OnListener() {
					@Override
					public void onListenBucketClicked(int bucketNum) {
						if (bucketNum != currentBucketNum) {
							handleSelectBucket(bucketNum);
						}
					}
				});

		firstTipTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tip slides to y 0 and fades out; only when the animation ends is it marked
				// as seen, the card rotated and the third tip faded in.
				firstTipTv.animate().setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) { }

					@Override
					public void onAnimationEnd(Animator animation) {
						SysPrefs.getInstance().putBoolean(
								"cram.is.first.tip.shown", false);
						firstTipTv.setVisibility(View.GONE);
						memorizeLayout.rotateCardViewBottomTop();
						thirdTipTv.setAlpha(0.0f);
						thirdTipTv.setVisibility(View.VISIBLE);
						thirdTipTv.animate().alpha(1.0f).start();
					}

					@Override
					public void onAnimationCancel(Animator animation) { }

					@Override
					public void onAnimationRepeat(Animator animation) { }
				}).y(0).alpha(0.0f).start();
			}
		});

		thirdTipTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the fade ends the third tip is marked as seen and the panel is opened to
				// show where the settings are.
				thirdTipTv.animate().setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) { }

					@Override
					public void onAnimationEnd(Animator animation) {
						SysPrefs.getInstance().putBoolean(
								"cram.is.third.tip.show", false);
						thirdTipTv.setVisibility(View.GONE);
						slidingUpPanelLayout.expand();
					}

					@Override
					public void onAnimationCancel(Animator animation) { }

					@Override
					public void onAnimationRepeat(Animator animation) { }
				}).y(0).alpha(0.0f).start();
			}
		});

		yesCheckIvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleRightAnswer();
			}
		});

		noCheckIvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleWrongAnswer();
			}
		});

		// hide the panel while the soft keyboard takes up the screen
		linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// A height difference of more than a third of the root is taken as the
						// soft keyboard being open. Example: root 1800 and content 1000 give 800,
						// more than 600, so the panel and tempLayout are hidden.
						if (linearLayout.getRootView().getHeight()
								- linearLayout.getHeight()
								> linearLayout.getRootView().getHeight() / 3) {
							handlePanelVisibility(false);
							tempLayout.setVisibility(View.GONE);
						}
						else {
							handlePanelVisibility(true);
							tempLayout.setVisibility(View.VISIBLE);
						}
					}
				}
		);

		memorizeTextInput.setOnKeyListener(
				new View.OnKeyListener() {
					// Only Enter on key down is handled: the trimmed text is checked and the field
					// cleared, and true consumes the key. Every other key returns false so normal
					// typing goes on.
					public boolean onKey(View v, int keyCode,
							KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							switch (keyCode) {
								case KeyEvent.KEYCODE_ENTER:
									imm.hideSoftInputFromWindow(
											memorizeTextInput.getWindowToken(), 0);
									handleTextInputResult(memorizeTextInput.getText().
											toString().trim());
									memorizeTextInput.setText("");
									return true;
								default:
									break;
							}
						}
						return false;
					}
				});

		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				memorizeTextInput.setText("");
			}
		});

		textInputGiveUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Giving up clears the typed text, flips the card to its answer and shows mode 5,
				// whose only button records the card as wrong.
				imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
				memorizeTextInput.setText("");
				memorizeLayout.handleFlipForGiveUp();
				currentUImode = 5;
				handleUI();
			}
		});

		iWasRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode is set to 2 before the answer is recorded so that the next card opens
				// in text input; the last typed answer is cleared since it no longer applies.
				currentUImode = 2;
				handleRightAnswer();
				latestTextInput = "";
				handleUI();
			}
		});

		nextCardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentUImode = 2;
				handleWrongAnswer();
				latestTextInput = "";
				handleUI();
			}
		});

		// Moves on from a give-up as a wrong answer; no typed answer is pending here, because
		// giving up cleared it.
		nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentUImode = 2;
				handleWrongAnswer();
				handleUI();
			}
		});

		// Restores the saved screen. Mode 0 means no screen has been chosen yet and starts in mode
		// 1. Mode 4 runs the check again on the saved last answer to rebuild the result view.
		// Other modes only need their views shown, and mode 6 also gets its unfinished typed text
		// back.
		if (currentUImode == 0) {
			currentUImode = 1;
			handleUI();
		}
		else if (currentUImode == 4) {
			handleTextInputResult(cramMode.getLatestTextInput());
		}
		else {
			handleUI();
			if (currentUImode == 6) {
				memorizeTextInput.setText(cramMode.getTextInput());
			}
		}

		// The card is turned to its starting side only in the answering modes and only when the
		// same-round flag is false. The flag is then set, so later passes through here keep the
		// side that was on screen.
		if ((currentUImode == 1 ||
				currentUImode == 2)
				&& !ModePrefs.getInstance().getBoolean(
				"cram.cram.same.round", false)) {
			setCurrentViewDisplayType();
		}
		ModePrefs.getInstance().putBoolean("cram.cram.same.round", true);
	}

	/**
	 * Each case sets all seven answer views so nothing from the previous mode stays visible; a
	 * value with no case, such as 0, leaves the views as they are.
	 */
	private void handleUI() {
		switch (currentUImode) {
			case 1: // mark right / wrong
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.VISIBLE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);
				break;
			case 2: // text input
			case 6:
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.VISIBLE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);
				break;
			case 3: // answer shown on the card
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.VISIBLE);
				nextCardGiveUpBtn.setVisibility(View.GONE);
				break;
			case 4: // typed answer compared with the card
				memorizeLayout.setVisibility(View.GONE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.VISIBLE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.VISIBLE);
				nextCardGiveUpBtn.setVisibility(View.GONE);
				break;
			case 5: // gave up
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * cardViewDatas stores front then back for each card, so even indices are fronts. Example:
	 * index 7 is the back of the fourth card.
	 */
	private boolean isFrontShown() {
		return currentCardIndex % 2 == 0;
	}

	/**
	 * Loads the set's cards and chooses the round to show. An empty bucket table is set up for the
	 * card count and starts at bucket 0. Without saved round results the saved bucket's round
	 * starts from the beginning. Saved results without an order rebuild the order from the
	 * results. When both are saved, the order and the progress restored from StudyMode are kept.
	 */
	private void prepareDataForCramMode() {
		String setId = SharedPrefs.getInstance().getString(
				"cram.current.studying.set.id", "");
		setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(
				setId);

		cardViewDatas = new ArrayList<CardViewData>();

		currentBucketNum = StudyPrefs.getInstance().getCramCurrentBucketNum();

		// The order is reshaped by the saved cardOrderMode every time a new round starts, so a
		// shuffled or alphabetical setting carries over.
		if (cramTable.getMaze().isEmpty()) {
			cramTable.getMaze().initCramBuckets(setCardDatas.size());
			currentBucketNum = 0;    // first time user comes to cram mode
			currentCardOrder = cramTable.getMaze()
					.getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
			currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
			setCurrentCardOrderWithMode();
		}
		else { // resume mode
			currentCardOrder = cramTable.getCurrentCardOrder();
			currentRoundResult = cramTable.getCurrentRoundResult();
			if (currentRoundResult == null) {  // resume card order at bucket
				currentCardOrder = cramTable.getMaze()
						.getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
				currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
				setCurrentCardOrderWithMode();

				progressViewCurrentPoint = 0;
				progressViewRightPoint = 0;
				currentCardIndex = isFrontFirst ? 0 : 1;
			}
			else { // resume mid round
				if (currentCardOrder == null) {
					currentCardOrder = ListUtil.getCurrentCardOrderFromRoundResult(
							currentRoundResult);
					setCurrentCardOrderWithMode();

					progressViewCurrentPoint = 0;
					progressViewRightPoint = 0;
					currentCardIndex = isFrontFirst ? 0 : 1;
				}
			}
		}

		// A round with no cards goes straight to the round or session result, since there is
		// nothing to answer.
		setCardViewDatas();
		progressViewMaxPoint = cardViewDatas.size() / 2;
		if (progressViewMaxPoint == 0) {
			handleRightWrongResults();
		}
	}

	/**
	 * Text in the input box is captured first so that it is saved even though it was never
	 * submitted.
	 */
	private void saveState(boolean isStartOver) {
		currentTextInput = memorizeTextInput.getText().toString();

		setStudyModeWithCurrentStatus(cramMode);
		// A start-over clears the mode's progress through clearModeProcess and skips writing
		// order, bucket, round results and the bucket table.
		if (isStartOver) {
			cramMode.clearModeProcess();
		}
		else {
			String setId = SharedPrefs.getInstance().getString(
					"cram.current.studying.set.id", "");
			StudyPrefs.getInstance().setCramCardOrder(setId, currentCardOrder);
			StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);
			StudyPrefs.getInstance().setCramCurrentRoundResult(setId,
					currentRoundResult);

			cramTable.persistMaze();
		}

		// The settings JSON is written in both cases, so panel choices survive a start-over.
		String json = gson.toJson(cramMode);
		StudyPrefs.getInstance().setCramModeData(json);
	}

	/**
	 * Copies each saved field into StudyMode; setCurrentStatusWithStudyMode reads the same sixteen
	 * fields back, so a new field must be added to both.
	 */
	private void setStudyModeWithCurrentStatus(StudyMode studyMode) {
		studyMode.setShuffleOn(isShuffleOn);
		studyMode.setDefaultOrder(isDefaultOrder);
		studyMode.setMarkRightWrong(isMarkRightWrongType);
		studyMode.setFrontSideFirst(isFrontFirst);
		studyMode.setCaseCheck(isCaseCheck);
		studyMode.setPunctuationCheck(isPunctuationCheck);
		studyMode.setSpacesCheck(isSpacesCheck);
		studyMode.setStuffParenthesesCheck(isStuffParenthesesCheck);
		studyMode.setTextInput(currentTextInput);
		studyMode.setLatestTextInput(latestTextInput);
		studyMode.setCurrentUImode(currentUImode);
		studyMode.setCardOrderMode(cardOrderMode);
		studyMode.setCurrentCardIndex(currentCardIndex);
		studyMode.setCardHintShown(isCardHintShown);
		studyMode.setProgressViewCurrentPoint(progressViewCurrentPoint);
		studyMode.setProgressViewRightPoint(progressViewRightPoint);
	}

	/**
	 * Opposite of setStudyModeWithCurrentStatus; it runs before the panel is set up because the
	 * switches read these flags.
	 */
	private void setCurrentStatusWithStudyMode(StudyMode studyMode) {
		isShuffleOn = studyMode.isShuffleOn();
		isDefaultOrder = studyMode.isDefaultOrder();
		isMarkRightWrongType = studyMode.isMarkRightWrong();
		isFrontFirst = studyMode.isFrontSideFirst();
		isCaseCheck = studyMode.isCaseCheck();
		isPunctuationCheck = studyMode.isPunctuationCheck();
		isSpacesCheck = studyMode.isSpacesCheck();
		isStuffParenthesesCheck = studyMode.isStuffParenthesesCheck();
		currentTextInput = studyMode.getTextInput();
		latestTextInput = studyMode.getLatestTextInput();
		currentUImode = studyMode.getCurrentUImode();
		cardOrderMode = studyMode.getCardOrderMode();
		currentCardIndex = studyMode.getCurrentCardIndex();
		isCardHintShown = studyMode.isCardHintShown();
		progressViewCurrentPoint = studyMode.getProgressViewCurrentPoint();
		progressViewRightPoint = studyMode.getProgressViewRightPoint();
	}

	/**
	 * The note and the four comparison checks apply only to typed answers, so they are hidden in
	 * mark right/wrong mode.
	 */
	private void hideTextInputChoices() {
		memorizeNoteTv.setVisibility(View.GONE);
		caseChoiceView.setVisibility(View.GONE);
		punctuationChoiceView.setVisibility(View.GONE);
		spacesChoiceView.setVisibility(View.GONE);
		stuffParenthesesChoiceView.setVisibility(View.GONE);
	}

	private void showTextInputChoices() {
		memorizeNoteTv.setVisibility(View.VISIBLE);
		caseChoiceView.setVisibility(View.VISIBLE);
		punctuationChoiceView.setVisibility(View.VISIBLE);
		spacesChoiceView.setVisibility(View.VISIBLE);
		stuffParenthesesChoiceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds two entries per card in order, each with the card's hint data and audio for its own
	 * side. A card index outside the set starts the safety fallback, and that card is skipped.
	 */
	private void setCardViewDatas() {
		cardViewDatas.clear();
		for (int index : currentCardOrder) {
			try {
				CardData cardData = setCardDatas.get(index);
				CardViewData front = new CardViewData(cardData.getFrontStr(),
						cardData.getImageFrontUrl(), cardData.getHintStr(),
						cardData.getImageHintUrl(), cardData.getAudioFrontUrl(),
						cardData.getAudioHintUrl());
				cardViewDatas.add(front);
				CardViewData back = new CardViewData(cardData.getBackStr(),
						cardData.getImageBackUrl(), cardData.getHintStr(),
						cardData.getImageHintUrl(), cardData.getAudioBackUrl(),
						cardData.getAudioHintUrl());
				cardViewDatas.add(back);
			} catch (IndexOutOfBoundsException exc) {
				handleFallBackForSafety();
			}
		}
	}

	/**
	 * Rebuilds only the first progressViewMaxPoint positions after a reorder and puts the layout
	 * at the current position, keeping the answered part of the round in place.
	 */
	private void setCardViewWithCurrentCardOrder() {
		cardViewDatas.clear();
		for (int i = 0; i < progressViewMaxPoint; i++) {
			try {
				int index = currentCardOrder.get(i);
				CardData cardData = setCardDatas.get(index);
				CardViewData front = new CardViewData(cardData.getFrontStr(),
						cardData.getImageFrontUrl(), cardData.getHintStr(),
						cardData.getImageHintUrl(), cardData.getAudioFrontUrl(),
						cardData.getAudioHintUrl());
				cardViewDatas.add(front);
				CardViewData back = new CardViewData(cardData.getBackStr(),
						cardData.getImageBackUrl(), cardData.getHintStr(),
						cardData.getImageHintUrl(), cardData.getAudioBackUrl(),
						cardData.getAudioHintUrl());
				cardViewDatas.add(back);
			} catch (IndexOutOfBoundsException exc) {
				handleFallBackForSafety();
			}
		}
		memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint,
				isFrontFirst);
	}

	/**
	 * When shown, the panel is VISIBLE with the light on and INVISIBLE with it off, so it still
	 * takes up its space; when hidden for the keyboard it is GONE.
	 */
	private void handlePanelVisibility(boolean isShow) {
		if (isShow) {
			if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
				slidingUpPanelLayout.setVisibility(View.VISIBLE);
			}
			else {
				slidingUpPanelLayout.setVisibility(View.INVISIBLE);
			}
		}
		else {
			slidingUpPanelLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The typed text is checked against the answer side picked by getIndexForCompare, using the
	 * four comparison flags. A match shows a toast near the top and counts as right. A miss shows
	 * the answer in mode 3, and a non-empty miss then moves to mode 4 to set the typed text beside
	 * the card. An empty submit stays in mode 3.
	 */
	private void handleTextInputResult(String input) {
		// Kept so that a mode-4 screen can be rebuilt from saved state by calling this method
		// again.
		latestTextInput = input;

		int index = getIndexForCompare();
		if (StrUtils.areStringsEqual(input, cardViewDatas.get(index).getText(),
				isCaseCheck, isPunctuationCheck, isSpacesCheck,
				isStuffParenthesesCheck)) {
			Context ctx = getActivity().getApplicationContext();
			Toast toast = Toast.makeText(ctx, getResources().getString(
					R.string.memorize_your_answer_correct_str),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
			toast.show();

			handleRightAnswer();
		}
		else {
			currentUImode = 3;
			handleUI();

			if (!input.isEmpty()) {
				currentUImode = 4;
				handleUI();

				cardResultView.setView(cardViewDatas.get(index), input,
						new CardResultView.OnListener() {
							@Override
							public void expandCardView(String imageUrl, String text,
									String inputText) {
								CardViewDialogFragment.getInstance(imageUrl, text, inputText).show(
										getChildFragmentManager(), "CardViewDialogFragment");
							}
						});

				// Plays the answer side, since cacheAndPlayIfAudioOn picks that side in mode 4.
				cacheAndPlay();
			}
		}
	}

	/**
	 * Returns the entry for the side opposite the starting side of the current card. Front first
	 * with index 4 (front) gives 5, and index 5 stays 5. Back first with index 5 gives 4, and
	 * index 4 stays 4.
	 */
	private int getIndexForCompare() {
		if (isFrontFirst) {
			return isFrontShown() ? currentCardIndex + 1 : currentCardIndex;
		}
		else {
			return isFrontShown() ? currentCardIndex : currentCardIndex - 1;
		}
	}

	/**
	 * Records the card at the current position as right and moves it through cramTable with true.
	 * The last position (current + 1 == max, such as 4 of max 5) counts the right answer and ends
	 * the round; any other position advances to the next card and updates the bucket bar.
	 */
	private void handleRightAnswer() {
		GaTracker.sendEvent(R.string.cat_counts,
				R.string.action_card_studied, 1);

		try {
			int index = currentCardOrder.get(progressViewCurrentPoint);

			currentRoundResult.set(index, 2);
			cramTable.moveCardToBucket(index, currentBucketNum, true);

			if ((progressViewCurrentPoint + 1) == progressViewMaxPoint) { // finished round
				progressViewRightPoint++;
				handleRightWrongResults();
			}
			else {
				progressViewRightPoint++;
				progressViewCurrentPoint = progressViewCurrentPoint + 1;
				memorizeLayout.nextCard(isFrontFirst);
				cramBarView.updateStatus(cramTable.getMaze());
			}
		}
		catch (IndexOutOfBoundsException exc) {
			handleFallBackForSafety();
		}
	}

	/**
	 * Same as handleRightAnswer but passes false to moveCardToBucket and does not count a right
	 * answer; wrong answers are derived when the round ends.
	 */
	private void handleWrongAnswer() {
		GaTracker.sendEvent(R.string.cat_counts,
				R.string.action_card_studied, 1);

		try {
			int index = currentCardOrder.get(progressViewCurrentPoint);

			currentRoundResult.set(index, 2);
			cramTable.moveCardToBucket(index, currentBucketNum, false);

			if ((progressViewCurrentPoint + 1) == progressViewMaxPoint) { // finished round
				handleRightWrongResults();
			}
			else {
				progressViewCurrentPoint = progressViewCurrentPoint + 1;
				memorizeLayout.nextCard(isFrontFirst);
				cramBarView.updateStatus(cramTable.getMaze());
			}
		}
		catch (IndexOutOfBoundsException exc) {
			handleFallBackForSafety();
		}
	}

	/**
	 * Saves the bucket table, then ends the session when getSumOfColByIndex(4) equals the number
	 * of cards in the set. Otherwise it reports right and wrong counts and the next bucket.
	 * Example: max 8 with 5 right reports 5 right and 3 wrong.
	 */
	private void handleRightWrongResults() {
		cramTable.persistMaze();

		int cardsNumAtHead = cramTable.getMaze().getSumOfColByIndex(4);
		if (cardsNumAtHead == setCardDatas.size()) { // finished mode
			mListener.onFinishCramMode();
		}
		else { // finished round
			int nextBucketNum = cramTable.getMaze().getLowestBucketHasCards();
			AppLog.dJob("Next Bucket " + nextBucketNum);
			mListener.onHandleBucketResult(progressViewRightPoint,
					progressViewMaxPoint - progressViewRightPoint,
					currentBucketNum, nextBucketNum);
		}
	}

	/**
	 * Starts a new round in the chosen bucket: the bucket number is saved at once, progress is
	 * reset, the card opens on its starting side, and the order is rebuilt with the current order
	 * mode.
	 */
	private void handleSelectBucket(int bucketNum) {
		currentBucketNum = bucketNum;
		StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);

		progressViewRightPoint = 0;
		progressViewCurrentPoint = 0;
		currentCardIndex = isFrontFirst ? 0 : 1;

		currentCardOrder = cramTable.getMaze()
				.getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
		currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
		setCurrentCardOrderWithMode();

		setCardViewDatas();
		progressViewMaxPoint = cardViewDatas.size() / 2;
		memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
	}

	/**
	 * Reorders the whole new round, unlike the toggle methods that touch only the unanswered
	 * range. Default order keeps the table's order, and shuffle uses a time-seeded Random.
	 */
	private void setCurrentCardOrderWithMode() {
		switch (cardOrderMode) {
			case 0:
				break;
			case 2:
				ListUtil.getAlphabetizeOrder(currentCardOrder, setCardDatas,
						isFrontFirst);
				break;
			case 1:
				Collections.shuffle(currentCardOrder, new Random(System.nanoTime()));
		}
	}

	/**
	 * The first card change also dismisses the first tip, as tapping it does, but without the card
	 * rotation.
	 */
	private void handleDismissFirstTip() {
		if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
			SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
			firstTipTv.setVisibility(View.GONE);
			thirdTipTv.setAlpha(0.0f);
			thirdTipTv.setVisibility(View.VISIBLE);
			thirdTipTv.animate().alpha(1.0f).start();
		}
	}

	/**
	 * The flag stops onPause from saving before the host restarts the session.
	 */
	private void handleFallBackForSafety() {
		isFallBackForSafety = true;
		mListener.onStartOverCramForSafety();
	}

	/**
	 * The replay button follows the audio setting every time, but sound plays only when audio is
	 * on.
	 */
	private void cacheAndPlay() {
		boolean isAudioOn = ModePrefs.getInstance().getBoolean(
				"cram.cram.audio.on", false); // default false
		memorizeLayout.setTtsBtnVisibility(isAudioOn);
		if (isAudioOn) {
			cacheAndPlayIfAudioOn();
		}
	}

	/**
	 * Any earlier sound is stopped first so two clips never overlap. The card is read again from
	 * the database by its key id along with its status, and the language follows the same choice
	 * as the text: hint first, then the answer side in mode 4, otherwise the side on screen.
	 */
	private void cacheAndPlayIfAudioOn() {
		stopPlayingAudio();

		try {
			int index = currentCardOrder.get(progressViewCurrentPoint);

			CardData cardData = setCardDatas.get(index);
			String cardKeyId = cardData.getCardKeyId();
			int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
			cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);

			String content;
			String audioUrl;
			if (isCardHintShown) {
				content = cardData.getHintStr();
				audioUrl = cardData.getAudioHintUrl();
			}
			else if (currentUImode == 4) {
				if (isFrontFirst) {
					content = cardData.getBackStr();
					audioUrl = cardData.getAudioBackUrl();
				}
				else {
					content = cardData.getFrontStr();
					audioUrl = cardData.getAudioFrontUrl();
				}
			}
			else {
				content = isFrontShown() ? cardData.getFrontStr()
						: cardData.getBackStr();
				audioUrl = isFrontShown() ? cardData.getAudioFrontUrl()
						: cardData.getAudioBackUrl();
			}
			String setId = SharedPrefs.getInstance().getString(
					"cram.current.studying.set.id", "");
			SetData setData = DatabaseHandler.getInstance().getSetData(setId);
			String lang = isCardHintShown ? setData.getLangHint()
					: currentUImode == 4
					? (isFrontFirst ? setData.getLangBack() : setData.getLangFront())
					: isFrontShown() ? setData.getLangFront()
					: setData.getLangBack();

			Context ctx = getActivity().getApplicationContext();
			AudioLoader.playMediaOrTTS(ctx, mediaPlayer, textToSpeech, content,
					audioUrl, lang, cardStatus);

			// Collects audio to load ahead: extra audio for the current card once its back is
			// shown, and audio for the next three positions.
			ArrayList<String> nextAudioList = new ArrayList<String>();

			// preload audio for current card result
			if (!isFrontShown()) {
				AudioLoader.addAudioUrl(nextAudioList, cardKeyId,
						true);
			}

			// preload next 3 cards
			for (int i = 1; i < 4; i++) {
				// Positions past the end of the round are skipped. Example: with current 8 and 10
				// positions, only position 9 is queued.
				try {
					int position = progressViewCurrentPoint + i;
					if (position < currentCardOrder.size()) {
						int nextIndex = currentCardOrder.get(position);
						CardData nextCardData = setCardDatas.get(nextIndex);
						String nextCardKeyId = nextCardData.getCardKeyId();
						AudioLoader.addAudioUrl(nextAudioList, nextCardKeyId);
					}
				}
				catch (IndexOutOfBoundsException exc) {
					exc.printStackTrace();
				}
			}

			AudioLoader.queue(getActivity(), nextAudioList);

		}
		catch (IndexOutOfBoundsException exc) {
			// An index or null error here is printed and the audio for this call is skipped; the
			// study session continues.
			exc.printStackTrace();
		}
		catch (NullPointerException exc) {
			exc.printStackTrace();
		}
	}
}
