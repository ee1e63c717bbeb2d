/*
 * Runs a landscape cram study session. The cards of the studied set are grouped into buckets held
 * by a CramTable, and the user works through one bucket's cards as a round, marking each card
 * right or wrong with buttons or by typing the answer. onCreateView restores settings and progress
 * from a JSON StudyMode kept in StudyPrefs. prepareDataForCramMode then rebuilds the card order
 * and the front/back view list, and setCurrentViewWithStatus wires the listeners and restores the
 * screen state. Each answer moves the card within the table and advances progressViewCurrentPoint,
 * and the last card of a round reports totals to the host activity through OnListener. onPause
 * writes the state back unless a fallback restart was requested, and audio players exist only
 * between onStart and onStop.
 */
package com.sm.android.Frag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sm.android.Base.CardViewData;
import com.sm.android.Base.StudyMode;
import com.sm.android.Component.FragmentHandler;
import com.sm.android.Data.CardData;
import com.sm.android.Data.DatabaseHandler;
import com.sm.android.Data.SetData;
import com.sm.android.Prefs.ModePrefs;
import com.sm.android.Prefs.SharedPrefs;
import com.sm.android.StudyProcess.CramTable;
import com.sm.android.StudyProcess.ListUtil;
import com.sm.android.StudyProcess.StudyPrefs;
import com.sm.android.Utils.AudioLoader;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.CardResultView;
import com.sm.android.View.CramBarView;
import com.sm.android.View.MemorizeLayout;
import com.sm.android.View.OpenSansEditText;
import com.sm.android.View.OpenSansTextView;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The host activity must implement OnListener, which onAttach checks; the fragment relies on it
 * for round results, restarts, light changes and card edits.
 */
public class CramLandFragment extends Fragment {

	private InputMethodManager imm;
	private Gson gson;

	private MemorizeLayout memorizeLayout;
	private RelativeLayout relativeLayout;
	private ImageView startOverBtn, shuffleBtn, lightOutBtn, lightOnBtn,
			audioBtn, lightOffAudioBtn, clearBtn;
	private LinearLayout panelMenuLayout;
	private OpenSansTextView textInputGiveUpBtn, iWasRightBtn, nextCardBtn,
			nextCardGiveUpBtn;
	private LinearLayout yesNoLayout, textInputLayout, rightNextCardLayout;
	private ImageView yesCheckIvBtn, noCheckIvBtn;
	private RelativeLayout.LayoutParams paramsKeyboardOpen,
			paramsKeyboardClose;
	private RelativeLayout cardAreaLayout;

	private LinearLayout keyboardControlLayout;
	private ImageView giveUpBtn, openKeyboardBtn;

	// set when the user asks to start over; checked in onPause
	private boolean isStartOverRequest = false;
	/**
	 * Set by handleFallBackForSafety so that onPause skips saveState and does not write back
	 * progress that no longer matches the card data.
	 */
	private boolean isFallBackForSafety = false;
	/**
	 * Whether the hint face is showing. It is restored from and saved to StudyMode, and
	 * cacheAndPlayIfAudioOn uses it to speak the hint instead of a side.
	 */
	private boolean isCardHintShown;

	private CramBarView cramBarView;
	private CardResultView cardResultView;
	private OpenSansEditText memorizeTextInput;

	/**
	 * progressViewCurrentPoint is the position in currentCardOrder of the card being studied.
	 * progressViewRightPoint counts right answers in this round. progressViewMaxPoint is the
	 * number of cards in the round, which is half the size of cardViewDatas.
	 */
	private int progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint;
	/**
	 * currentTextInput is the unsent text in the input box, saved so that the open-keyboard state
	 * can refill it. latestTextInput is the last submitted answer, which is checked again when
	 * UI_MODE_SHOW_ANSWER_FOR_TYPING is restored.
	 */
	private String currentTextInput = "", latestTextInput = "";

	private StudyMode cramMode;

	private boolean isShuffleOn, isDefaultOrder,
			isMarkRightWrongType;
	private boolean isFrontFirst, isCaseCheck, isPunctuationCheck,
			isSpacesCheck, isStuffParenthesesCheck;
	/**
	 * currentCardIndex indexes cardViewDatas, where each card has its front at an even index and
	 * its back at the next odd one. For example, index 5 is the back of the third card in the
	 * order.
	 */
	private int currentUImode, cardOrderMode, currentCardIndex, currentBucketNum;

	/**
	 * currentCardOrder lists indexes into setCardDatas in study order for the round.
	 * currentRoundResult is indexed by set card index, and an answered card's entry is set to 2.
	 */
	private List<Integer> currentCardOrder, currentRoundResult;
	private List<CardData> setCardDatas;
	private ArrayList<CardViewData> cardViewDatas;
	private CramTable cramTable;

	private MediaPlayer mediaPlayer;
	private TextToSpeech textToSpeech;

	private View rootView;

	/**
	 * Screen states handled by handleUI. The value is persisted in StudyMode so the same state is
	 * rebuilt after a restart.
	 */
	static private final int UI_MODE_AFTER_RESTART = 0;
	static private final int UI_MODE_YES_NO = 1;
	static private final int UI_MODE_YES_NO_FOR_TYPING = 2;
	static private final int UI_MODE_I_WAS_RIGHT = 3;
	static private final int UI_MODE_SHOW_ANSWER_FOR_TYPING = 4;
	static private final int UI_MODE_GIVE_UP = 5;
	static private final int UI_MODE_KEYBOARD_OPEN = 6;

	/**
	 * Values for cardOrderMode, applied by setCurrentCardOrderWithMode whenever a round's order is
	 * built.
	 */
	static private final int ORDER_MODE_DEFAULT = 0;
	static private final int ORDER_MODE_RANDOM = 1;
	static private final int ORDER_MODE_ALPHABETICAL = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		gson = new GsonBuilder().create();

		// record current fragment
		ModePrefs.getInstance().putCurrentFragOfCram(0);

		rootView = inflater.inflate(R.layout.fragment_cram_land, container,
				false);

		initView();

		// When nothing has been saved yet, Gson returns null for the null string, and a fresh
		// StudyMode with its own defaults is used.
		String cramModeStr = StudyPrefs.getInstance().getCramModeData();
		cramMode = gson.fromJson(cramModeStr, StudyMode.class);
		if (cramMode == null) {
			cramMode = new StudyMode();
		}
		// The table is keyed by the set id stored in SharedPrefs. The same key is read again
		// wherever the current set is needed.
		cramTable = new CramTable(SharedPrefs.getInstance().getString(
				"cram.current.studying.set.id", ""), false);

		// Order matters here. Fields such as isFrontFirst and cardOrderMode must be restored
		// before prepareDataForCramMode orders the cards, and the card data must exist before
		// setCurrentViewWithStatus hands it to the views.
		setCurrentStatusWithStudyMode(cramMode);
		prepareDataForCramMode();
		setCurrentViewWithStatus();

		// Send screen analytics
		GaTracker.sendScreenView(R.string.screen_cram_mode);
		GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder, isMarkRightWrongType,
				isFrontFirst);

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// TTS setup
		mediaPlayer = new MediaPlayer();
		// TextToSpeech initialises asynchronously. Once it is ready, the current card is played
		// unless the MediaPlayer is already playing, so audio starts when the screen appears with
		// audio switched on.
		textToSpeech = new TextToSpeech(getActivity().getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR && mediaPlayer != null) {
							if (!mediaPlayer.isPlaying()) {
								cacheAndPlay();
							}
						}
					}
				});
	}

	@Override
	public void onStop() {
		// Both players are released and nulled here. stopPlayingAudio and onInit check for null,
		// so calls that arrive after onStop do nothing.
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

	@Override
	public void onResume() {
		super.onResume();
		// Light status defaults to on when it was never stored. setLightOn and setLightOff also
		// rewrite the preference and notify the host.
		if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true))
			setLightOn();
		else
			setLightOff();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every pause persists progress, or a cleared process when start over was requested. After
		// a fallback, nothing is saved.
		if (!isFallBackForSafety)
			saveState(isStartOverRequest);
	}

	/**
	 * Copies the fields into cramMode and writes it as JSON. A normal save also stores the card
	 * order, round result and table for the current set id, plus the bucket number. For a start
	 * over, only cramMode.clearModeProcess runs before the JSON is written.
	 */
	private void saveState(boolean isStartOver) {
		// Captures the box text so that an open-keyboard session can be refilled on restore.
		currentTextInput = memorizeTextInput.getText().toString();
		setStudyModeWithCurrentStatus(cramMode);
		if (isStartOver) {
			cramMode.clearModeProcess();
		} else {
			String setId = SharedPrefs.getInstance().getString(
					"cram.current.studying.set.id", "");
			StudyPrefs.getInstance().setCramCardOrder(setId, currentCardOrder);

			StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);

			StudyPrefs.getInstance().setCramCurrentRoundResult(setId,
					currentRoundResult);

			cramTable.persistMaze();

		}
		StudyPrefs.getInstance().setCramModeData(gson.toJson(cramMode));
	}

	/**
	 * Loads the set's cards and establishes currentCardOrder and currentRoundResult. An empty
	 * table means a fresh session: buckets are built for every card and study starts at bucket 0.
	 * Otherwise the saved order and result are used. If either is missing, the round is rebuilt
	 * and progress is reset to its first card.
	 */
	private void prepareDataForCramMode() {
		String setId = SharedPrefs.getInstance().getString(
				"cram.current.studying.set.id", "");
		setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(
				setId);

		cardViewDatas = new ArrayList<CardViewData>();

		// Read before the branch; a fresh table overrides it with 0.
		currentBucketNum = StudyPrefs.getInstance().getCramCurrentBucketNum();
		if (cramTable.getMaze().isEmpty()) {
			cramTable.getMaze().initCramBuckets(setCardDatas.size());
			currentBucketNum = 0;
			currentCardOrder = cramTable.getMaze()
					.getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
			currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
			setCurrentCardOrderWithMode();
		} else {
			currentCardOrder = cramTable.getCurrentCardOrder();
			currentRoundResult = cramTable.getCurrentRoundResult();
			// With no saved round result, the round for the saved bucket starts again from the
			// table's normal order.
			if (currentRoundResult == null) {
				currentCardOrder = cramTable.getMaze()
						.getCurrentCardOrderInNormalOrderByIndex(
								currentBucketNum);
				currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
				setCurrentCardOrderWithMode();
				progressViewCurrentPoint = 0;
				progressViewRightPoint = 0;
				// The starting index is the side shown first: 0 is the first card's front and 1 is
				// its back.
				currentCardIndex = isFrontFirst ? 0 : 1;
			} else if (currentCardOrder == null) {
				currentCardOrder = ListUtil
						.getCurrentCardOrderFromRoundResult(currentRoundResult);
				setCurrentCardOrderWithMode();
				progressViewCurrentPoint = 0;
				progressViewRightPoint = 0;
				currentCardIndex = isFrontFirst ? 0 : 1;
			}
		}

		setCardViewDatas();
		// There are two view entries per card, so 10 entries make a 5-card round.
		progressViewMaxPoint = cardViewDatas.size() / 2;

		// A round with no cards is closed at once, so the host receives the bucket result instead
		// of an empty card view.
		if (progressViewMaxPoint == 0)
			handleRightWrongResults();
	}

	/**
	 * Wires every listener and restores the screen. If the start.over flag is set and the back
	 * comes first, the index is put on 1 so the first card opens on its back. The flag is then
	 * cleared so it applies only once.
	 */
	private void setCurrentViewWithStatus() {
		if (ModePrefs.getInstance().getBoolean("cram.cram.start.over", false)
				&& !isFrontFirst) {
			currentCardIndex = 1;
		}
		ModePrefs.getInstance().putBoolean("cram.cram.start.over", false);
		memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {
			@Override
			public void onExpandCarViewClick(String ttl, String des) {
				FragmentHandler.getCardViewDialogFragment(ttl, des).show(
						getChildFragmentManager(), "CardViewDialogFragment");
			}

			@Override
			public void onEditCardRequest() {

				// progressViewCurrentPoint maps through currentCardOrder to the set card being
				// edited.
				int currentIndex = currentCardOrder.get(progressViewCurrentPoint);
				String cardId = setCardDatas.get(currentIndex).getCardId();
				mListener.onEditCardRequest(cardId);
			}

			@Override
			public void onTtsReplayRequest(boolean isChecked) {
				cacheAndPlay();
			}
		});
		memorizeLayout
				.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {

					@Override
					public void onCardIndexChange(int index) {
						currentCardIndex = index;

						// Fires when the card is flipped to its answer side (the back when the
						// front comes first, otherwise the front) while typing mode is waiting for
						// input. The keyboard is hidden and the user is offered the I-was-right
						// and next-card choice, as after a wrong typed answer.
						if (((isFrontFirst && !isFrontShown()) || (!isFrontFirst && isFrontShown()))
								&& !isMarkRightWrongType
								&& (currentUImode == UI_MODE_YES_NO_FOR_TYPING || currentUImode == UI_MODE_KEYBOARD_OPEN)) {

							imm.hideSoftInputFromWindow(
									memorizeTextInput.getWindowToken(), 0);
							currentUImode = UI_MODE_I_WAS_RIGHT;
							handleUI();
						}
						cacheAndPlay();
					}

					@Override
					public void onCardHintShow(boolean isVisible) {
						isCardHintShown = isVisible;
						cacheAndPlay();
					}

				});
		memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);

		cramBarView.setView(currentBucketNum, cramTable.getMaze(),
				new CramBarView.OnListener() {
					@Override
					public void onListenBucketClicked(int bucketIndexClicked) {
						// Clicking the bucket already being studied does nothing, so the round's
						// progress is not reset.
						if (bucketIndexClicked != currentBucketNum)
							handleSelectBucket(bucketIndexClicked);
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

		openKeyboardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Showing the keyboard shrinks the layout, and the global layout listener below
				// turns that into UI_MODE_KEYBOARD_OPEN.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				memorizeTextInput.requestFocus();
			}
		});

		giveUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the card to show the answer, then shows only the give-up next-card button,
				// which scores the card as wrong.
				memorizeLayout.handleFlipForGiveUp();
				currentUImode = UI_MODE_GIVE_UP;
				handleUI();
			}
		});

		// detect the soft keyboard by how much the layout has shrunk
		relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// Only typing mode reacts. The keyboard counts as open when the root view
						// is taller than the container by more than a third of the root height.
						// For example, with a root of 1200 px and a container of 700 px, 500 >
						// 400.
						if (!isMarkRightWrongType) {
							if (relativeLayout.getRootView().getHeight()
									- relativeLayout.getHeight() > relativeLayout
									.getRootView().getHeight() / 3) {
								// Only the waiting typing state moves to the keyboard state, so a
								// keyboard shown over the result or give-up screens leaves them
								// alone.
								if (currentUImode == UI_MODE_YES_NO_FOR_TYPING) {
									currentUImode = UI_MODE_KEYBOARD_OPEN;
									handleUI();
									cardAreaLayout
											.setLayoutParams(paramsKeyboardOpen);
								}

							} else {
								// A closed keyboard restores the normal card margins and, if the
								// keyboard state was active, returns to the waiting typing state.
								cardAreaLayout
										.setLayoutParams(paramsKeyboardClose);
								if (currentUImode == UI_MODE_KEYBOARD_OPEN) {
									currentUImode = UI_MODE_YES_NO_FOR_TYPING;
									handleUI();
								}
							}

						}
					}
				});

		memorizeTextInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down submits the trimmed text, and returning true consumes the key.
				// The box is cleared only after the text has been checked.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					imm.hideSoftInputFromWindow(
							memorizeTextInput.getWindowToken(), 0);
					handleTextInputResult(memorizeTextInput.getText()
							.toString().trim());
					memorizeTextInput.setText("");
					return true;
				}
				return false;
			}
		});
		clearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				memorizeTextInput.setText("");
			}
		});
		textInputGiveUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(),
						0);
				memorizeTextInput.setText("");
				memorizeLayout.handleFlipForGiveUp();
				currentUImode = UI_MODE_GIVE_UP;
				handleUI();
			}
		});
		iWasRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mode is set back to typing before scoring so that the next card opens in the
				// waiting typing state. The stored answer is cleared because it belonged to this
				// card.
				currentUImode = UI_MODE_YES_NO_FOR_TYPING;
				handleRightAnswer();
				latestTextInput = "";
				handleUI();
			}
		});
		nextCardBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentUImode = UI_MODE_YES_NO_FOR_TYPING;
				handleWrongAnswer();
				latestTextInput = "";
				handleUI();
			}
		});
		nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentUImode = UI_MODE_YES_NO_FOR_TYPING;
				// Give-up scores the card as wrong and returns to the waiting typing state.
				handleWrongAnswer();
				handleUI();
			}
		});
		startOverBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_features, R.string.action_start_over, 1);
				// Makes the coming onPause save a cleared process instead of the current progress.
				isStartOverRequest = true;
				mListener.onStartOverRequest();
			}
		});
		shuffleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShuffleOn) {
					turnOffShuffle();
				} else {
					GaTracker.sendEvent(R.string.cat_settings, R.string.action_shuffle, 1);
					turnOnShuffle();
				}
			}
		});
		// This button and lightOffAudioBtn share one toggle. The audio preference holds the state,
		// not a field.
		audioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on",
						false)) {
					turnAudioOff();
				} else {
					GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
					turnAudioOn();
				}
			}
		});
		lightOffAudioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on",
						false)) {
					turnAudioOff();
				} else {
					GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
					turnAudioOn();
				}
			}
		});
		lightOutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaTracker.sendEvent(R.string.cat_settings, R.string.action_lights_out, 1);
				setLightOff();
			}
		});
		lightOnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setLightOn();
			}
		});

		// The button icons follow the restored shuffle field and the stored audio preference.
		if (isShuffleOn)
			shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
		else
			shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
		if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
			audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
			lightOffAudioBtn
					.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		} else {
			audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
			lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		}

		// The after-restart state becomes the plain yes/no state. A saved answer-result state is
		// rebuilt by checking the last submitted text again, which brings the result view back.
		// Other states are shown directly, and the open-keyboard state gets its unsent text back.
		if (currentUImode == UI_MODE_AFTER_RESTART) {
			currentUImode = UI_MODE_YES_NO;
			handleUI();
		} else if (currentUImode == UI_MODE_SHOW_ANSWER_FOR_TYPING) {
			handleTextInputResult(cramMode.getLatestTextInput());
		} else {
			handleUI();
			if (currentUImode == UI_MODE_KEYBOARD_OPEN)
				memorizeTextInput.setText(cramMode.getTextInput());
		}

		// The card is flipped to the side shown first only while same.round is unset. Setting
		// same.round afterwards makes later restores skip the flip until something clears the
		// flag.
		if ((currentUImode == UI_MODE_YES_NO || currentUImode == UI_MODE_YES_NO_FOR_TYPING)
				&& !ModePrefs.getInstance().getBoolean(
				"cram.cram.same.round", false))
			setCurrentViewDisplayType();
		ModePrefs.getInstance().putBoolean("cram.cram.same.round", true);

	}

	/**
	 * Switches the round to another bucket and stores the choice. It resets progress to the first
	 * card in that bucket's order, then rebuilds the view list and the card layout.
	 */
	private void handleSelectBucket(int bucketIndexClicked) {
		currentBucketNum = bucketIndexClicked;
		StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);

		progressViewRightPoint = 0;
		progressViewCurrentPoint = 0;

		currentCardIndex = isFrontFirst ? 0 : 1;

		// get current order in normal way
		currentCardOrder = cramTable.getMaze()
				.getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
		currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
		setCurrentCardOrderWithMode();

		setCardViewDatas();
		progressViewMaxPoint = cardViewDatas.size() / 2;
		memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
	}

	/**
	 * Applies cardOrderMode in place to the whole currentCardOrder. A nanoTime seed gives a
	 * different shuffle each round, and the default mode keeps the table's normal order.
	 */
	private void setCurrentCardOrderWithMode() {
		switch (cardOrderMode) {
			case ORDER_MODE_RANDOM:
				long seed = System.nanoTime();
				Collections.shuffle(currentCardOrder, new Random(seed));
				break;
			case ORDER_MODE_ALPHABETICAL:
				ListUtil.getAlphabetizeOrder(currentCardOrder, setCardDatas,
						isFrontFirst);
				break;
			default:
				break;
		}

	}

	/**
	 * Looks up every view by id. It must run after rootView is inflated and before any listener or
	 * handleUI uses these fields.
	 */
	private void initView() {
		memorizeTextInput = ((OpenSansEditText) rootView
				.findViewById(R.id.memorize_text_input));
		nextCardGiveUpBtn = ((OpenSansTextView) rootView
				.findViewById(R.id.memorize_give_up_next_card_btn));

		memorizeLayout = ((MemorizeLayout) rootView
				.findViewById(R.id.memorize_card_view_layout));
		relativeLayout = (RelativeLayout) rootView.findViewById(R.id.container);

		cardResultView = ((CardResultView) rootView
				.findViewById(R.id.memorize_card_result_view_layout));

		cramBarView = ((CramBarView) rootView
				.findViewById(R.id.memorize_card_view_cram_bar_view));

		rightNextCardLayout = (LinearLayout) rootView
				.findViewById(R.id.memorize_right_next_card_layout);
		yesNoLayout = ((LinearLayout) rootView
				.findViewById(R.id.memorize_yes_no_layout));
		textInputLayout = (LinearLayout) rootView
				.findViewById(R.id.memorize_text_input_layout);

		yesCheckIvBtn = ((ImageView) rootView
				.findViewById(R.id.memorize_yes_check_iv));
		noCheckIvBtn = ((ImageView) rootView
				.findViewById(R.id.memorize_no_check_iv));

		clearBtn = ((ImageView) rootView.findViewById(R.id.clear_text_btn));
		textInputGiveUpBtn = ((OpenSansTextView) rootView
				.findViewById(R.id.text_input_give_up_btn));
		iWasRightBtn = ((OpenSansTextView) rootView
				.findViewById(R.id.i_was_right_btn));
		nextCardBtn = ((OpenSansTextView) rootView
				.findViewById(R.id.memorize_next_card_btn));

		startOverBtn = ((ImageView) rootView
				.findViewById(R.id.view_control_panel_start_over_btn));
		shuffleBtn = ((ImageView) rootView
				.findViewById(R.id.view_control_panel_shuffle_btn));
		audioBtn = ((ImageView) rootView
				.findViewById(R.id.view_control_panel_atoz_btn));
		lightOffAudioBtn = (ImageView) rootView
				.findViewById(R.id.light_off_audio_btn);

		keyboardControlLayout = (LinearLayout) rootView
				.findViewById(R.id.memorize_keyboard_control_layout);
		panelMenuLayout = (LinearLayout) rootView
				.findViewById(R.id.panel_menu);
		openKeyboardBtn = ((ImageView) rootView
				.findViewById(R.id.memorize_open_keyboard_iv));
		giveUpBtn = ((ImageView) rootView.findViewById(R.id.memorize_give_up_iv));

		lightOutBtn = ((ImageView) rootView
				.findViewById(R.id.view_control_panel_light_btn));
		lightOnBtn = (ImageView) rootView.findViewById(R.id.light_on_btn);

		cardAreaLayout = (RelativeLayout) rootView.findViewById(R.id.card_area_layout);

		// With the keyboard open, the card area gets fixed 20 px top and bottom margins.
		paramsKeyboardOpen = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsKeyboardOpen.setMargins(0, 20, 0, 20);

		paramsKeyboardClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// getDimension returns pixels, which are divided here by the display density. For example,
		// 48 px at density 2 gives a margin of 24.
		int margin = (int) (getResources().getDimension(R.dimen.card_view_margin_bottom) / getResources().getDisplayMetrics().density);
		paramsKeyboardClose.setMargins(0, margin, 0, margin);

	}

	/**
	 * Returns the cardViewDatas index that holds the expected typed answer, which is the side not
	 * shown first. Front first at index 4 (a front) gives 5, and back first at index 5 (a back)
	 * gives 4. If the answer side is already shown, its own index is used.
	 */
	private int getIndexForCompare() {
		int indexForCompare;
		if (isFrontFirst) {
			indexForCompare = (isFrontShown()) ? currentCardIndex + 1
					: currentCardIndex;
		} else {
			indexForCompare = (isFrontShown()) ? currentCardIndex
					: currentCardIndex - 1;
		}
		return indexForCompare;
	}

	/**
	 * Checks typed text against the answer using the session's case, punctuation, space and
	 * parentheses rules. A match shows a toast and scores the card right. A miss shows the
	 * I-was-right and next-card choice. For non-empty input, the result view also sets the typed
	 * text beside the answer and speaks it when audio is on.
	 */
	private void handleTextInputResult(String str) {

		latestTextInput = str;
		int indexForCompare = getIndexForCompare();

		String targetStr = cardViewDatas.get(indexForCompare).getText();
		if (StrUtils.areStringsEqual(str, targetStr, isCaseCheck,
				isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck)) {
			Toast toast = Toast.makeText(getActivity().getApplicationContext(),
					getResources()
							.getString(R.string.memorize_your_answer_correct_str),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
			toast.show();
			handleRightAnswer();
		} else {
			currentUImode = UI_MODE_I_WAS_RIGHT;
			handleUI();

			if (!str.isEmpty()) {
				currentUImode = UI_MODE_SHOW_ANSWER_FOR_TYPING;
				// The mode is switched before cacheAndPlay so that the answer side is spoken
				// rather than the side shown.
				handleUI();
				cardResultView.setView(cardViewDatas.get(indexForCompare), str,
						new CardResultView.OnListener() {

							@Override
							public void expandCardView(String imageUrl,
									String text, String inputText) {
								FragmentHandler.getCardViewDialogFragment(
										imageUrl, text, inputText).show(
										getChildFragmentManager(),
										"CardViewDialogFragment");
							}
						});
				cacheAndPlay();
			}
		}
	}

	/**
	 * Scores the current card right: it marks the round entry, moves the card in the table with
	 * the right flag, and either advances or ends the round. With 5 cards, an answer at point 4
	 * gives 4 + 1 == 5, so the point is counted and the round ends.
	 */
	private void handleRightAnswer() {

		GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);

		try {
			int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
			currentRoundResult.set(realCardIndex, 2);

			cramTable.moveCardToBucket(realCardIndex, currentBucketNum, true);

			if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
				progressViewRightPoint++;
				handleRightWrongResults();
			} else {
				progressViewRightPoint++;
				progressViewCurrentPoint++;
				memorizeLayout.nextCard(isFrontFirst);
				cramBarView.updateStatus(cramTable.getMaze());
			}
		} catch (IndexOutOfBoundsException e) {
			handleFallBackForSafety();
		}
	}

	/**
	 * Works like handleRightAnswer but moves the card with the wrong flag and adds no right point.
	 * Wrong answers are later derived as max minus right.
	 */
	private void handleWrongAnswer() {

		GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);

		try {
			int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
			currentRoundResult.set(realCardIndex, 2);
			cramTable.moveCardToBucket(realCardIndex, currentBucketNum, false);

			if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
				handleRightWrongResults();
			} else {
				progressViewCurrentPoint++;
				memorizeLayout.nextCard(isFrontFirst);
				cramBarView.updateStatus(cramTable.getMaze());
			}
		} catch (IndexOutOfBoundsException e) {
			handleFallBackForSafety();
		}
	}

	/**
	 * Saves the table first. It then ends cram mode when column 4 of the maze sums to the set's
	 * card count. Otherwise it reports this round's counts: 3 right of 5 gives 3 and 2, along with
	 * the current bucket and the lowest bucket that still has cards.
	 */
	private void handleRightWrongResults() {
		cramTable.persistMaze();
		int level5BucketsResult = cramTable.getMaze().getSumOfColByIndex(4);
		if (level5BucketsResult == setCardDatas.size()) {
			mListener.onFinishCramMode();
		}
		else
		{
			int nextBucket = cramTable.getMaze().getLowestBucketHasCards();
			mListener.onHandleBucketResult(progressViewRightPoint,
					progressViewMaxPoint - progressViewRightPoint, currentBucketNum,nextBucket);	
		}

	}

	/**
	 * Rebuilds cardViewDatas from the full currentCardOrder, adding a front entry and then a back
	 * entry per card, so order position p sits at 2p and 2p+1. A bad index triggers the fallback,
	 * but the loop keeps going.
	 */
	private void setCardViewDatas() {

		cardViewDatas.clear();
		for (int i : currentCardOrder) {
			try {
				CardData cardData = setCardDatas.get(i);

				CardViewData cardViewDataFront = new CardViewData(
						cardData.getFrontStr(), cardData.getImageFrontUrl(),
						cardData.getHintStr(), cardData.getImageHintUrl(),
						cardData.getAudioFrontUrl(),
						cardData.getAudioHintUrl());
				cardViewDatas.add(cardViewDataFront);

				CardViewData cardViewDataBack = new CardViewData(
						cardData.getBackStr(), cardData.getImageBackUrl(),
						cardData.getHintStr(), cardData.getImageHintUrl(),
						cardData.getAudioBackUrl(), cardData.getAudioHintUrl());
				cardViewDatas.add(cardViewDataBack);

			} catch (IndexOutOfBoundsException e) {
				handleFallBackForSafety();
			}
		}
	}

	/**
	 * Works like setCardViewDatas but covers only the first progressViewMaxPoint positions. It
	 * then shows the layout again at the current position after the remaining cards were
	 * reordered.
	 */
	private void setCardViewWithCurrentCardOrder() {

		cardViewDatas.clear();
		for (int i = 0; i < progressViewMaxPoint; i++) {
			try {
				CardData cardData = setCardDatas.get(currentCardOrder.get(i));

				CardViewData cardViewDataFront = new CardViewData(
						cardData.getFrontStr(), cardData.getImageFrontUrl(),
						cardData.getHintStr(), cardData.getImageHintUrl(),
						cardData.getAudioFrontUrl(),
						cardData.getAudioHintUrl());
				cardViewDatas.add(cardViewDataFront);

				CardViewData cardViewDataBack = new CardViewData(
						cardData.getBackStr(), cardData.getImageBackUrl(),
						cardData.getHintStr(), cardData.getImageHintUrl(),
						cardData.getAudioBackUrl(), cardData.getAudioHintUrl());
				cardViewDatas.add(cardViewDataBack);

			} catch (IndexOutOfBoundsException e) {
				handleFallBackForSafety();
			}
		}
		memorizeLayout.setCardViewAtIndex(cardViewDatas,
				progressViewCurrentPoint, isFrontFirst);
	}

	/**
	 * Copies a StudyMode into the fields, and setStudyModeWithCurrentStatus writes the same set
	 * back. A field added to one must be added to the other to survive a pause.
	 */
	private void setCurrentStatusWithStudyMode(StudyMode cramMode) {
		this.isShuffleOn = cramMode.isShuffleOn();
		this.isDefaultOrder = cramMode.isDefaultOrder();
		this.isMarkRightWrongType = cramMode.isMarkRightWrong();

		this.isFrontFirst = cramMode.isFrontSideFirst();
		this.isCaseCheck = cramMode.isCaseCheck();
		this.isPunctuationCheck = cramMode.isPunctuationCheck();
		this.isSpacesCheck = cramMode.isSpacesCheck();
		this.isStuffParenthesesCheck = cramMode.isStuffParenthesesCheck();

		this.currentTextInput = cramMode.getTextInput();
		this.latestTextInput = cramMode.getLatestTextInput();
		this.currentUImode = cramMode.getCurrentUImode();
		this.cardOrderMode = cramMode.getCardOrderMode();
		this.currentCardIndex = cramMode.getCurrentCardIndex();
		this.isCardHintShown = cramMode.isCardHintShown();

		this.progressViewCurrentPoint = cramMode.getProgressViewCurrentPoint();
		this.progressViewRightPoint = cramMode.getProgressViewRightPoint();
	}

	private void setStudyModeWithCurrentStatus(StudyMode cramMode) {
		cramMode.setShuffleOn(isShuffleOn);
		cramMode.setDefaultOrder(isDefaultOrder);
		cramMode.setMarkRightWrong(isMarkRightWrongType);

		cramMode.setFrontSideFirst(isFrontFirst);
		cramMode.setCaseCheck(isCaseCheck);
		cramMode.setPunctuationCheck(isPunctuationCheck);
		cramMode.setSpacesCheck(isSpacesCheck);
		cramMode.setStuffParenthesesCheck(isStuffParenthesesCheck);

		cramMode.setTextInput(currentTextInput);
		cramMode.setLatestTextInput(latestTextInput);
		cramMode.setCurrentUImode(currentUImode);
		cramMode.setCardOrderMode(cardOrderMode);
		cramMode.setCurrentCardIndex(currentCardIndex);
		cramMode.setCardHintShown(isCardHintShown);

		cramMode.setProgressViewCurrentPoint(progressViewCurrentPoint);
		cramMode.setProgressViewRightPoint(progressViewRightPoint);

	}

	/**
	 * Light mode shows the menu, puts the action buttons on the cram colour, stores the preference
	 * and tells the host. setLightOff is the dark counterpart, with black buttons and the menu
	 * hidden.
	 */
	private void setLightOn() {
		panelMenuLayout.setVisibility(View.VISIBLE);
		yesCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		noCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		openKeyboardBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		giveUpBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		iWasRightBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		nextCardBtn.setBackgroundColor(getResources().getColor(
				R.color.default_cram_color));
		nextCardGiveUpBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		// store setting
		ModePrefs.getInstance().putBoolean("cram.cram.light.status", true);
		mListener.onLightOnRequest();
	}

	private void setLightOff() {
		panelMenuLayout.setVisibility(View.GONE);
		yesCheckIvBtn.setBackgroundColor(Color.BLACK);
		noCheckIvBtn.setBackgroundColor(Color.BLACK);
		openKeyboardBtn.setBackgroundColor(Color.BLACK);
		giveUpBtn.setBackgroundColor(Color.BLACK);
		iWasRightBtn.setBackgroundColor(Color.BLACK);
		nextCardBtn
				.setBackgroundColor(Color.BLACK);
		nextCardGiveUpBtn.setBackgroundColor(Color.BLACK);
		// store setting
		ModePrefs.getInstance().putBoolean("cram.cram.light.status", false);
		mListener.onLightOffRequest();
	}

	/**
	 * The preference is stored first because cacheAndPlay reads it to decide whether to play.
	 */
	private void turnAudioOn() {
		ModePrefs.getInstance().putBoolean("cram.cram.audio.on", true);
		audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		lightOffAudioBtn
				.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		cacheAndPlay();
	}

	/**
	 * Shows the replay button and plays only when audio is on.
	 */
	private void cacheAndPlay() {
		boolean isAudioOn = ModePrefs.getInstance().getBoolean(
				"cram.cram.audio.on", false);
		memorizeLayout.setTtsBtnVisibility(isAudioOn);
		if (isAudioOn)
			cacheAndPlayIfAudioOn();
	}

	/**
	 * Picks the text, audio url and language for the side currently shown
	 * (or the hint), plays it, and queues audio of the next cards.
	 */
	private void cacheAndPlayIfAudioOn() {
		// Stops any previous clip so that it does not overlap the new one.
		stopPlayingAudio();
		try {
			int currentIndex = currentCardOrder.get(progressViewCurrentPoint);
			String cId = setCardDatas.get(currentIndex).getCardKeyId();
			// side is the card's stored status, passed through unchanged to AudioLoader.
			int side = DatabaseHandler.getInstance().getCardStatus(cId);
			CardData data = DatabaseHandler.getInstance().getCardData(cId);
			String text = "", audioUrl = "";
			// Setting content
			if (isCardHintShown) {
				text = data.getHintStr();
				audioUrl = data.getAudioHintUrl();
			} else if (currentUImode == UI_MODE_SHOW_ANSWER_FOR_TYPING) {
				if (isFrontFirst) {
					text = data.getBackStr();
					audioUrl = data.getAudioBackUrl();
				}
				else {
					text = data.getFrontStr();
					audioUrl = data.getAudioFrontUrl();
				}
			} else {
				text = isFrontShown() ? data.getFrontStr() : data.getBackStr();
				audioUrl = isFrontShown() ? data.getAudioFrontUrl() : data.getAudioBackUrl();
			}

			String locale;
			String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
			SetData setData = DatabaseHandler.getInstance().getSetData(setId);
			// The language is chosen with the same priority as the text, from the set's front,
			// back and hint languages.
			if (isCardHintShown) {
				locale = setData.getLangHint();
			} else if (currentUImode == UI_MODE_SHOW_ANSWER_FOR_TYPING) {
				locale = isFrontFirst ? setData.getLangBack() : setData.getLangFront();
			} else if (isFrontShown()) {
				locale = setData.getLangFront();
			} else {
				locale = setData.getLangBack();
			}

			// play audio
			AudioLoader.playMediaOrTTS(getActivity().getApplicationContext(),
					mediaPlayer, textToSpeech, text, audioUrl, locale, side);
			// select subsequent cards to cache
			ArrayList<String> cacheList = new ArrayList<String>();
			// When the back is shown, the current card's own audio is queued as well, with the
			// extra flag that AudioLoader takes.
			if (!isFrontShown())
				AudioLoader.addAudioUrl(cacheList, cId, true);

			// Queues the next three cards in order; at point 2 that means positions 3, 4 and 5,
			// with positions past the end of the order skipped.
			for (int counter = 1; counter < 4; counter++) {
				try {
					if (progressViewCurrentPoint + counter < currentCardOrder
							.size()) {
						AudioLoader.addAudioUrl(
								cacheList,
								setCardDatas
										.get(currentCardOrder
												.get(progressViewCurrentPoint
														+ counter)).getCardKeyId());
					}

				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
			AudioLoader.queue(getActivity(), cacheList);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the preference, resets both icons, stops playback and hides the replay button.
	 */
	private void turnAudioOff() {
		ModePrefs.getInstance().putBoolean("cram.cram.audio.on", false);
		audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		stopPlayingAudio();
		memorizeLayout.setTtsBtnVisibility(false);
	}

	private void stopPlayingAudio() {
		if (mediaPlayer != null)
			mediaPlayer.stop();
		if (textToSpeech != null)
			textToSpeech.stop();
	}

	/**
	 * The reorder helpers touch only positions from progressViewCurrentPoint up to
	 * progressViewMaxPoint, so answered cards keep their places. With 6 cards at point 2,
	 * positions 2 to 5 move.
	 */
	private void turnOnAtoZ() {
		cardOrderMode = ORDER_MODE_ALPHABETICAL;
		ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint,
				progressViewMaxPoint, cardViewDatas, isFrontFirst);
		setCardViewWithCurrentCardOrder();
	}

	private void turnOnDefaultOrder() {
		cardOrderMode = ORDER_MODE_DEFAULT;
		// Ascending set index is the default order.
		Collections.sort(currentCardOrder.subList(progressViewCurrentPoint,
				progressViewMaxPoint));
		setCardViewWithCurrentCardOrder();
	}

	private void turnOnShuffle() {
		isShuffleOn = true;
		cardOrderMode = ORDER_MODE_RANDOM;
		shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
		Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint,
				progressViewMaxPoint));
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * Leaving shuffle returns to the default or alphabetical order, according to isDefaultOrder.
	 */
	private void turnOffShuffle() {
		isShuffleOn = false;
		shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
		if (isDefaultOrder)
			turnOnDefaultOrder();
		else
			turnOnAtoZ();
	}

	/**
	 * Instantly flips the card to the side the session shows first, if the other side is showing.
	 * An ArithmeticException from the flip triggers the fallback restart.
	 */
	private void setCurrentViewDisplayType() {
		if (isFrontFirst) {
			if (!isFrontShown())
				try {
					memorizeLayout.handleInstantFlip();

				} catch (ArithmeticException e) {
					handleFallBackForSafety();
				}
		} else {
			if (isFrontShown())
				try {
					memorizeLayout.handleInstantFlip();
				} catch (ArithmeticException e) {
					handleFallBackForSafety();
				}
		}
	}

	/**
	 * Even cardViewDatas indexes are fronts.
	 */
	private boolean isFrontShown() {
		return (currentCardIndex % 2 == 0) ? true : false;
	}

	/**
	 * Marks the session so that onPause saves nothing, then asks the host to restart cram.
	 */
	private void handleFallBackForSafety() {
		isFallBackForSafety = true;
		mListener.onStartOverCramForSafety();
	}

	/**
	 * Sets the visibility of every control group for currentUImode. The panel menu follows the
	 * light preference, except with the keyboard open, when the menu, bar, light and audio
	 * controls are hidden. A mode without a case, such as UI_MODE_AFTER_RESTART, changes nothing.
	 */
	private void handleUI() {
		switch (currentUImode) {
			// yes no
			case UI_MODE_YES_NO:
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.VISIBLE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);
				keyboardControlLayout.setVisibility(View.GONE);
				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);

				break;
			// Yes No for Typing
			case UI_MODE_YES_NO_FOR_TYPING:
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);
				keyboardControlLayout.setVisibility(View.VISIBLE);
				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			// i was right
			case UI_MODE_I_WAS_RIGHT:
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.VISIBLE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);
				keyboardControlLayout.setVisibility(View.GONE);
				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			// show answer for typing
			case UI_MODE_SHOW_ANSWER_FOR_TYPING:
				memorizeLayout.setVisibility(View.GONE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.VISIBLE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.VISIBLE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);
				keyboardControlLayout.setVisibility(View.GONE);
				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);

				break;
			// Give up
			case UI_MODE_GIVE_UP:
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.VISIBLE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.VISIBLE);
				if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);
				keyboardControlLayout.setVisibility(View.GONE);
				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			// Keyboard open
			case UI_MODE_KEYBOARD_OPEN:
				memorizeLayout.setVisibility(View.VISIBLE);
				cramBarView.setVisibility(View.GONE);
				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.VISIBLE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				panelMenuLayout.setVisibility(View.GONE);
				keyboardControlLayout.setVisibility(View.GONE);
				lightOnBtn.setVisibility(View.GONE);
				lightOffAudioBtn.setVisibility(View.GONE);
				break;
		}
	}

	private OnListener mListener;

	/**
	 * Callbacks to the host activity. onHandleBucketResult receives the right count, the wrong
	 * count, the finished bucket as type, and the next bucket to study.
	 */
	public interface OnListener {
		public void onStartOverCramForSafety();

		public void onFinishCramMode();

		public void onHandleBucketResult(int rightNum, int wrongNum, int type, int nextBucket);

		public void onStartOverRequest();

		public void onEditCardRequest(String cardId);

		public void onLightOffRequest();

		public void onLightOnRequest();
	}

	/**
	 * Fails early with a ClassCastException naming the activity if it does not implement
	 * OnListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnListener");
		}
	}
}
