/*
 * Runs one round of memorize mode for the set whose id is stored under the current studying set
 * preference key. It loads that set's cards, restores or builds the round's card order and
 * per-card results, and shows each card as a front and back pair in a MemorizeLayout. As the
 * learner marks or types answers, each card is recorded as right (3) or wrong (0). onCreateView
 * copies the saved StudyMode JSON into fields, prepareDataForMemMode builds the round from
 * MemTable and the database, and setCurrentViewWithStatus wires the controls and restores the
 * screen; onPause writes the fields back. An integer UI mode, applied by handleUI, decides which
 * panels show, and a finished round is stored in MemTable and reported to the host activity
 * through OnListener.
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
import com.sm.android.StudyProcess.ListUtil;
import com.sm.android.StudyProcess.MemTable;
import com.sm.android.StudyProcess.StudyPrefs;
import com.sm.android.Utils.AudioLoader;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.CardResultView;
import com.sm.android.View.MemorizeLayout;
import com.sm.android.View.OpenSansEditText;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.RightWrongProgressView;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * All round state lives in fields so that setCurrentStatusWithStudyMode and
 * setStudyModeWithCurrentStatus can copy it to and from one StudyMode object.
 */
public class MemLandFragment extends Fragment
{
	// Fragment Interface
	public interface OnListener
	{
		/**
		 * Callbacks to the host activity, which onAttach requires it to implement; this one gets
		 * the right and wrong counts of a finished round, and the two always add up to
		 * progressViewMaxPoint.
		 */
		public void onHandleRightWrongResult(int numberOfRight, int numberOfWrong);
		public void onStartOverRequest();
		/**
		 * Called when index or arithmetic errors show that the stored round state does not fit the
		 * cards; by then isFallBackForSafety is set, so onPause saves nothing.
		 */
		public void onStartOverMemorizeForSafety();
		/**
		 * Receives the id from CardData.getCardId of the current card, not its key id.
		 */
		public void onEditCardRequest(String cardId);
		/**
		 * Both light callbacks are sent after the light status preference has been written.
		 */
		public void onLightOffRequest();
		public void onLightOnRequest();
	}

	/**
	 * Assigned in onAttach; the click handlers and light setters call it without a null check, so
	 * they rely on the fragment being attached.
	 */
	private OnListener mListener;

	// Data
	private Gson gson;
	/**
	 * Created in onStart and released and nulled in onStop, which is why stopPlayingAudio checks
	 * both players for null.
	 */
	private MediaPlayer mediaPlayer;
	private TextToSpeech textToSpeech;

	private InputMethodManager imm;

	/**
	 * Round history for the set: getLastLevel gives the previous finished round,
	 * getCurrentRoundResult and getCurrentCardOrder give a saved unfinished one, and addLevel with
	 * persistMaze stores a new round.
	 */
	private MemTable memTable;
	private StudyMode memorizeMode;
	/**
	 * Cards of the set in database order; every integer in currentCardOrder is a position in this
	 * list.
	 */
	private List<CardData> setCardDatas;
	/**
	 * One entry per card of the set, from the last finished round, or all zeros on the first
	 * round.
	 */
	private List<Integer> prevRoundResults;
	/**
	 * Indexed by set position; this class writes 3 for a right answer and 0 for a wrong one, and
	 * ListUtil.finalizeRoundResult combines it with prevRoundResults when the round ends.
	 */
	private List<Integer> currentRoundResult;
	/**
	 * Set positions of the cards studied this round, in the order shown; slot
	 * progressViewCurrentPoint holds the current card.
	 */
	private List<Integer> currentCardOrder;
	/**
	 * Two entries per card of currentCardOrder, front then back, so card k of the order sits at
	 * index 2k (front) and 2k + 1 (back).
	 */
	private ArrayList<CardViewData> cardViewDatas;

	private boolean isShuffleOn;
	private boolean isDefaultOrder;
	private boolean isMarkRightWrongType;
	private boolean isFrontFirst;
	private boolean isCaseCheck;
	private boolean isPunctuationCheck;
	private boolean isSpacesCheck;
	private boolean isStuffParenthesesCheck;
	/**
	 * Chooses the panels in handleUI: 1 marking, 2 typing, 3 answer revealed after typing, 4
	 * result of a typed answer, 5 given up, 6 keyboard open; a saved 0 is treated as a fresh start
	 * and replaced by 1.
	 */
	private int currentUImode;
	/**
	 * 0 keeps the built order, 1 shuffles, 2 sorts A to Z; saved with the mode and read by
	 * setCurrentCardOrderWithMode.
	 */
	private int cardOrderMode = 0;
	private boolean isCardHintShown;
	/**
	 * Index into cardViewDatas of the side on screen; even indexes are fronts.
	 */
	private int currentCardIndex;

	/**
	 * Set by the start over button so the next onPause clears the mode's progress instead of
	 * saving the round order and results.
	 */
	private boolean isStartOverRequest = false;
	/**
	 * Once set, onPause skips saveState, so the state that failed is not written back.
	 */
	private boolean isFallBackForSafety = false;

	/**
	 * Number of cards in the round, half the size of cardViewDatas.
	 */
	private int progressViewMaxPoint;
	/**
	 * Cards marked right so far this round.
	 */
	private int progressViewRightPoint = 0;
	/**
	 * Position in currentCardOrder of the current card; on the last card it is not advanced, so it
	 * stays at progressViewMaxPoint - 1.
	 */
	private int progressViewCurrentPoint = 0;
	/**
	 * Text left in the input box, saved on pause and put back when the screen is restored in mode
	 * 2.
	 */
	private String currentTextInput = "";
	/**
	 * Last submitted answer, kept so the result screen of mode 4 can be rebuilt by judging it
	 * again after recreation.
	 */
	private String latestTextInput = "";

	// Layout
	private View rootView;

	private ImageView yesCheckIvBtn;
	private ImageView noCheckIvBtn;

	private ImageView openKeyboardBtn;
	private ImageView giveUpBtn;
	private ImageView clearBtn;

	private OpenSansTextView iWasRightBtn;
	private OpenSansTextView nextCardBtn;
	private OpenSansTextView nextCardGiveUpBtn;
	private OpenSansTextView textInputGiveUpBtn;

	private LinearLayout panelMenuLayout;

	private ImageView startOverBtn;
	private ImageView shuffleBtn;
	private ImageView audioBtn;
	private ImageView lightOutBtn;
	private ImageView lightOnBtn;
	private ImageView lightOffAudioBtn;

	private LinearLayout yesNoLayout;
	private LinearLayout textInputLayout;
	private LinearLayout keyboardControlLayout;
	private LinearLayout rightNextCardLayout;
	private RelativeLayout cardAreaLayout;
	private MemorizeLayout memorizeLayout;
	private CardResultView cardResultView;
	private RelativeLayout relativeLayout;
	
	/**
	 * Card area params swapped by the global layout listener: 20 px top and bottom margins with
	 * the keyboard open, a margin from resources with it closed.
	 */
	private RelativeLayout.LayoutParams paramsKeyboardOpen;
	private RelativeLayout.LayoutParams paramsKeyboardClose;
	
	private RightWrongProgressView rightWrongProgressView;
	private OpenSansEditText memorizeTextInput;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The order of the steps below matters: the fields must be filled from the StudyMode
		// before prepareDataForMemMode reads isFrontFirst, cardOrderMode and the progress points,
		// and the data must exist before setCurrentViewWithStatus gives it to the views.
		gson = new GsonBuilder().create();
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		ModePrefs.getInstance().putCurrentFragOfMem(0);

		rootView = inflater.inflate(R.layout.fragment_mem_land, container, false);

		initView();

		// set data
		String standardModeStr = StudyPrefs.getInstance().getMemModeData();

		// Gson returns null when there is no JSON to read, and a default StudyMode is used then.
		memorizeMode = gson.fromJson(standardModeStr, StudyMode.class);
		if (memorizeMode == null)
		{
			memorizeMode = new StudyMode();
		}

		setCurrentStatusWithStudyMode(memorizeMode);

		memTable = new MemTable(SharedPrefs.getInstance().getString("cram.current.studying.set.id", ""), false);
		prepareDataForMemMode();
		setCurrentViewWithStatus();
		
		// track
		GaTracker.sendScreenView(R.string.screen_memorize_mode);
		// Reports the settings just read from the saved mode.
		GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder, isMarkRightWrongType, isFrontFirst);
		
		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Audio
		mediaPlayer = new MediaPlayer();

		// Plays the current card once the engine is ready, unless the media player is already
		// playing; when the audio preference is off cacheAndPlay only hides the replay button.
		textToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener()
			{
				@Override
				public void onInit(int status)
				{
					if (status != TextToSpeech.ERROR)
					{
						if (mediaPlayer != null && !mediaPlayer.isPlaying())
						{
							cacheAndPlay();
						}
					}
				}
			});
	}

	@Override
	public void onStop()
	{
		// Stopped, shut down and nulled so stopPlayingAudio and the audio code skip the engine
		// until onStart makes a new one.
		if (textToSpeech != null)
		{
			textToSpeech.stop();
			textToSpeech.shutdown();
			textToSpeech = null;
		}

		if (mediaPlayer != null)
		{
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The light status defaults to on; both setters write the preference again and notify the
		// host.
		if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true))
			setLightOn();
		else
			setLightOff();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// After a fallback nothing is saved, so the mismatched state stays out of StudyPrefs.
		if (!isFallBackForSafety)
		{
			saveState(isStartOverRequest);
		}
	}

	private void saveState(boolean isStartOver)
	{
		// The typed text is read from the box first so it goes into the saved StudyMode.
		currentTextInput = memorizeTextInput.getText().toString();
		setStudyModeWithCurrentStatus(memorizeMode);

		// A start over keeps the settings but clears the mode's progress; otherwise the order and
		// results are stored under the set id so prepareDataForMemMode can resume the round from
		// MemTable.
		if (isStartOver)
		{
			memorizeMode.clearModeProcess();
		}
		else
		{
			String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
			StudyPrefs.getInstance().setMemCardOrder(setId, currentCardOrder);
			StudyPrefs.getInstance().setMemCurrentRoundResult(setId, currentRoundResult);
		}

		// Written in both branches, after all status fields have been copied into the mode.
		StudyPrefs.getInstance().setMemModeData(gson.toJson(memorizeMode));
	}

	/**
	 * Decides which cards are in the round, in what order, and where the learner is. With no saved
	 * round result a new round starts from prevRoundResults; with one, the saved order is used as
	 * is, or, when no order was saved, the order and progress points are rebuilt from the round
	 * result.
	 */
	private void prepareDataForMemMode()
	{
		// card datas CARDS
		String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
		setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
		cardViewDatas = new ArrayList<CardViewData>();

		// Null means no round of this set has been finished yet.
		prevRoundResults = memTable.getLastLevel();

		if (prevRoundResults == null)
		{
			// first round
			prevRoundResults = ListUtil.getZeroList(setCardDatas.size());
		}

		// Get data RESULTS
		currentRoundResult = memTable.getCurrentRoundResult();
		if (currentRoundResult == null)
		{
			// The new order and a fresh round result both come from prevRoundResults through
			// ListUtil; the order mode is applied only here and in the rebuild branch, so a
			// resumed saved order is kept unchanged.
			currentCardOrder = ListUtil.getIndexListWithZeroValue(prevRoundResults);
			currentRoundResult = ListUtil.initCurrentRoundResult(prevRoundResults);
			setCurrentCardOrderWithMode();
		}
		else
		{
			currentCardOrder = memTable.getCurrentCardOrder();

			if (currentCardOrder == null) // no saved card order, rebuild it from the round results
			{
				progressViewCurrentPoint = ListUtil.getProgressViewCurrentPoint(currentRoundResult);
				progressViewRightPoint = ListUtil.getProgressViewRightPoint(currentRoundResult);
				currentCardOrder = ListUtil.getIndexListWithNotPlayValue(currentRoundResult);

				// Points at the prompt side of the current card: with 2 cards answered,
				// front-first gives index 4 and back-first index 5.
				currentCardIndex = isFrontFirst ? progressViewCurrentPoint * 2 : progressViewCurrentPoint * 2 + 1;
				setCurrentCardOrderWithMode();
			}
		}

		// set cardViewDatas first time
		setCardViewDatas();

		// Two view entries per card, so this is the card count whichever branch built the order.
		progressViewMaxPoint = cardViewDatas.size() / 2;

		// A restored round with every card answered, or a round with no cards (0 == 0), is
		// finished right away, before any view is set up.
		if (progressViewCurrentPoint == progressViewMaxPoint)
		{
			handleRightWrongResults();
		}
	}

	/**
	 * Wires every listener, hands the card data to the layout, then restores the panels for the
	 * saved UI mode and the side to show.
	 */
	private void setCurrentViewWithStatus()
	{
		// After a start over a back-first round opens on index 1, the back of the first card; the
		// flag is cleared so this happens once.
		if (ModePrefs.getInstance().getBoolean("cram.mem.start.over", false))
		{
			if (!isFrontFirst)
				currentCardIndex = 1;
		}
		ModePrefs.getInstance().putBoolean("cram.mem.start.over", false);

		memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {

			@Override
			public void onExpandCarViewClick(String imageUrl, String text)
			{
				FragmentHandler.getCardViewDialogFragment(imageUrl, text).show(getChildFragmentManager(), "CardViewDialogFragment");
			}


			@Override
			public void onEditCardRequest()
			{
				// Maps the current round position to a card of the set through currentCardOrder.
				int position = currentCardOrder.get(progressViewCurrentPoint);
				String cardId = setCardDatas.get(position).getCardId();
				mListener.onEditCardRequest(cardId);
			}

			@Override
			public void onTtsReplayRequest(boolean isHintShown)
			{
				cacheAndPlay();
			}
		});

		memorizeLayout.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener()
		{
			@Override
			public void onCardIndexChange(int index)
			{
				currentCardIndex = index;

				// The side opposite the prompt is now on screen (the back in front-first, the
				// front in back-first) while typing in mode 2 or 6, so the answer has been seen:
				// the keyboard is hidden and mode 3 offers the right and next card buttons.
				if (((isFrontFirst && !isFrontShown()) || (!isFrontFirst && isFrontShown())) && !isMarkRightWrongType
						&& (currentUImode == 2 || currentUImode == 6))
				{
					imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
					currentUImode = 3;
					handleUI();
				}

				cacheAndPlay();
			}

			@Override
			public void onCardHintShow(boolean isShown)
			{
				isCardHintShown = isShown;

				cacheAndPlay();
			}
		});

		// The saved index and hint flag put the layout back on the side the learner last saw.
		memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);

		// ProgressView
		try
		{
			// An ArithmeticException from the progress view is taken as round state that does not
			// fit, and starts the fallback.
			rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
		}
		catch (ArithmeticException e)
		{
			handleFallBackForSafety();
		}

		// Yes-No buttons
		yesCheckIvBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				handleRightAnswer();
			}
		});

		noCheckIvBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				handleWrongAnswer();
			}
		});

		// User input layout buttons
		openKeyboardBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Forces the keyboard open; the global layout listener then sees the height change
				// and switches mode 2 to 6.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				memorizeTextInput.requestFocus();
			}
		});

		giveUpBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Flips to the answer side; mode 5 shows only the give up next card button, which
				// counts the card wrong.
				memorizeLayout.handleFlipForGiveUp();
				currentUImode = 5;
				handleUI();
			}
		});

		// Detect the soft keyboard by comparing the root view height with the layout height
		relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

	        @Override
	        public void onGlobalLayout() {
	        	// Marking rounds have no text input, so keyboard tracking is skipped for them.
	        	if (!isMarkRightWrongType)
	        	{
			        // A drop of more than a third of the root height counts as an open keyboard:
			        // with a 1800 px root and a 1100 px layout, 700 exceeds 600. Only mode 2 moves
			        // to 6 and only mode 6 moves back to 2.
			        int heightDiff = relativeLayout.getRootView().getHeight() - relativeLayout.getHeight();
			        
			        if (heightDiff > relativeLayout.getRootView().getHeight()/3)
			        {
			        	
			        	if (currentUImode == 2)
			        	{
			        		currentUImode = 6;
			        		handleUI();
			        		
			        		cardAreaLayout.setLayoutParams(paramsKeyboardOpen);
			        	}
			        }
			        else
			        {
			        	cardAreaLayout.setLayoutParams(paramsKeyboardClose);
			        	if (currentUImode == 6)
			        	{
			        		currentUImode = 2;
			        		handleUI();
			        	}
			        }
	        	}
	        }
		});

		memorizeTextInput.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
			{
				boolean handled = false;

				// Enter on key down submits the trimmed text and clears the box; returning true
				// consumes the key so no other handler gets it.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
				{
					imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
					handleTextInputResult(memorizeTextInput.getText().toString().trim());
					memorizeTextInput.setText("");
					handled = true;
				}

				return handled;
			}
		});
		
		clearBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				memorizeTextInput.setText("");
			}
		});

		textInputGiveUpBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Same as the give up icon, but the keyboard is hidden and the typed text dropped
				// first.
				imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
				memorizeTextInput.setText("");
				
				memorizeLayout.handleFlipForGiveUp();
				currentUImode = 5;
				handleUI();
			}
		});

		// Result buttons
		iWasRightBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Mode 2 is set before handleRightAnswer so the next card opens in typing mode;
				// this counts the card right even though the typed answer did not match.
				currentUImode = 2;
				handleRightAnswer();
				latestTextInput = "";
				handleUI();
			}
		});

		nextCardBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Counts the card wrong and returns to typing mode for the next card.
				currentUImode = 2;
				handleWrongAnswer();
				latestTextInput = "";
				handleUI();
			}
		});

		nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				currentUImode = 2;
				handleWrongAnswer();
				handleUI();
			}
		});

		// Control panel buttons
		startOverBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				GaTracker.sendEvent(R.string.cat_features, R.string.action_start_over, 1);
				
				// Only marks the request so onPause saves cleared progress; the host does the
				// restart.
				isStartOverRequest = true;
				mListener.onStartOverRequest();
			}
		});

		shuffleBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (isShuffleOn)
				{
					turnOffShuffle();
				}
				else
				{
					GaTracker.sendEvent(R.string.cat_settings, R.string.action_shuffle, 1);
					
					turnOnShuffle();
				}
			}
		});

		audioBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The audio preference drives the toggle; the lights off audio button below runs
				// the same logic.
				if (ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false))
				{
					turnAudioOff();
				}
				else
				{
					GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
					
					turnAudioOn();
				}
			}
		});

		lightOffAudioBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false))
				{
					turnAudioOff();
				}
				else
				{
					GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
					
					turnAudioOn();
				}
			}
		});

		lightOutBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				GaTracker.sendEvent(R.string.cat_settings, R.string.action_lights_out, 1);
				
				setLightOff();
			}
		});

		lightOnBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				setLightOn();
			}
		});

		// Brings the toggle icons in line with the restored settings.
		if (isShuffleOn)
		{
			shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
		}
		else
		{
			shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
		}

		if (ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false))
		{
			audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
			lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);

		}
		else
		{
			audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
			lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		}

		// set UI
		if (currentUImode == 0)
		{
			currentUImode = 1;
			handleUI();
		}
		else
		{
			if (currentUImode == 4)
			{
				// The result screen is rebuilt by judging the saved answer again, which also sets
				// the panels.
				handleTextInputResult(memorizeMode.getLatestTextInput());
			}
			else
			{
				handleUI();

				if (currentUImode == 2)
				{
					// Puts back the text that was in the box when the fragment paused.
					memorizeTextInput.setText(memorizeMode.getTextInput());
				}
			}
		}

		// Flips to the prompt side only when the same round flag is unset, and the flag is set
		// right after, so a later recreation keeps the side the learner chose.
		if ((currentUImode == 1 || currentUImode == 2) && !ModePrefs.getInstance().getBoolean("cram.mem.same.round", false))
		{
			setCurrentViewDisplayType();
		}
		ModePrefs.getInstance().putBoolean("cram.mem.same.round", true);
	}

	/**
	 * Applied to the whole order when a round is built; mode 0 leaves the order as ListUtil
	 * returned it.
	 */
	private void setCurrentCardOrderWithMode()
	{
		switch (cardOrderMode)
		{
			case 1: // shuffle
				// Seeded with the current nanosecond time.
				Collections.shuffle(currentCardOrder, new Random(System.nanoTime()));
				break;
			case 2: // A to Z
				ListUtil.getAlphabetizeOrder(currentCardOrder, setCardDatas, isFrontFirst);
				break;
			default:
				break;
		}
	}

	/**
	 * Looks up every view; it runs before any listener is set, since those handlers use these
	 * fields.
	 */
	private void initView()
	{
		memorizeTextInput = (OpenSansEditText) rootView.findViewById(R.id.memorize_text_input);
		nextCardGiveUpBtn = (OpenSansTextView) rootView.findViewById(R.id.memorize_give_up_next_card_btn);
		memorizeLayout = (MemorizeLayout) rootView.findViewById(R.id.memorize_card_view_layout);
		cardResultView = (CardResultView) rootView.findViewById(R.id.memorize_card_result_view_layout);
		relativeLayout = (RelativeLayout) rootView.findViewById(R.id.container);
		rightWrongProgressView = (RightWrongProgressView) rootView.findViewById(R.id.memorize_card_view_right_wrong_progress_view);

		rightNextCardLayout = (LinearLayout) rootView.findViewById(R.id.memorize_right_next_card_layout);
		yesNoLayout = (LinearLayout) rootView.findViewById(R.id.memorize_yes_no_layout);
		textInputLayout = (LinearLayout) rootView.findViewById(R.id.memorize_text_input_layout);
		keyboardControlLayout = (LinearLayout) rootView.findViewById(R.id.memorize_keyboard_control_layout);

		panelMenuLayout = (LinearLayout) rootView.findViewById(R.id.panel_menu);

		yesCheckIvBtn = (ImageView) rootView.findViewById(R.id.memorize_yes_check_iv);
		noCheckIvBtn = (ImageView) rootView.findViewById(R.id.memorize_no_check_iv);

		openKeyboardBtn = (ImageView) rootView.findViewById(R.id.memorize_open_keyboard_iv);
		giveUpBtn = (ImageView) rootView.findViewById(R.id.memorize_give_up_iv);
		
		clearBtn = (ImageView) rootView.findViewById(R.id.clear_text_btn);
		textInputGiveUpBtn = (OpenSansTextView) rootView.findViewById(R.id.text_input_give_up_btn);

		iWasRightBtn = (OpenSansTextView) rootView.findViewById(R.id.i_was_right_btn);
		nextCardBtn = (OpenSansTextView) rootView.findViewById(R.id.memorize_next_card_btn);

		startOverBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_start_over_btn);
		shuffleBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_shuffle_btn);
		audioBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_atoz_btn);
		lightOffAudioBtn = (ImageView) rootView.findViewById(R.id.light_off_audio_btn);
		lightOutBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_light_btn);
		lightOnBtn = (ImageView) rootView.findViewById(R.id.light_on_btn);
		
		cardAreaLayout = (RelativeLayout) rootView.findViewById(R.id.card_area_layout);
		paramsKeyboardOpen = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsKeyboardOpen.setMargins(0, 20, 0, 20);
		
		paramsKeyboardClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The bottom margin dimension in pixels divided by the screen density, for example 32 px
		// at density 2.0 gives 16, used as both top and bottom margin.
		int cardAreaLayoutMargin = (int)(getResources().getDimension(R.dimen.card_view_margin_bottom) / getResources().getDisplayMetrics().density);
		paramsKeyboardClose.setMargins(0, cardAreaLayoutMargin, 0, cardAreaLayoutMargin);
	}
	
	/**
	 * Returns the cardViewDatas index of the answer side, the one opposite the prompt.
	 * Front-first: index 4 (front) or 5 (back) both give 5. Back-first: 4 (front) or 5 (back) both
	 * give 4.
	 */
	private int getIndexForCompare()
	{
		int indexForCompare;
		if (isFrontFirst)
		{
			if (isFrontShown())
			{
				indexForCompare = currentCardIndex + 1;
			}
			else
			{
				indexForCompare = currentCardIndex;
			}
		}
		else
		{
			if (isFrontShown())
			{
				indexForCompare = currentCardIndex;
			}
			else
			{
				indexForCompare = currentCardIndex - 1;
			}
		}
		
		return indexForCompare;
	}

	/**
	 * Compares the answer with the answer side's text under the four check flags. A match shows a
	 * toast and counts the card right. A miss goes to mode 3 and, when the input is not empty, on
	 * to mode 4 with the result view and audio; an empty answer only reveals the right and next
	 * card buttons.
	 */
	private void handleTextInputResult(String input)
	{
		// Stored before judging so the result screen can be rebuilt from it after recreation.
		latestTextInput = input;

		int indexForCompare = getIndexForCompare();
		String answerText = cardViewDatas.get(indexForCompare).getText();

		if (StrUtils.areStringsEqual(input, answerText, isCaseCheck, isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck))
		{
			final Toast toast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.memorize_your_answer_correct_str),
					Toast.LENGTH_SHORT);
			// Placed 300 px below the top, centred.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
			toast.show();
			handleRightAnswer();
		}
		else
		{
			currentUImode = 3;
			handleUI();

			if (!input.isEmpty())
			{
				currentUImode = 4;
				handleUI();

				cardResultView.setView(cardViewDatas.get(indexForCompare), input, new CardResultView.OnListener() {
					
					@Override
					public void expandCardView(String imageUrl, String text, String inputText)
					{
						FragmentHandler.getCardViewDialogFragment(imageUrl, text, inputText).show(getChildFragmentManager(), "CardViewDialogFragment");
					}
				});

				cacheAndPlay();
			}
		}
	}

	/**
	 * Writes 3 for the current card's set position and counts it right, then ends the round on the
	 * last card or advances the layout and progress view. With 5 cards at point 4, 4 + 1 == 5 ends
	 * the round and the point stays 4.
	 */
	private void handleRightAnswer()
	{
		// tracker
		GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
		
		try
		{
			int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
			currentRoundResult.set(realCardIndex, 3);

			if (progressViewCurrentPoint + 1 == progressViewMaxPoint)
			{
				progressViewRightPoint++;
				handleRightWrongResults();
			}
			else
			{
				progressViewRightPoint++;
				progressViewCurrentPoint++;

				memorizeLayout.nextCard(isFrontFirst);
				rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			handleFallBackForSafety();
		}
	}

	/**
	 * Like handleRightAnswer but writes 0 and leaves the right count alone.
	 */
	private void handleWrongAnswer()
	{
		// tracker
		GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
		
		try
		{
			int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
			currentRoundResult.set(realCardIndex, 0);

			if (progressViewCurrentPoint + 1 == progressViewMaxPoint)
			{
				handleRightWrongResults();
			}
			else
			{
				progressViewCurrentPoint++;

				memorizeLayout.nextCard(isFrontFirst);
				rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			handleFallBackForSafety();
		}
	}

	/**
	 * Combines, stores and persists the round, then reports right and wrong, for example 7 right
	 * of 10 reports 7 and 3. It also runs from prepareDataForMemMode, so the host can be called
	 * during onCreateView.
	 */
	private void handleRightWrongResults()
	{
		ListUtil.finalizeRoundResult(currentRoundResult, prevRoundResults);
		memTable.addLevel(currentRoundResult);
		memTable.persistMaze();

		mListener.onHandleRightWrongResult(progressViewRightPoint, progressViewMaxPoint - progressViewRightPoint);
	}

	/**
	 * Builds the view list from the whole order; a position past the end of setCardDatas starts
	 * the fallback, but the loop goes on with the remaining positions.
	 */
	private void setCardViewDatas()
	{
		cardViewDatas.clear();

		for (int position : currentCardOrder)
		{
			try
			{
				CardData card = setCardDatas.get(position);

				CardViewData cardViewDataFront = new CardViewData(card.getFrontStr(), card.getImageFrontUrl(), card.getHintStr(), card.getImageHintUrl(), card.getAudioFrontUrl(),
						card.getAudioHintUrl());
				cardViewDatas.add(cardViewDataFront);

				CardViewData cardViewDataBack = new CardViewData(card.getBackStr(), card.getImageBackUrl(), card.getHintStr(), card.getImageHintUrl(), card.getAudioBackUrl(),
						card.getAudioHintUrl());
				cardViewDatas.add(cardViewDataBack);
			}
			catch (IndexOutOfBoundsException e)
			{
				handleFallBackForSafety();
			}
		}
	}

	/**
	 * Rebuilds the view list from the first progressViewMaxPoint entries of the reordered order,
	 * then has the layout jump to the current card, so answered cards keep their places.
	 */
	private void setCardViewWithCurrentCardOrder()
	{
		cardViewDatas.clear();

		for (int i = 0; i < progressViewMaxPoint; i++)
		{
			try
			{
				CardData card = setCardDatas.get(currentCardOrder.get(i));

				CardViewData cardViewDataFront = new CardViewData(card.getFrontStr(), card.getImageFrontUrl(), card.getHintStr(), card.getImageHintUrl(), card.getAudioFrontUrl(),
						card.getAudioHintUrl());
				cardViewDatas.add(cardViewDataFront);

				CardViewData cardViewDataBack = new CardViewData(card.getBackStr(), card.getImageBackUrl(), card.getHintStr(), card.getImageHintUrl(), card.getAudioBackUrl(),
						card.getAudioHintUrl());
				cardViewDatas.add(cardViewDataBack);
			}
			catch (IndexOutOfBoundsException e)
			{
				handleFallBackForSafety();
			}
		}

		memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint, isFrontFirst);
	}

	/**
	 * Must mirror setStudyModeWithCurrentStatus field for field, or a value is lost between pause
	 * and recreation.
	 */
	private void setCurrentStatusWithStudyMode(StudyMode studyMode)
	{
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

	private void setStudyModeWithCurrentStatus(StudyMode studyMode)
	{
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
	 * Shows the control panel, paints the answer buttons in the app colour, stores the status and
	 * tells the host.
	 */
	private void setLightOn()
	{
		panelMenuLayout.setVisibility(View.VISIBLE);

		yesCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		noCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));

		openKeyboardBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		giveUpBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));

		iWasRightBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		nextCardBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
		nextCardGiveUpBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));

		ModePrefs.getInstance().putBoolean("cram.mem.light.status", true);

		mListener.onLightOnRequest();
	}

	/**
	 * Hides the control panel and paints the answer buttons black, then stores the status and
	 * tells the host.
	 */
	private void setLightOff()
	{
		panelMenuLayout.setVisibility(View.GONE);

		yesCheckIvBtn.setBackgroundColor(Color.BLACK);
		noCheckIvBtn.setBackgroundColor(Color.BLACK);

		openKeyboardBtn.setBackgroundColor(Color.BLACK);
		giveUpBtn.setBackgroundColor(Color.BLACK);

		iWasRightBtn.setBackgroundColor(Color.BLACK);
		nextCardBtn.setBackgroundColor(Color.BLACK);
		nextCardGiveUpBtn.setBackgroundColor(Color.BLACK);

		ModePrefs.getInstance().putBoolean("cram.mem.light.status", false);
		mListener.onLightOffRequest();
	}

	/**
	 * Stores the preference, updates both icons and plays the current card at once.
	 */
	private void turnAudioOn()
	{
		ModePrefs.getInstance().putBoolean("cram.mem.audio.on", true);
		audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
		lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);

		cacheAndPlay();
	}

	/**
	 * Keeps the replay button in step with the audio preference and plays only when it is on; card
	 * changes, hint toggles and the TTS ready callback all come through here.
	 */
	private void cacheAndPlay()
	{
		boolean isAudioOn = ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false);
		memorizeLayout.setTtsBtnVisibility(isAudioOn);

		if (isAudioOn)
			cacheAndPlayIfAudioOn();
	}

	/**
	 * Stops what is playing, picks the text, audio url and language the learner should hear, plays
	 * them, then queues audio for up to three upcoming cards. An index or null error is printed
	 * and ends the method, so later steps are skipped.
	 */
	private void cacheAndPlayIfAudioOn()
	{
		stopPlayingAudio();

		try
		{
			int position = currentCardOrder.get(progressViewCurrentPoint);
			String cardKeyId = setCardDatas.get(position).getCardKeyId();
			int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
			CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
			String audioText;
			String audioUrl;

			// Priority: the hint when shown, then on the result screen the answer side (back when
			// front-first, front otherwise), otherwise the side on screen.
			if (isCardHintShown)
			{
				audioText = cardData.getHintStr();
				audioUrl = cardData.getAudioHintUrl();
			}
			else if (currentUImode == 4)
			{
				if (isFrontFirst)
				{
					audioText = cardData.getBackStr();
					audioUrl = cardData.getAudioBackUrl();
				}
				else
				{
					audioText = cardData.getFrontStr();
					audioUrl = cardData.getAudioFrontUrl();
				}
			}
			else
			{
				if (isFrontShown())
				{
					audioText = cardData.getFrontStr();
				}
				else
				{
					audioText = cardData.getBackStr();
				}

				if (isFrontShown())
				{
					audioUrl = cardData.getAudioFrontUrl();
				}
				else
				{
					audioUrl = cardData.getAudioBackUrl();
				}
			}

			String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
			SetData setData = DatabaseHandler.getInstance().getSetData(setId);

			// Language is picked from the hint flag, the result screen and the shown side, as the
			// text is.
			String language;
			// Follows the same priority as the text choice above, so text and language always
			// refer to the same side.
			if (isCardHintShown)
			{
				language = setData.getLangHint();
			}
			else if (currentUImode == 4)
			{
				language = isFrontFirst ? setData.getLangBack() : setData.getLangFront();
			}
			else if (isFrontShown())
			{
				language = setData.getLangFront();
			}
			else
			{
				language = setData.getLangBack();
			}

			AudioLoader.playMediaOrTTS(getActivity().getApplicationContext(), mediaPlayer, textToSpeech, audioText, audioUrl, language, cardStatus);

			ArrayList<String> audioUrls = new ArrayList<String>();

			// With the back on screen the current card's audio is also added, with the extra true
			// argument.
			if (!isFrontShown())
			{
				AudioLoader.addAudioUrl(audioUrls, cardKeyId, true);
			}

			// queue audio of the next few cards
			for (int j, counter = 1; counter < 4; counter++)
			{
				try
				{
					j = progressViewCurrentPoint + counter;

					if (j < currentCardOrder.size())
					{
						AudioLoader.addAudioUrl(audioUrls, setCardDatas.get(currentCardOrder.get(j)).getCardKeyId());
					}
				}
				catch (IndexOutOfBoundsException e)
				{
					e.printStackTrace();
				}
			}

			AudioLoader.queue(getActivity(), audioUrls);
		}
		catch (IndexOutOfBoundsException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Stores the preference, updates both icons, stops any playback and hides the replay button.
	 */
	private void turnAudioOff()
	{
		ModePrefs.getInstance().putBoolean("cram.mem.audio.on", false);
		audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
		lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);

		stopPlayingAudio();
		memorizeLayout.setTtsBtnVisibility(false);
	}

	private void stopPlayingAudio()
	{
		if (mediaPlayer != null)
			mediaPlayer.stop();

		if (textToSpeech != null)
			textToSpeech.stop();
	}

	/**
	 * Reorders only the range from the current card to the round end, passing cardViewDatas to
	 * ListUtil, then rebuilds the views.
	 */
	private void turnOnAtoZ()
	{
		cardOrderMode = 2;
		ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint, progressViewMaxPoint, cardViewDatas, isFrontFirst);
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * Sorting the subList ascending puts the unanswered cards back in set order; sorting a subList
	 * reorders the backing list, so answered cards stay in place.
	 */
	private void turnOnDefaultOrder()
	{
		cardOrderMode = 0;
		Collections.sort(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * Shuffles only the unanswered part of the order through its subList, then rebuilds the views.
	 */
	private void turnOnShuffle()
	{
		isShuffleOn = true;
		cardOrderMode = 1;
		shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
		Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
		setCardViewWithCurrentCardOrder();
	}

	/**
	 * Leaving shuffle returns to default order or A to Z, depending on isDefaultOrder.
	 */
	private void turnOffShuffle()
	{
		isShuffleOn = false;
		shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);

		if (isDefaultOrder)
			turnOnDefaultOrder();
		else
			turnOnAtoZ();
	}

	/**
	 * Flips at once to the prompt side, the front when front-first and the back otherwise; an
	 * ArithmeticException from the flip starts the fallback.
	 */
	private void setCurrentViewDisplayType()
	{
		if (isFrontFirst)
		{
			if (!isFrontShown())
			{
				try
				{
					memorizeLayout.handleInstantFlip();
				}
				catch (ArithmeticException e)
				{
					handleFallBackForSafety();
				}
			}
		}
		else
		{
			if (isFrontShown())
			{
				try
				{
					memorizeLayout.handleInstantFlip();
				}
				catch (ArithmeticException e)
				{
					handleFallBackForSafety();
				}
			}
		}
	}

	private boolean isFrontShown()
	{
		// Each card adds its front then its back, so even indexes are fronts.
		return currentCardIndex % 2 == 0;
	}

	/**
	 * The flag makes onPause skip saving; the host restarts memorize mode.
	 */
	private void handleFallBackForSafety()
	{
		isFallBackForSafety = true;
		mListener.onStartOverMemorizeForSafety();
	}

	/**
	 * Each mode sets the visibility of every panel, so the result does not depend on the previous
	 * mode. Modes 1 to 5 show the panel menu only while the light is on; mode 6 hides it, the
	 * progress view and the light and audio buttons to leave room for the input row. Any other
	 * value changes nothing.
	 */
	private void handleUI()
	{
		switch (currentUImode)
		{
			case 1: // marking phase
				memorizeLayout.setVisibility(View.VISIBLE);
				rightWrongProgressView.setVisibility(View.VISIBLE);

				yesNoLayout.setVisibility(View.VISIBLE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);

				keyboardControlLayout.setVisibility(View.GONE);

				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			case 2: // input phase
				memorizeLayout.setVisibility(View.VISIBLE);
				rightWrongProgressView.setVisibility(View.VISIBLE);

				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);

				keyboardControlLayout.setVisibility(View.VISIBLE);

				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			case 3: // input wrong phase
				memorizeLayout.setVisibility(View.VISIBLE);
				rightWrongProgressView.setVisibility(View.VISIBLE);

				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.VISIBLE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);

				keyboardControlLayout.setVisibility(View.GONE);

				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			case 4: // input result
				memorizeLayout.setVisibility(View.GONE);
				rightWrongProgressView.setVisibility(View.VISIBLE);

				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.VISIBLE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.VISIBLE);
				nextCardGiveUpBtn.setVisibility(View.GONE);

				if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);

				keyboardControlLayout.setVisibility(View.GONE);

				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			case 5: // give up
				memorizeLayout.setVisibility(View.VISIBLE);
				rightWrongProgressView.setVisibility(View.VISIBLE);

				yesNoLayout.setVisibility(View.GONE);
				cardResultView.setVisibility(View.GONE);
				textInputLayout.setVisibility(View.GONE);
				rightNextCardLayout.setVisibility(View.GONE);
				nextCardGiveUpBtn.setVisibility(View.VISIBLE);

				if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true))
					panelMenuLayout.setVisibility(View.VISIBLE);
				else
					panelMenuLayout.setVisibility(View.GONE);

				keyboardControlLayout.setVisibility(View.GONE);

				lightOnBtn.setVisibility(View.VISIBLE);
				lightOffAudioBtn.setVisibility(View.VISIBLE);
				break;
			case 6: // keyboard open
				memorizeLayout.setVisibility(View.VISIBLE);
				rightWrongProgressView.setVisibility(View.GONE);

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
			default:
				break;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// Fails when the fragment is attached, naming the activity, if the host does not
			// implement OnListener.
			mListener = (OnListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnListener");
		}
	}

}
