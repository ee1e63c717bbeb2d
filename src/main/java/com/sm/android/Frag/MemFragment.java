/*
 * Runs one flashcard memorize round: it restores saved settings and progress, builds the order of
 * cards to play, shows each card's front and back through MemorizeLayout, and records a right or
 * wrong mark for each card until the round ends. onCreateView restores a StudyMode from JSON into
 * plain fields, prepareDataForMemMode derives the card order and view data from MemTable history,
 * and setCurrentViewWithStatus wires the listeners and picks the visible controls through
 * currentUImode and handleUI. onPause copies the fields back into StudyMode and stores it.
 * MediaPlayer and TextToSpeech exist only between onStart and onStop. Index or arithmetic failures
 * call handleFallBackForSafety, which asks the host to restart and stops onPause from saving.
 */
package com.sm.android.Frag;

import android.animation.Animator;
import android.app.Activity;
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
import com.sm.android.Prefs.SysPrefs;
import com.sm.android.StudyProcess.ListUtil;
import com.sm.android.StudyProcess.MemTable;
import com.sm.android.StudyProcess.StudyPrefs;
import com.sm.android.Utils.AudioLoader;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.CardResultView;
import com.sm.android.View.ChoiceView;
import com.sm.android.View.MemorizeLayout;
import com.sm.android.View.OpenSansEditText;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.RightWrongProgressView;
import com.sm.android.View.SlidingUpPanelLayout;
import com.sm.android.View.SwitchView;
import com.sm.android.View.TipTextView;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Registered as the listener of the three settings switches, which report back through
 * onClick(isLeft, type) with type 0 for card order, 1 for study type and 2 for which side shows
 * first.
 */
public class MemFragment extends Fragment implements SwitchView.OnClickListener {

    /**
     * The host activity, cast in onAttach; every callback below assumes it is set, so the fragment
     * must be attached before any view listener fires.
     */
    private OnListener mListener;

    private SlidingUpPanelLayout slidingUpPanelLayout;
    private RelativeLayout panel;

    private TipTextView firstTipTv, thirdTipTv;

    private Gson gson;
    /**
     * Set only by the start-over button, so that the next saveState clears the mode's progress
     * instead of storing card order and round results.
     */
    private boolean isStartOverRequest = false;
    /**
     * Once true, onPause skips saveState, so a state that has just failed is not written back for
     * the next session.
     */
    private boolean isFallBackForSafety = false;
    /**
     * Hidden while the soft keyboard is judged open by the global layout listener, and shown again
     * when it closes.
     */
    private RelativeLayout tempLayout;

    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;

    private View rootView;
    private RightWrongProgressView rightWrongProgressView;

    private ImageView startOverBtn, shuffleBtn, audioBtn, lightOffBtn, lightOffAudioBtn, lightOnBtn;

    private SwitchView cardOrderSwitchView;
    private SwitchView studyTypeSwitchView;
    private SwitchView displayTypeSwitchView;

    private ChoiceView caseChoiceView;
    private ChoiceView punctuationChoiceView;
    private ChoiceView spacesChoiceView;
    private ChoiceView stuffParenthesesChoiceView;

    private OpenSansTextView memorizeNoteTv;

    private OpenSansEditText memorizeTextInput;
    private MemorizeLayout memorizeLayout;
    private CardResultView cardResultView;
    private ImageView yesCheckIvBtn, noCheckIvBtn, clearBtn;
    private OpenSansTextView iWasRightBtn, nextCardBtn, nextCardGiveUpBtn, textInputGiveUpBtn;

    private LinearLayout textInputLayout, rightNextCardLayout, yesNoLayout;

    // Sliding panel settings
    private boolean isShuffleOn, isDefaultOrder, isMarkRightWrongType, isFrontFirst,
            isCaseCheck, isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck;
    /**
     * cardOrderMode is 0 for set order, 1 for shuffled and 2 for alphabetized, as set by the
     * turnOn methods and read by setCurrentCardOrderWithMode. currentUImode chooses which controls
     * handleUI shows; 0 means no mode has been chosen yet.
     */
    private int cardOrderMode, currentUImode;

    private LinearLayout linearLayout;

    private InputMethodManager imm;

    private MemTable memTable;
    /**
     * Holds two entries per card in play order, the front at an even index and the back at the
     * next odd index; isFrontShown and progressViewMaxPoint both rely on this pairing.
     */
    private ArrayList<CardViewData> cardViewDatas;
    /**
     * prevRoundResults and currentRoundResult are indexed by a card's position in setCardDatas
     * (right answers write 3 and wrong answers write 0), while currentCardOrder lists those
     * positions in the order the round plays them.
     */
    private List<Integer> prevRoundResults, currentRoundResult, currentCardOrder;

    /**
     * progressViewCurrentPoint indexes currentCardOrder for the card being studied,
     * progressViewRightPoint counts cards marked right, and progressViewMaxPoint is the number of
     * cards in the round.
     */
    private int progressViewCurrentPoint, progressViewRightPoint, progressViewMaxPoint;
    /**
     * An index into cardViewDatas for the side on screen, so for card n it is 2n for the front and
     * 2n + 1 for the back.
     */
    private int currentCardIndex;
    private List<CardData> setCardDatas;
    private boolean isCardHintShown;

    /**
     * currentTextInput holds the unsent text of the input field at pause time; latestTextInput
     * holds the last submitted answer, which is replayed when a session is restored in UI mode 4.
     */
    private String currentTextInput = "";
    private String latestTextInput = "";

    /**
     * Persisted as JSON in StudyPrefs by saveState and read back in onCreateView.
     */
    private StudyMode memorizeMode;

    /**
     * These defaults are overwritten in onCreateView by the restored StudyMode.
     */
    public MemFragment() {
        progressViewCurrentPoint = 0;
        progressViewRightPoint = 0;
        cardOrderMode = 0;
        currentUImode = 0;
    }

    /**
     * Callbacks the host activity must implement; onAttach fails with ClassCastException
     * otherwise.
     */
    public interface OnListener {
        void onStartOverRequest();

        void onHandleRightWrongResult(int correct, int wrong);

        void onLightOnRequest();

        void onLightOffRequest();

        void onEditCardRequest(String cardId);

        /**
         * Called from handleFallBackForSafety whenever indices or progress values no longer match
         * the card data.
         */
        void onStartOverMemorizeForSafety();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of calls below matters: views must exist before the restored flags are applied
        // to them, restored progress and isFrontFirst feed prepareDataForMemMode, and
        // setCurrentViewWithStatus needs the cardViewDatas built there.
        gson = new GsonBuilder().create();
        imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        ModePrefs.getInstance().putCurrentFragOfMem(0);

        rootView = inflater.inflate(R.layout.fragment_mem, container, false);

        initView();

        String memModeStr = StudyPrefs.getInstance().getMemModeData();
        // Gson returns null for a null or empty string, so a first visit falls back to a default
        // StudyMode.
        memorizeMode = gson.fromJson(memModeStr, StudyMode.class);
        if (memorizeMode == null) {
            memorizeMode = new StudyMode();
        }
        setCurrentStatusWithStudyMode(memorizeMode);
        memTable = new MemTable(SharedPrefs.getInstance().getString("cram.current.studying.set.id", ""), false);

        setSlidingMenuViewListener();
        prepareDataForMemMode();
        setCurrentViewWithStatus();

        GaTracker.sendScreenView(R.string.screen_memorize_mode);
        GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder, isMarkRightWrongType, isFrontFirst);

        return rootView;
    }

    /**
     * Both players are created fresh on each start and released in onStop, so code that runs
     * between those calls finds them null; stopPlayingAudio checks for that.
     */
    @Override
    public void onStart() {
        super.onStart();
        mediaPlayer = new MediaPlayer();
        textToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // When the speech engine finishes starting, the current card is spoken unless the
                // media player is already playing.
                if (status != TextToSpeech.ERROR) {
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        cacheAndPlay();
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first tip shows until it is dismissed; the third tip can show only after that, and
        // only until it or the sliding panel has been dismissed or opened.
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
            firstTipTv.setVisibility(TipTextView.VISIBLE);
            thirdTipTv.setVisibility(TipTextView.GONE);
        } else {
            firstTipTv.setVisibility(TipTextView.GONE);

            if (SysPrefs.getInstance().getBoolean("cram.is.third.tip.show", true)) {
                thirdTipTv.setVisibility(TipTextView.VISIBLE);
            } else {
                thirdTipTv.setVisibility(TipTextView.GONE);
            }
        }

        // Reapplying the light state on every resume also tells the host activity again through
        // onLightOnRequest or onLightOffRequest.
        if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true)) {
            setLightOn();
        } else {
            setLightOff();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // After a fallback the state is left unsaved.
        if (!isFallBackForSafety) {
            saveState(isStartOverRequest);
        }
    }

    /**
     * Writes the in-memory session into StudyMode; on a start-over request it clears the mode's
     * progress, otherwise it stores the card order and round results under the current set id.
     */
    private void saveState(boolean isStartOverRequest) {
        // The field's text is read first so that setStudyModeWithCurrentStatus stores what was
        // typed.
        currentTextInput = memorizeTextInput.getText().toString();

        setStudyModeWithCurrentStatus(memorizeMode);

        if (isStartOverRequest) {
            memorizeMode.clearModeProcess();
        } else {
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            StudyPrefs.getInstance().setMemCardOrder(setId, currentCardOrder);
            StudyPrefs.getInstance().setMemCurrentRoundResult(setId, currentRoundResult);
        }

        StudyPrefs.getInstance().setMemModeData(gson.toJson(memorizeMode));
    }

    private void setSlidingMenuViewListener() {
        slidingUpPanelLayout.setInterceptingPanelEvents(true);
        slidingUpPanelLayout.setDraggerView(panel, getResources().getDimensionPixelSize(R.dimen.sliding_panel_height));
        slidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow), 5);

        /**
         * Limit sliding panel height
         */
        slidingUpPanelLayout.setMaxContentHeightRatio(1.0f);

        // Opening the panel counts as having seen the third tip, so that tip is hidden and not
        // shown again.
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelCollapsed(View panel) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);
                thirdTipTv.setVisibility(TipTextView.GONE);
            }
        });

        String defaultOrderStr = getActivity().getResources().getString(R.string.sliding_panel_default_order_str);
        String alphabetizeStr = getActivity().getResources().getString(R.string.sliding_panel_alphabetize_str);
        // The last argument is the type id that SwitchView returns to onClick, and the flag
        // matches how onClick reads isLeft: left means set order, mark right or wrong, and front
        // first.
        cardOrderSwitchView.setView(defaultOrderStr, alphabetizeStr, this, isDefaultOrder, 0);

        String markRightWrong = getActivity().getResources().getString(R.string.sliding_panel_mark_right_wrong_str);
        String textInput = getActivity().getResources().getString(R.string.sliding_panel_text_input_str);
        studyTypeSwitchView.setView(markRightWrong, textInput, this, isMarkRightWrongType, 1);

        String showFrontFirst = getActivity().getResources().getString(R.string.sliding_panel_show_front_first_str);
        String backFirst = getActivity().getResources().getString(R.string.sliding_panel_back_first_str);
        displayTypeSwitchView.setView(showFrontFirst, backFirst, this, isFrontFirst, 2);

        String caseStr = getActivity().getResources().getString(R.string.sliding_panel_case_str);
        caseChoiceView.setView(caseStr, isCaseCheck);
        // Each choice toggle only flips its flag and check mark; the flags take effect at the next
        // handleTextInputResult and are stored at the next pause.
        caseChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCaseCheck = !isCaseCheck;
                caseChoiceView.setCheckView(isCaseCheck);
            }
        });

        String punctuationStr = getActivity().getResources().getString(R.string.sliding_panel_punctuation_str);
        punctuationChoiceView.setView(punctuationStr, isPunctuationCheck);
        punctuationChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPunctuationCheck = !isPunctuationCheck;
                punctuationChoiceView.setCheckView(isPunctuationCheck);
            }
        });

        String spacesStr = getActivity().getResources().getString(R.string.sliding_panel_spaces_str);
        spacesChoiceView.setView(spacesStr, isSpacesCheck);
        spacesChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSpacesCheck = !isSpacesCheck;
                spacesChoiceView.setCheckView(isSpacesCheck);
            }
        });

        String stuffParenthesesStr = getActivity().getResources().getString(R.string.sliding_panel_stuff_in_parentheses_str);
        stuffParenthesesChoiceView.setView(stuffParenthesesStr, isStuffParenthesesCheck);
        stuffParenthesesChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isStuffParenthesesCheck = !isStuffParenthesesCheck;
                stuffParenthesesChoiceView.setCheckView(isStuffParenthesesCheck);
            }
        });

        startOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_start_over, 1);
                // The flag is set before the host is told, so the saveState from the following
                // onPause clears progress instead of storing it.
                isStartOverRequest = true;
                mListener.onStartOverRequest();

            }
        });
        // Turning shuffle off restores either set order or alphabetical order for the unplayed
        // cards, depending on isDefaultOrder.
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
        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The audio setting lives only in ModePrefs, so this button and the lights-off
                // audio button always read and write the same value.
                if (ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false)) {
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
                if (ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false)) {
                    turnAudioOff();
                } else {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
                    turnAudioOn();
                }
            }
        });


        lightOffBtn.setOnClickListener(new View.OnClickListener() {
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

        // Initial icons follow the restored shuffle flag and the stored audio setting.
        if (isShuffleOn) {
            shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        } else {
            shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        }
        if (ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false)) {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        } else {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        }
    }

    /**
     * Builds the round in one of three ways. With no saved round result, a new round starts from
     * the previous results and is ordered by cardOrderMode. With a saved result but no saved
     * order, the progress counters and the order are rebuilt from that result. With both saved,
     * the stored order is used along with the progress restored from StudyMode.
     */
    private void prepareDataForMemMode() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);

        cardViewDatas = new ArrayList<>();

        prevRoundResults = memTable.getLastLevel();
        if (prevRoundResults == null) {
            // With no earlier level, every card gets a zero result, one entry per card in the set.
            prevRoundResults = ListUtil.getZeroList(setCardDatas.size());
        }

        currentRoundResult = memTable.getCurrentRoundResult();
        if (currentRoundResult == null) {
            currentCardOrder = ListUtil.getIndexListWithZeroValue(prevRoundResults);
            currentRoundResult = ListUtil.initCurrentRoundResult(prevRoundResults);
            setCurrentCardOrderWithMode();
        } else {
            currentCardOrder = memTable.getCurrentCardOrder();
            if (currentCardOrder == null) {
                progressViewCurrentPoint = ListUtil.getProgressViewCurrentPoint(currentRoundResult);
                progressViewRightPoint = ListUtil.getProgressViewRightPoint(currentRoundResult);
                currentCardOrder = ListUtil.getIndexListWithNotPlayValue(currentRoundResult);
                // The current side is derived from progress; for example, with 3 cards done the
                // next card is the fourth, so the index is 6 (its front) when front comes first,
                // or 7 (its back) otherwise.
                currentCardIndex = isFrontFirst ? progressViewCurrentPoint * 2 : progressViewCurrentPoint * 2 + 1;
                setCurrentCardOrderWithMode();
            }
        }

        setCardViewDatas();

        // Each card contributes a front and a back view
        progressViewMaxPoint = cardViewDatas.size() / 2;

        // A round that is already complete when loaded, including one with no cards where both
        // values are 0, is reported at once.
        if (progressViewCurrentPoint == progressViewMaxPoint) {
            handleRightWrongResults();
        }
    }

    /**
     * Wires every card and answer control, then restores the UI mode saved with the session.
     */
    private void setCurrentViewWithStatus() {
        if (isMarkRightWrongType) {
            hideTextInputChoices();
        } else {
            showTextInputChoices();
        }

        // After a start-over, a back-first session begins at index 1, the back of the first card;
        // the flag is cleared right after, so this happens only once.
        if (ModePrefs.getInstance().getBoolean("cram.mem.start.over", false)) {
            if (!isFrontFirst) {
                currentCardIndex = 1;
            }
        }

        ModePrefs.getInstance().putBoolean("cram.mem.start.over", false);

        memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {
            @Override
            public void onExpandCarViewClick(String imgUrl, String text) {
                FragmentHandler.getCardViewDialogFragment(imgUrl, text)
                        .show(getChildFragmentManager(), "CardViewDialogFragment");
            }

            @Override
            public void onEditCardRequest() {
                // The card to edit is the one at the current progress point, not the one derived
                // from currentCardIndex.
                int position = currentCardOrder.get(progressViewCurrentPoint);
                String cardId = setCardDatas.get(position).getCardId();
                mListener.onEditCardRequest(cardId);
            }

            @Override
            public void onTtsReplayRequest(boolean isHintShown) {
                cacheAndPlay();
            }
        });

        memorizeLayout.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {
            @Override
            public void onCardIndexChange(int cardIndex) {
                // Dismiss the first tip when a meaningful action has been taken by the user
                handleDismissFirstTip();

                currentCardIndex = cardIndex;

                // In text-input mode, reaching the answer side (the back when front comes first,
                // the front otherwise) while the input is open hides the keyboard and switches to
                // mode 3, which shows the right and next-card buttons instead of the input.
                if (((isFrontFirst && !isFrontShown()) || (!isFrontFirst && isFrontShown())) && !isMarkRightWrongType) {
                    if (currentUImode == 2 || currentUImode == 6) {
                        imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                        currentUImode = 3;
                        handleUI();
                    }
                }

                cacheAndPlay();
            }

            @Override
            public void onCardHintShow(boolean isHintShown) {
                isCardHintShown = isHintShown;
                cacheAndPlay();
            }
        });

        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);

        // An ArithmeticException from the progress view is handled by the same restart fallback as
        // index failures.
        try {
            rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
        } catch (ArithmeticException e) {
            handleFallBackForSafety();
        }

        firstTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tip slides up and fades out; when the animation ends it is marked dismissed,
                // the card flips once to show the gesture, and the third tip fades in.
                firstTipTv.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
                        firstTipTv.setVisibility(TipTextView.GONE);

                        // Show the flip animation
                        memorizeLayout.rotateCardViewBottomTop();

                        thirdTipTv.setAlpha(0f);
                        thirdTipTv.setVisibility(TipTextView.VISIBLE);
                        thirdTipTv.animate().alpha(1f).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).y(0).alpha(0).start();
            }
        });

        thirdTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After fading out, the third tip is marked dismissed and the settings panel
                // opens.
                thirdTipTv.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);

                        thirdTipTv.setVisibility(TipTextView.GONE);

                        // Show the sliding panel
                        slidingUpPanelLayout.expand();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).y(0).alpha(0).start();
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

        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Treats the keyboard as open when the root view is taller than the container by
                // more than a third of the root height; for example, a root of 1800 and a
                // container of 1000 gives 800 > 600, so the panel and tempLayout are hidden.
                if (linearLayout.getRootView().getHeight() - linearLayout.getHeight() >
                        linearLayout.getRootView().getHeight() / 3) {
                    handlePanelVisibility(false);
                    tempLayout.setVisibility(RelativeLayout.GONE);
                } else {
                    handlePanelVisibility(true);
                    tempLayout.setVisibility(RelativeLayout.VISIBLE);
                }
            }
        });

        memorizeTextInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isHandled = false;
                // Only the key-down of Enter submits the trimmed text; the field is cleared and
                // true is returned so the key is consumed.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                    handleTextInputResult(memorizeTextInput.getText().toString().trim());
                    memorizeTextInput.setText("");
                    isHandled = true;
                }
                return isHandled;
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
                // Giving up in the input flips the card to its answer and switches to mode 5,
                // where the only control is the give-up next-card button.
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
                // The mode is set back to text input before the answer is counted, so the next
                // card opens with the input; latestTextInput is cleared so a later restore does
                // not replay the old answer.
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
        nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the two buttons above, this path leaves latestTextInput as it was.
                currentUImode = 2;
                handleWrongAnswer();
                handleUI();
            }
        });

        // Restores the screen from the saved mode: a fresh session (0) starts in mark mode 1, mode
        // 4 re-runs the comparison with the last submitted answer to rebuild the result view, and
        // mode 6 also refills the unsent text.
        if (currentUImode == 0) {
            currentUImode = 1;
            handleUI();
        } else if (currentUImode == 4) {
            handleTextInputResult(memorizeMode.getLatestTextInput());
        } else {
            handleUI();

            if (currentUImode == 6) {
                memorizeTextInput.setText(memorizeMode.getTextInput());
            }
        }

        // The card is flipped to match isFrontFirst only in modes 1 and 2 and only once per round,
        // because the same-round flag is set right after.
        if (currentUImode == 1 || currentUImode == 2) {
            if (!ModePrefs.getInstance().getBoolean("cram.mem.same.round", false)) {
                setCurrentViewDisplayType();
            }
        }

        ModePrefs.getInstance().putBoolean("cram.mem.same.round", true);
    }

    /**
     * Applies the order mode to the whole currentCardOrder at the start of a round: shuffling is
     * seeded from System.nanoTime, and alphabetizing uses the card data with the side chosen by
     * isFrontFirst.
     */
    private void setCurrentCardOrderWithMode() {
        switch (cardOrderMode) {
            case 1:
                Collections.shuffle(currentCardOrder, new Random(System.nanoTime()));
                break;
            case 2:
                ListUtil.getAlphabetizeOrder(currentCardOrder, setCardDatas, isFrontFirst);
                break;
            default:
                break;
        }
    }

    /**
     * Must run before any code that touches a view field, because every field below is null until
     * it is looked up here.
     */
    private void initView() {
        panel = (RelativeLayout) rootView.findViewById(R.id.panel);
        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        cardOrderSwitchView = (SwitchView) rootView.findViewById(R.id.memorize_study_mode_toggle_btn);
        studyTypeSwitchView = (SwitchView) rootView.findViewById(R.id.memorize_study_type_toggle_btn);
        displayTypeSwitchView = (SwitchView) rootView.findViewById(R.id.memorize_display_type_toggle_btn);

        memorizeNoteTv = (OpenSansTextView) rootView.findViewById(R.id.memorize_note_tv);

        caseChoiceView = (ChoiceView) rootView.findViewById(R.id.memorize_case_choice_view);
        punctuationChoiceView = (ChoiceView) rootView.findViewById(R.id.memorize_punctuation_choice_view);
        spacesChoiceView = (ChoiceView) rootView.findViewById(R.id.memorize_spaces_choice_view);
        stuffParenthesesChoiceView = (ChoiceView) rootView.findViewById(R.id.memorize_stuff_parentheses_choice_view);

        startOverBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_start_over_btn);
        shuffleBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_shuffle_btn);
        audioBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_atoz_btn);
        lightOffAudioBtn = (ImageView) rootView.findViewById(R.id.light_off_audio_btn);
        lightOffBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_light_btn);

        firstTipTv = (TipTextView) rootView.findViewById(R.id.first_tip_tv);
        thirdTipTv = (TipTextView) rootView.findViewById(R.id.third_tip_tv);

        memorizeTextInput = (OpenSansEditText) rootView.findViewById(R.id.memorize_text_input);

        nextCardGiveUpBtn = (OpenSansTextView) rootView.findViewById(R.id.memorize_give_up_next_card_btn);

        memorizeLayout = (MemorizeLayout) rootView.findViewById(R.id.memorize_card_view_layout);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.container);
        cardResultView = (CardResultView) rootView.findViewById(R.id.memorize_card_result_view_layout);
        rightWrongProgressView = (RightWrongProgressView) rootView.findViewById(R.id.memorize_card_view_right_wrong_progress_view);
        rightNextCardLayout = (LinearLayout) rootView.findViewById(R.id.memorize_right_next_card_layout);
        yesNoLayout = (LinearLayout) rootView.findViewById(R.id.memorize_yes_no_layout);
        textInputLayout = (LinearLayout) rootView.findViewById(R.id.memorize_text_input_layout);
        yesCheckIvBtn = (ImageView) rootView.findViewById(R.id.memorize_yes_check_iv);
        noCheckIvBtn = (ImageView) rootView.findViewById(R.id.memorize_no_check_iv);
        tempLayout = (RelativeLayout) rootView.findViewById(R.id.memorize_temp_layout);

        clearBtn = (ImageView) rootView.findViewById(R.id.clear_text_btn);
        textInputGiveUpBtn = (OpenSansTextView) rootView.findViewById(R.id.text_input_give_up_btn);
        iWasRightBtn = (OpenSansTextView) rootView.findViewById(R.id.i_was_right_btn);
        nextCardBtn = (OpenSansTextView) rootView.findViewById(R.id.memorize_next_card_btn);

        lightOnBtn = (ImageView) rootView.findViewById(R.id.light_on_btn);
    }

    /**
     * Returns the index in cardViewDatas of the side the user must type, which is always the side
     * opposite the starting side. Front first: front at 4 gives 5 and back at 5 gives 5. Back
     * first: front at 4 gives 4 and back at 5 gives 4.
     */
    private int getIndexForCompare() {
        int indexForCompare;
        if (isFrontFirst) {
            if (isFrontShown()) {
                indexForCompare = currentCardIndex + 1;
            } else {
                indexForCompare = currentCardIndex;
            }
        } else {
            if (isFrontShown()) {
                indexForCompare = currentCardIndex;
            } else {
                indexForCompare = currentCardIndex - 1;
            }
        }
        return indexForCompare;
    }

    /**
     * Checks a typed answer against the answer side using the four choice flags. A match shows a
     * toast and counts the card right. A miss moves to mode 3, and if the input is not empty, to
     * mode 4 with a result view comparing the answer and the input.
     */
    private void handleTextInputResult(String input) {
        latestTextInput = input;
        int indexForCompare = getIndexForCompare();

        String answerText = cardViewDatas.get(indexForCompare).getText();

        if (StrUtils.areStringsEqual(input, answerText, isCaseCheck, isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck)) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.memorize_your_answer_correct_str), Toast.LENGTH_SHORT);
            // Placed centered horizontally, 300 pixels below the top edge.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 300);
            toast.show();
            handleRightAnswer();
        } else {
            currentUImode = 3;
            handleUI();

            // An empty answer stays in mode 3, so the user can still mark themselves right or move
            // on.
            if (!input.isEmpty()) {
                currentUImode = 4;
                handleUI();

                cardResultView.setView(cardViewDatas.get(indexForCompare), input, new CardResultView.OnListener() {
                    @Override
                    public void expandCardView(String imgUrl, String text, String inputText) {
                        FragmentHandler.getCardViewDialogFragment(imgUrl, text, inputText)
                                .show(getChildFragmentManager(), "CardViewDialogFragment");
                    }
                });

                cacheAndPlay();
            }
        }
    }

    /**
     * Writes 3 into currentRoundResult at the card's position in the set. On the last card (for
     * example current 9 of max 10, since 9 + 1 == 10) the round is finalized without advancing the
     * current point; otherwise both counters advance and the layout moves to the next card.
     */
    private void handleRightAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(realCardIndex, 3);

            if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
                progressViewRightPoint++;
                handleRightWrongResults();
            } else {
                progressViewRightPoint++;
                progressViewCurrentPoint++;
                memorizeLayout.nextCard(isFrontFirst);

                rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
            }
        } catch (IndexOutOfBoundsException e) {
            handleFallBackForSafety();
        }
    }

    /**
     * Same flow as handleRightAnswer, but writes 0 and leaves progressViewRightPoint unchanged.
     */
    private void handleWrongAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(realCardIndex, 0);

            if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
                handleRightWrongResults();
            } else {
                progressViewCurrentPoint++;
                memorizeLayout.nextCard(isFrontFirst);

                rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
            }
        } catch (IndexOutOfBoundsException e) {
            handleFallBackForSafety();
        }
    }

    /**
     * Merges this round with the previous results, stores the result as a new level and persists
     * it, then reports counts; for example 10 cards with 7 right reports 7 right and 3 wrong.
     */
    private void handleRightWrongResults() {
        ListUtil.finalizeRoundResult(currentRoundResult, prevRoundResults);
        memTable.addLevel(currentRoundResult);
        memTable.persistMaze();

        mListener.onHandleRightWrongResult(progressViewRightPoint,
                progressViewMaxPoint - progressViewRightPoint);
    }

    /**
     * Builds a front and a back view for each card in currentCardOrder; both share the card's
     * hint. A bad index calls the fallback for that card, and the loop goes on with the rest.
     */
    private void setCardViewDatas() {
        cardViewDatas.clear();

        for (int index : currentCardOrder) {
            try {
                CardData cardData = setCardDatas.get(index);
                CardViewData cardViewFrontData = new CardViewData(
                        cardData.getFrontStr(),
                        cardData.getImageFrontUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioFrontUrl(),
                        cardData.getAudioHintUrl());
                cardViewDatas.add(cardViewFrontData);
                CardViewData cardViewBackData = new CardViewData(
                        cardData.getBackStr(),
                        cardData.getImageBackUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioBackUrl(),
                        cardData.getAudioHintUrl());
                cardViewDatas.add(cardViewBackData);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
    }

    /**
     * Rebuilds the views for the first progressViewMaxPoint entries of the order after a reorder,
     * then places the layout at the current progress point, so cards already played keep their
     * places.
     */
    private void setCardViewWithCurrentCardOrder() {
        cardViewDatas.clear();
        for (int index = 0; index < progressViewMaxPoint; index++) {
            try {
                CardData cardData = setCardDatas.get(currentCardOrder.get(index));
                CardViewData cardViewFrontData = new CardViewData(
                        cardData.getFrontStr(),
                        cardData.getImageFrontUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioFrontUrl(),
                        cardData.getAudioHintUrl());
                cardViewDatas.add(cardViewFrontData);
                CardViewData cardViewBackData = new CardViewData(
                        cardData.getBackStr(),
                        cardData.getImageBackUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioBackUrl(),
                        cardData.getAudioHintUrl());
                cardViewDatas.add(cardViewBackData);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }

        memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint, isFrontFirst);
    }

    /**
     * Mirror of setStudyModeWithCurrentStatus; a new saved setting has to be added to both
     * methods, or it will not survive a pause.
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
     * Copies every restorable field into the mode object that saveState serializes.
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
     * Public so the host can also call it; it colors the answer controls, shows the settings
     * panel, stores the light state and notifies the host.
     */
    public void setLightOn() {
        yesCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        noCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        textInputLayout.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        iWasRightBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        nextCardBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        nextCardGiveUpBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        slidingUpPanelLayout.setVisibility(LinearLayout.VISIBLE);
        ModePrefs.getInstance().putBoolean("cram.mem.light.status", true);
        mListener.onLightOnRequest();
    }

    /**
     * Blacks out the answer controls, removes the settings panel, and stores the state that
     * onResume and handlePanelVisibility read.
     */
    private void setLightOff() {
        yesCheckIvBtn.setBackgroundColor(Color.BLACK);
        noCheckIvBtn.setBackgroundColor(Color.BLACK);
        textInputLayout.setBackgroundColor(Color.BLACK);
        iWasRightBtn.setBackgroundColor(Color.BLACK);
        nextCardBtn.setBackgroundColor(Color.BLACK);
        nextCardGiveUpBtn.setBackgroundColor(Color.BLACK);
        slidingUpPanelLayout.setVisibility(LinearLayout.GONE);
        ModePrefs.getInstance().putBoolean("cram.mem.light.status", false);
        mListener.onLightOffRequest();
    }

    /**
     * Stores the setting before updating the icons and playing, so cacheAndPlay sees audio as on.
     */
    private void turnAudioOn() {
        ModePrefs.getInstance().putBoolean("cram.mem.audio.on", true);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        cacheAndPlay();
    }

    /**
     * Always updates the replay button's visibility to match the audio setting, and plays only
     * when audio is on.
     */
    private void cacheAndPlay() {
        boolean isAudioOn = ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false);
        memorizeLayout.setTtsBtnVisibility(isAudioOn);
        if (isAudioOn) {
            cacheAndPlayIfAudioOn();
        }
    }

    /**
     * Chooses what to speak: the hint when it is shown; in mode 4, where the card is hidden behind
     * the result view, the answer side; otherwise the side on screen. The language follows the
     * same choice. Then it queues audio for preloading, and any index or null failure is only
     * printed, so audio never interrupts study.
     */
    private void cacheAndPlayIfAudioOn() {
        stopPlayingAudio();

        try {
            int index = currentCardOrder.get(progressViewCurrentPoint);
            String cardKeyId = setCardDatas.get(index).getCardKeyId();
            // The card's stored status is passed to AudioLoader together with the text, URL and
            // language.
            int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
            String audioText;
            String audioUrl;

            CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);

            if (isCardHintShown) {
                audioText = cardData.getHintStr();
                audioUrl = cardData.getAudioHintUrl();
            } else if (currentUImode == 4) {
                if (isFrontFirst) {
                    audioText = cardData.getBackStr();
                    audioUrl = cardData.getAudioBackUrl();
                } else {
                    audioText = cardData.getFrontStr();
                    audioUrl = cardData.getAudioFrontUrl();
                }
            } else {
                if (isFrontShown()) {
                    audioText = cardData.getFrontStr();
                } else {
                    audioText = cardData.getBackStr();
                }
                if (isFrontShown()) {
                    audioUrl = cardData.getAudioFrontUrl();
                } else {
                    audioUrl = cardData.getAudioBackUrl();
                }
            }

            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");

            SetData setData = DatabaseHandler.getInstance().getSetData(setId);
            String lang;

            // The language follows the same choice as the text.
            if (isCardHintShown) {
                lang = setData.getLangHint();
            } else if (currentUImode == 4) {
                lang = isFrontFirst ? setData.getLangBack() : setData.getLangFront();
            } else if (isFrontShown()) {
                lang = setData.getLangFront();
            } else {
                lang = setData.getLangBack();
            }

            AudioLoader.playMediaOrTTS(getActivity().getApplicationContext(), mediaPlayer, textToSpeech, audioText, audioUrl, lang, cardStatus);


            ArrayList<String> urls = new ArrayList<>();

            // Preloading
            if (!isFrontShown()) {
                AudioLoader.addAudioUrl(urls, cardKeyId, true);
            }

            // i runs from 1 to 3; the size check skips any positions past the end of the round.
            for (int i = 1; i < 4; i++) {
                try {
                    int nextIndex = progressViewCurrentPoint + i;
                    if (nextIndex < currentCardOrder.size()) {
                        AudioLoader.addAudioUrl(
                                urls,
                                setCardDatas.get(currentCardOrder.get(nextIndex)).getCardKeyId()
                        );
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

            }

            AudioLoader.queue(getActivity(), urls);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void turnAudioOff() {
        ModePrefs.getInstance().putBoolean("cram.mem.audio.on", false);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        // Stops playback and hides the replay button.
        stopPlayingAudio();
        memorizeLayout.setTtsBtnVisibility(false);
    }

    /**
     * Uses stop rather than release, so both players can be used again until onStop releases them.
     */
    private void stopPlayingAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * Alphabetizes only the cards from the current point to the end of the round, then rebuilds
     * the views.
     */
    private void turnOnAtoZ() {
        cardOrderMode = 2;

        ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint, progressViewMaxPoint, cardViewDatas, isFrontFirst);

        setCardViewWithCurrentCardOrder();
    }

    private void turnOnDefaultOrder() {
        cardOrderMode = 0;

        // subList is a view, so sorting it reorders currentCardOrder in place; for example,
        // [4,1,3,0,2] with current point 2 becomes [4,1,0,2,3].
        Collections.sort(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));

        setCardViewWithCurrentCardOrder();
    }

    private void turnOnShuffle() {
        isShuffleOn = true;
        cardOrderMode = 1;

        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);

        // Shuffles only the unplayed part of the order, through the same in-place subList view.
        Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));

        setCardViewWithCurrentCardOrder();
    }

    /**
     * Falls back to the order chosen on the card-order switch.
     */
    private void turnOffShuffle() {
        isShuffleOn = false;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);

        if (isDefaultOrder) {
            turnOnDefaultOrder();
        } else {
            turnOnAtoZ();
        }
    }

    /**
     * Handles the three settings switches. Type 0 stores the order choice but reorders only when
     * shuffle is off. Type 1 switches between marking and typing and resets the UI mode to 1 or 2.
     * Type 2 changes the starting side, flips the card, and re-alphabetizes when that mode is
     * active, because the sort side changes.
     */
    @Override
    public void onClick(boolean isLeft, int type) {
        switch (type) {
            case 0:
                isDefaultOrder = isLeft;
                if (!isDefaultOrder) {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_alphabetize, 1);
                }
                if (!isShuffleOn) {
                    if (isDefaultOrder) {
                        turnOnDefaultOrder();
                    } else {
                        turnOnAtoZ();
                    }
                }
                break;
            case 1:
                isMarkRightWrongType = isLeft;
                GaTracker.sendMarkRWSwitchEvent(isMarkRightWrongType);
                if (isLeft) {
                    currentUImode = 1;
                    hideTextInputChoices();
                } else {
                    currentUImode = 2;
                    showTextInputChoices();
                }

                handleUI();
                break;
            case 2:
                isFrontFirst = isLeft;
                GaTracker.sendShowFrontOrBackEvent(isFrontFirst);

                setCurrentViewDisplayType();

                if (cardOrderMode == 2) {
                    turnOnAtoZ();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the note and the four comparison toggles, which only apply to typed answers.
     */
    private void showTextInputChoices() {
        memorizeNoteTv.setVisibility(OpenSansTextView.VISIBLE);
        caseChoiceView.setVisibility(ChoiceView.VISIBLE);
        punctuationChoiceView.setVisibility(ChoiceView.VISIBLE);
        spacesChoiceView.setVisibility(ChoiceView.VISIBLE);
        stuffParenthesesChoiceView.setVisibility(ChoiceView.VISIBLE);
    }

    private void hideTextInputChoices() {
        memorizeNoteTv.setVisibility(OpenSansTextView.GONE);
        caseChoiceView.setVisibility(ChoiceView.GONE);
        punctuationChoiceView.setVisibility(ChoiceView.GONE);
        spacesChoiceView.setVisibility(ChoiceView.GONE);
        stuffParenthesesChoiceView.setVisibility(ChoiceView.GONE);
    }

    /**
     * Flips the card instantly when the side on screen differs from the starting side; an
     * ArithmeticException from the flip triggers the fallback.
     */
    private void setCurrentViewDisplayType() {
        if (isFrontFirst) {
            if (!isFrontShown()) {
                try {
                    memorizeLayout.handleInstantFlip();
                } catch (ArithmeticException e) {
                    handleFallBackForSafety();
                }
            }
        } else {
            if (isFrontShown()) {
                try {
                    memorizeLayout.handleInstantFlip();
                } catch (ArithmeticException e) {
                    handleFallBackForSafety();
                }
            }
        }
    }

    /**
     * Even indices are fronts and odd indices are backs, as laid out by setCardViewDatas.
     */
    private boolean isFrontShown() {
        return (currentCardIndex % 2 == 0);
    }

    /**
     * Marks the session so onPause stores nothing, then asks the host to restart memorize mode.
     */
    private void handleFallBackForSafety() {
        isFallBackForSafety = true;
        mListener.onStartOverMemorizeForSafety();
    }

    /**
     * When the panel should show and the lights are off, it uses INVISIBLE, which keeps the
     * panel's space in the layout, instead of showing it; GONE is used only while the keyboard is
     * open.
     */
    private void handlePanelVisibility(boolean shouldShow) {
        if (shouldShow) {
            if (ModePrefs.getInstance().getBoolean("cram.mem.light.status", true)) {
                slidingUpPanelLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                slidingUpPanelLayout.setVisibility(LinearLayout.INVISIBLE);
            }
        } else {
            slidingUpPanelLayout.setVisibility(LinearLayout.GONE);
        }
    }

    /**
     * Any card movement dismisses the first tip for good and fades in the third tip in its place;
     * this does nothing if the first tip was already dismissed.
     */
    private void handleDismissFirstTip() {
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
            SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
            firstTipTv.setVisibility(TipTextView.GONE);

            thirdTipTv.setAlpha(0f);
            thirdTipTv.setVisibility(TipTextView.VISIBLE);
            thirdTipTv.animate().alpha(1).start();
        }
    }

    /**
     * Maps each UI mode to visible controls: 1 shows the yes/no buttons, 2 and 6 show the text
     * input, 3 shows right/next over the card, 4 replaces the card with the result view plus
     * right/next, and 5 shows only the give-up next button. Any other value leaves the views
     * unchanged.
     */
    private void handleUI() {
        switch (currentUImode) {
            case 1:
                memorizeLayout.setVisibility(MemorizeLayout.VISIBLE);
                rightWrongProgressView.setVisibility(RightWrongProgressView.VISIBLE);
                yesNoLayout.setVisibility(LinearLayout.VISIBLE);
                cardResultView.setVisibility(CardResultView.GONE);
                textInputLayout.setVisibility(LinearLayout.GONE);
                rightNextCardLayout.setVisibility(LinearLayout.GONE);
                nextCardGiveUpBtn.setVisibility(OpenSansTextView.GONE);
                break;
            case 2:
            case 6:
                memorizeLayout.setVisibility(MemorizeLayout.VISIBLE);
                rightWrongProgressView.setVisibility(RightWrongProgressView.VISIBLE);
                yesNoLayout.setVisibility(LinearLayout.GONE);
                cardResultView.setVisibility(CardResultView.GONE);
                textInputLayout.setVisibility(LinearLayout.VISIBLE);
                rightNextCardLayout.setVisibility(LinearLayout.GONE);
                nextCardGiveUpBtn.setVisibility(OpenSansTextView.GONE);
                break;
            case 3:
                memorizeLayout.setVisibility(MemorizeLayout.VISIBLE);
                rightWrongProgressView.setVisibility(RightWrongProgressView.VISIBLE);
                yesNoLayout.setVisibility(LinearLayout.GONE);
                cardResultView.setVisibility(CardResultView.GONE);
                textInputLayout.setVisibility(LinearLayout.GONE);
                rightNextCardLayout.setVisibility(LinearLayout.VISIBLE);
                nextCardGiveUpBtn.setVisibility(OpenSansTextView.GONE);
                break;
            case 4:
                memorizeLayout.setVisibility(MemorizeLayout.GONE);
                rightWrongProgressView.setVisibility(RightWrongProgressView.VISIBLE);
                yesNoLayout.setVisibility(LinearLayout.GONE);
                cardResultView.setVisibility(CardResultView.VISIBLE);
                textInputLayout.setVisibility(LinearLayout.GONE);
                rightNextCardLayout.setVisibility(LinearLayout.VISIBLE);
                nextCardGiveUpBtn.setVisibility(OpenSansTextView.GONE);
                break;
            case 5:
                memorizeLayout.setVisibility(MemorizeLayout.VISIBLE);
                rightWrongProgressView.setVisibility(RightWrongProgressView.VISIBLE);
                yesNoLayout.setVisibility(LinearLayout.GONE);
                cardResultView.setVisibility(CardResultView.GONE);
                textInputLayout.setVisibility(LinearLayout.GONE);
                rightNextCardLayout.setVisibility(LinearLayout.GONE);
                nextCardGiveUpBtn.setVisibility(OpenSansTextView.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Fails fast with a clear message if the host activity does not implement OnListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }
}
