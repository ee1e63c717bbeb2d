/*
 * Runs a bucket-based flashcard cram session inside a support Fragment. On creation it restores
 * the saved StudyMode settings, builds the CramTable for the current set, loads that set's cards
 * and lays out the current bucket's round. Each answer moves a card between buckets through the
 * CramTable and advances the MemorizeLayout, until the round ends and the host activity's
 * OnListener decides what happens next. Progress, card order and round results are written to
 * preferences on pause. Media and text-to-speech players live only between onStart and onStop, and
 * cacheAndPlay uses them only when audio is switched on.
 */
package com.sm.android.Frag;

import android.animation.Animator;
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
import com.sm.android.Prefs.SysPrefs;
import com.sm.android.StudyProcess.CramTable;
import com.sm.android.StudyProcess.ListUtil;
import com.sm.android.StudyProcess.StudyPrefs;
import com.sm.android.Utils.AppLog;
import com.sm.android.Utils.AudioLoader;
import com.sm.android.Utils.GaTracker;
import com.sm.android.Utils.StrUtils;
import com.sm.android.View.CardResultView;
import com.sm.android.View.ChoiceView;
import com.sm.android.View.CramBarView;
import com.sm.android.View.MemorizeLayout;
import com.sm.android.View.OpenSansEditText;
import com.sm.android.View.OpenSansTextView;
import com.sm.android.View.SlidingUpPanelLayout;
import com.sm.android.View.SwitchView;
import com.sm.android.View.TipTextView;
import com.studymode.cram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Every UI event path ends in one of the OnListener callbacks or in handleUI, which shows the
 * widgets for currentUImode. Also receives SwitchView clicks, told apart by the toggle id given in
 * setSlidingMenuViewListener.
 */
public class CramFragment extends Fragment implements SwitchView.OnClickListener {
    private OnListener mListener;
    private View rootView;
    /**
     * Set by the start-over button so that the next saveState clears the mode's progress instead
     * of persisting it.
     */
    private boolean isStartOverRequest = false;
    /**
     * Once true, onPause writes nothing, so order and progress left by a failed lookup are never
     * persisted.
     */
    private boolean isFallBackForSafety = false;
    private StudyMode cramMode;
    private Gson gson;
    /**
     * Holds two entries per card in round order, front at even indexes and back at odd ones. For 5
     * cards the list has 10 entries, and the back of the third card is index 5.
     */
    private ArrayList<CardViewData> cardViewDatas;
    /**
     * Number of cards in the current round, equal to cardViewDatas.size() / 2.
     * progressViewCurrentPoint runs from 0 up to this value minus one.
     */
    private int progressViewMaxPoint;
    private int progressViewRightPoint = 0;
    private int progressViewCurrentPoint = 0;
    /**
     * All cards of the set as read from the database. The values in currentCardOrder are indexes
     * into this list.
     */
    private List<CardData> setCardDatas;
    /**
     * Text still sitting in the input field when state is saved. It is restored only when the
     * saved UI mode is 6.
     */
    private String currentTextInput = "";
    /**
     * Last submitted answer. It lets the detail view (UI mode 4) be rebuilt after the fragment is
     * recreated.
     */
    private String latestTextInput = "";
    private CramTable cramTable;
    private int currentBucketNum = 0;
    /**
     * Round order as indexes into setCardDatas. progressViewCurrentPoint picks the card being
     * studied, and the entries from that point on are the ones reordered by shuffle or sort.
     */
    private List<Integer> currentCardOrder;
    /**
     * Per-card status list indexed by real card index, not by position in the round. An answered
     * card is set to 2.
     */
    private List<Integer> currentRoundResult;
    /**
     * 0 keeps the bucket's order, 1 shuffles it and 2 alphabetizes it; see
     * setCurrentCardOrderWithMode.
     */
    private int cardOrderMode = 0;
    /**
     * Picks which widgets handleUI shows: 1 flashcard, 2 or 6 text input, 3 evaluation, 4 answer
     * detail, 5 give up. 0 means no mode has been stored yet.
     */
    private int currentUImode = 0;

    //region // UI Declaration

    // Sliding Panel
    private RelativeLayout panel;
    private RelativeLayout tempLayout;
    private SlidingUpPanelLayout slidingUpPanelLayout;

    // Control Panel
    private SwitchView cardOrderSwitchView;
    private SwitchView studyTypeSwitchView;
    private SwitchView displayTypeSwitchView;
    private OpenSansTextView memorizeNoteTv;
    private ChoiceView caseChoiceView;
    private boolean isCaseCheck;
    private ChoiceView punctuationChoiceView;
    private boolean isPunctuationCheck;
    private ChoiceView spacesChoiceView;
    private boolean isSpacesCheck;
    private ChoiceView stuffParenthesesChoiceView;
    private boolean isStuffParenthesesCheck;
    private ImageView startOverBtn;
    private ImageView shuffleBtn;
    private ImageView audioBtn;
    private ImageView lightOffAudioBtn;
    private ImageView lightOffBtn;
    private ImageView lightOnBtn;
    private TipTextView firstTipTv;
    private TipTextView thirdTipTv;

    private boolean isCardHintShown;
    private boolean isDefaultOrder;
    private boolean isMarkRightWrongType;
    private boolean isFrontFirst;
    private boolean isShuffleOn;

    // Memorize Layout
    private MemorizeLayout memorizeLayout;
    private LinearLayout linearLayout;
    /**
     * Index into cardViewDatas of the side on screen. An even value means a front side, as
     * isFrontShown tests.
     */
    private int currentCardIndex;

    // Card Result Layout
    private CardResultView cardResultView;

    // CramTimeLayout
    private CramBarView cramBarView;

    // Right Next Card Layout
    private LinearLayout rightNextCardLayout;

    // Yes No Layout
    private LinearLayout yesNoLayout;
    private ImageView yesCheckIvBtn;
    private ImageView noCheckIvBtn;

    // Text Input Layout
    private LinearLayout textInputLayout;
    private OpenSansEditText memorizeTextInput;
    private ImageView clearBtn;
    private OpenSansTextView textInputGiveUpBtn;

    // Next Card/Give Up
    private OpenSansTextView iWasRightBtn;
    private OpenSansTextView nextCardBtn;
    private OpenSansTextView nextCardGiveUpBtn;

    private InputMethodManager imm;

    //endregion

    // region // Audio

    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;

    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The input method manager is fetched once here and used later to hide the soft keyboard
        // after an answer or a flip.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        gson = new GsonBuilder().create();
        ModePrefs.getInstance().putCurrentFragOfCram(0);
        rootView = inflater.inflate(R.layout.fragment_cram, container, false);
        // UI Initialization
        initView();
        // Current Status
        String cramModeStr = StudyPrefs.getInstance().getCramModeData();
        // Gson returns null for an empty or null stored string, so a default StudyMode is put in
        // its place before any field is read.
        cramMode = gson.fromJson(cramModeStr, StudyMode.class);
        if (cramMode == null) {
            cramMode = new StudyMode();
        }
        // The status fields must be filled before the listeners are wired and the cards prepared,
        // because both read isFrontFirst, cardOrderMode and the progress points.
        setCurrentStatusWithStudyMode(cramMode);
        // CramTable
        cramTable = new CramTable(SharedPrefs.getInstance().getString("cram.current.studying.set.id", ""), false);
        // UI Listener
        setSlidingMenuViewListener();
        // Current Cramming Process
        prepareDataForCramMode();
        // Current Status
        setCurrentViewWithStatus();
        // Google Analytics
        GaTracker.sendScreenView(R.string.screen_cram_mode);
        GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder, isMarkRightWrongType, isFrontFirst);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // TTS
        mediaPlayer = new MediaPlayer();
        // The engine starts asynchronously. Once it reports anything other than ERROR, the current
        // side is spoken, unless the media player is already playing.
        textToSpeech = new TextToSpeech(getActivity().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
                        cacheAndPlay();
                    }
                }
            }
        });
    }

    @Override
    public void onStop() {
        // TTS
        if (null != textToSpeech) {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tips
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
            firstTipTv.setVisibility(View.VISIBLE);
            thirdTipTv.setVisibility(View.GONE);
        } else {
            firstTipTv.setVisibility(View.GONE);
            if (SysPrefs.getInstance().getBoolean("cram.is.third.tip.show", true)) {
                thirdTipTv.setVisibility(View.VISIBLE);
            } else {
                thirdTipTv.setVisibility(View.GONE);
            }
        }
        // Light status defaults to on. Either branch also notifies the host through mListener.
        if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
            setLightOn();
        } else {
            setLightOff();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!isFallBackForSafety) {
            saveState(isStartOverRequest);
        }
    }

    /**
     * Settings and UI mode are always serialized into the StudyMode JSON. On a start-over request,
     * clearModeProcess runs instead of storing card order, bucket number, round result and the
     * maze.
     */
    private void saveState(boolean isStartOverRequest) {
        // The field text is copied into currentTextInput first, so that
        // setStudyModeWithCurrentStatus stores what the user was typing.
        currentTextInput = memorizeTextInput.getText().toString();
        setStudyModeWithCurrentStatus(cramMode);
        if (isStartOverRequest) {
            cramMode.clearModeProcess();
        } else {
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            StudyPrefs.getInstance().setCramCardOrder(setId, currentCardOrder);
            StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);
            StudyPrefs.getInstance().setCramCurrentRoundResult(setId, currentRoundResult);
            cramTable.persistMaze();
        }
        StudyPrefs.getInstance().setCramModeData(gson.toJson(cramMode));
    }

    // region // UI Listener
    private void setSlidingMenuViewListener() {
        slidingUpPanelLayout.setInterceptingPanelEvents(true);
        // The dragger height comes from the sliding_panel_height dimension. The shadow is drawn
        // with a size of 5.
        slidingUpPanelLayout.setDraggerView(panel, getResources().getDimensionPixelSize(R.dimen.sliding_panel_height));
        slidingUpPanelLayout.setShadowDrawable(getResources().getDrawable(R.drawable.above_shadow), 5);
        slidingUpPanelLayout.setMaxContentHeightRatio(1.0f);
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {

            }

            @Override
            public void onPanelCollapsed(View view) {

            }

            @Override
            public void onPanelExpanded(View view) {
                // Expanding the panel counts as having seen the third tip, so it is never shown
                // again.
                SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);
                thirdTipTv.setVisibility(View.GONE);
            }
        });
        String defaultOrderStr = getActivity().getResources().getString(R.string.sliding_panel_default_order_str);
        String alphabetizeStr = getActivity().getResources().getString(R.string.sliding_panel_alphabetize_str);
        // The final argument is the toggle id that comes back in onClick(boolean, int): 0 for card
        // order, 1 for study type and 2 for display side.
        cardOrderSwitchView.setView(defaultOrderStr, alphabetizeStr, this, isDefaultOrder, 0);

        String markRightWrong = getActivity().getResources().getString(R.string.sliding_panel_mark_right_wrong_str);
        String textInput = getActivity().getResources().getString(R.string.sliding_panel_text_input_str);
        studyTypeSwitchView.setView(markRightWrong, textInput, this, isMarkRightWrongType, 1);
        String showFrontFirst = getActivity().getResources().getString(R.string.sliding_panel_show_front_first_str);
        String backFirst = getActivity().getResources().getString(R.string.sliding_panel_back_first_str);
        displayTypeSwitchView.setView(showFrontFirst, backFirst, this, isFrontFirst, 2);
        String caseStr = getActivity().getResources().getString(R.string.sliding_panel_case_str);
        caseChoiceView.setView(caseStr, isCaseCheck);
        // The four choice views only flip their local flags. The flags take effect at the next
        // text comparison in handleTextInputResult and are saved with the mode.
        caseChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isCaseCheck = !isCaseCheck;
                caseChoiceView.setCheckView(isCaseCheck);
            }
        });
        String punctuationStr = getActivity().getResources().getString(R.string.sliding_panel_punctuation_str);
        punctuationChoiceView.setView(punctuationStr, isPunctuationCheck);
        punctuationChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isPunctuationCheck = !isPunctuationCheck;
                punctuationChoiceView.setCheckView(isPunctuationCheck);
            }
        });
        String spacesStr = getActivity().getResources().getString(R.string.sliding_panel_spaces_str);
        spacesChoiceView.setView(spacesStr, isSpacesCheck);
        spacesChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isSpacesCheck = !isSpacesCheck;
                spacesChoiceView.setCheckView(isSpacesCheck);
            }
        });
        String stuffParenthesesStr = getActivity().getResources().getString(R.string.sliding_panel_stuff_in_parentheses_str);
        stuffParenthesesChoiceView.setView(stuffParenthesesStr, isStuffParenthesesCheck);
        stuffParenthesesChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isStuffParenthesesCheck = !isStuffParenthesesCheck;
                stuffParenthesesChoiceView.setCheckView(isStuffParenthesesCheck);
            }
        });
        startOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_start_over, 1);
                // The flag is set before the host is told, so the onPause that follows writes a
                // cleared mode rather than the current progress.
                isStartOverRequest = true;
                mListener.onStartOverRequest();
            }
        });
        shuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning shuffle off falls back to default or alphabetical order, depending on
                // isDefaultOrder.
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
            public void onClick(View view) {
                // The light-off audio button shares this toggle logic and the same preference key,
                // so both icons always change together.
                if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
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
                if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
                    turnAudioOff();
                } else {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
                    turnAudioOn();
                }
            }
        });
        lightOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        // Mode Status
        if (isShuffleOn) {
            shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        } else {
            shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        }
        if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        } else {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        }
    }
    // endregion

    // region // Cramming
    private void prepareDataForCramMode() {
        // Cards
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        // Card indexes in every order list refer to positions in this list, so the list must be
        // loaded before setCardViewDatas runs.
        setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
        cardViewDatas = new ArrayList<CardViewData>();
        // Cram Bucket Num
        currentBucketNum = StudyPrefs.getInstance().getCramCurrentBucketNum();
        // Check Cram Data
        if (cramTable.getMaze().isEmpty()) {
            cramTable.getMaze().initCramBuckets(setCardDatas.size());
            currentBucketNum = 0;
            currentCardOrder = cramTable.getMaze().getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
            currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
            setCurrentCardOrderWithMode();
        } else {
            currentCardOrder = cramTable.getCurrentCardOrder();
            currentRoundResult = cramTable.getCurrentRoundResult();
            // A stored order without a round result is not trusted. The round is rebuilt from the
            // bucket, and progress restarts at the first card's preferred side.
            if (currentRoundResult == null) {
                currentCardOrder = cramTable.getMaze().getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
                currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
                setCurrentCardOrderWithMode();
                progressViewCurrentPoint = 0;
                progressViewRightPoint = 0;
                currentCardIndex = isFrontFirst ? 0 : 1;
            } else if (currentCardOrder == null) {
                currentCardOrder = ListUtil.getCurrentCardOrderFromRoundResult(currentRoundResult);
                setCurrentCardOrderWithMode();
                progressViewCurrentPoint = 0;
                progressViewRightPoint = 0;
                currentCardIndex = isFrontFirst ? 0 : 1;
            }
        }
        // Card Views
        setCardViewDatas();
        // Each card adds two view entries, so halving gives the card count. An empty round (0
        // cards) goes straight to the results handling.
        progressViewMaxPoint = cardViewDatas.size() / 2;
        if (progressViewMaxPoint == 0) {
            handleRightWrongResults();
        }
    }

    /**
     * Switching buckets discards progress in the current round and starts the chosen bucket from
     * its first card, in its natural order reordered by cardOrderMode.
     */
    private void handleSelectBucket(int bucketIndexClicked) {
        currentBucketNum = bucketIndexClicked;
        StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);
        progressViewRightPoint = 0;
        progressViewCurrentPoint = 0;
        // Index 0 is the front of the first card and index 1 its back, so a back-first setting
        // starts on the back.
        currentCardIndex = isFrontFirst ? 0 : 1;
        currentCardOrder = cramTable.getMaze().getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
        currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
        setCurrentCardOrderWithMode();
        setCardViewDatas();
        progressViewMaxPoint = cardViewDatas.size() / 2;
        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
    }

    /**
     * Modes other than 0, 1 and 2 leave the order as it is.
     */
    private void setCurrentCardOrderWithMode() {
        switch (cardOrderMode) {
            case 0:
                break;
            case 1:
                // Shuffles the whole order list, unlike turnOnShuffle, which reorders only the
                // unanswered part.
                Collections.shuffle(currentCardOrder, new Random(System.nanoTime()));
                break;
            case 2:
                // The list is reordered in place using the card texts, keyed by front or back
                // according to isFrontFirst.
                ListUtil.getAlphabetizeOrder(currentCardOrder, setCardDatas, isFrontFirst);
                break;
        }
    }
    // endregion

    // region // UI
    private void initView() {
        panel = (RelativeLayout) rootView.findViewById(R.id.panel);
        slidingUpPanelLayout = (SlidingUpPanelLayout) rootView.findViewById(R.id.sliding_layout);

        cardOrderSwitchView = (SwitchView)rootView.findViewById(R.id.memorize_study_mode_toggle_btn);
        studyTypeSwitchView = (SwitchView)rootView.findViewById(R.id.memorize_study_type_toggle_btn);
        displayTypeSwitchView = (SwitchView)rootView.findViewById(R.id.memorize_display_type_toggle_btn);

        memorizeNoteTv = (OpenSansTextView) rootView.findViewById(R.id.memorize_note_tv);
        caseChoiceView = (ChoiceView)rootView.findViewById(R.id.memorize_case_choice_view);
        punctuationChoiceView = (ChoiceView)rootView.findViewById(R.id.memorize_punctuation_choice_view);
        spacesChoiceView = (ChoiceView)rootView.findViewById(R.id.memorize_spaces_choice_view);
        stuffParenthesesChoiceView = (ChoiceView)rootView.findViewById(R.id.memorize_stuff_parentheses_choice_view);

        startOverBtn = (ImageView)rootView.findViewById(R.id.view_control_panel_start_over_btn);
        shuffleBtn = (ImageView)rootView.findViewById(R.id.view_control_panel_shuffle_btn);
        audioBtn = (ImageView)rootView.findViewById(R.id.view_control_panel_atoz_btn);
        lightOffAudioBtn = (ImageView) rootView.findViewById(R.id.light_off_audio_btn);
        lightOffBtn = (ImageView)rootView.findViewById(R.id.view_control_panel_light_btn);

        firstTipTv = (TipTextView)rootView.findViewById(R.id.first_tip_tv);
        thirdTipTv = (TipTextView)rootView.findViewById(R.id.third_tip_tv);

        memorizeTextInput = (OpenSansEditText) rootView.findViewById(R.id.memorize_text_input);
        nextCardGiveUpBtn = (OpenSansTextView) rootView.findViewById(R.id.memorize_give_up_next_card_btn);

        // Memorize Layout
        memorizeLayout = (MemorizeLayout)rootView.findViewById(R.id.memorize_card_view_layout);
        linearLayout = (LinearLayout) rootView.findViewById(R.id.container);

        // Results
        cardResultView = (CardResultView) rootView.findViewById(R.id.memorize_card_result_view_layout);
        // Cram Time
        cramBarView = (CramBarView) rootView.findViewById(R.id.memorize_card_view_cram_bar_view);

        rightNextCardLayout = (LinearLayout)rootView.findViewById(R.id.memorize_right_next_card_layout);
        yesNoLayout = (LinearLayout) rootView.findViewById(R.id.memorize_yes_no_layout);
        textInputLayout = (LinearLayout)rootView.findViewById(R.id.memorize_text_input_layout);
        yesCheckIvBtn = (ImageView)rootView.findViewById(R.id.memorize_yes_check_iv);
        noCheckIvBtn = (ImageView)rootView.findViewById(R.id.memorize_no_check_iv);

        tempLayout = (RelativeLayout)rootView.findViewById(R.id.memorize_temp_layout);
        clearBtn = (ImageView)rootView.findViewById(R.id.clear_text_btn);
        textInputGiveUpBtn = (OpenSansTextView)rootView.findViewById(R.id.text_input_give_up_btn);
        iWasRightBtn = (OpenSansTextView)rootView.findViewById(R.id.i_was_right_btn);
        nextCardBtn = (OpenSansTextView)rootView.findViewById(R.id.memorize_next_card_btn);
        lightOnBtn = (ImageView)rootView.findViewById(R.id.light_on_btn);
    }

    /**
     * Wires the card, bucket bar, tip and answer listeners, then restores the saved UI mode. It
     * runs after prepareDataForCramMode, because the listeners read the order and view data built
     * there.
     */
    private void setCurrentViewWithStatus() {
        if (isMarkRightWrongType) {
            hideTextInputChoices();
        } else {
            showTextInputChoices();
        }
        // After a start over in back-first mode, the round starts on the back of the first card.
        // The flag is then cleared so it applies only once.
        if (ModePrefs.getInstance().getBoolean("cram.cram.start.over", false)) {
            if (!isFrontFirst) {
                currentCardIndex = 1;
            }
        }
        ModePrefs.getInstance().putBoolean("cram.cram.start.over", false);

        memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {
            @Override
            public void onExpandCarViewClick(String imageUrl, String text) {
                FragmentHandler.getCardViewDialogFragment(imageUrl, text)
                        .show(getChildFragmentManager(), "CardViewDialogFragment");
            }

            @Override
            public void onEditCardRequest() {
                // Real Index
                int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
                String cardId = setCardDatas.get(cardIndex).getCardId();
                mListener.onEditCardRequest(cardId);
            }

            @Override
            public void onTtsReplayRequest(boolean isHintShown) {
                cacheAndPlay();
            }
        });

        memorizeLayout.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {
            @Override
            public void onCardIndexChange(int index) {
                handleDismissFirstTip();
                currentCardIndex = index;
                // In text-input mode, if the card turns to the answer side while the input is
                // showing (mode 2 or 6), the keyboard is hidden and the evaluation buttons from
                // mode 3 are shown.
                if (((isFrontFirst && !isFrontShown())
                        || (!isFrontFirst && isFrontShown()))
                        && !isMarkRightWrongType
                        && (currentUImode == 2 || currentUImode == 6)) {
                    imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                    currentUImode = 3;
                    handleUI();
                }
                // Every index change, flip or next card, replays audio for the side now showing.
                cacheAndPlay();
            }

            @Override
            public void onCardHintShow(boolean isShown) {
                isCardHintShown = isShown;
                cacheAndPlay();
            }
        });
        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
        // Tapping a different bucket restarts the round there. Tapping the current bucket does
        // nothing.
        cramBarView.setView(currentBucketNum, cramTable.getMaze(), new CramBarView.OnListener() {
            @Override
            public void onListenBucketClicked(int bucketIndexClicked) {
                if (bucketIndexClicked != currentBucketNum) {
                    handleSelectBucket(bucketIndexClicked);
                }
            }
        });

        firstTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tip slides to y 0 and fades. When the animation ends, the dismissal is
                // stored, the card is turned and the third tip fades in.
                firstTipTv.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
                        firstTipTv.setVisibility(View.GONE);
                        memorizeLayout.rotateCardViewBottomTop();
                        thirdTipTv.setAlpha(0.0f);
                        thirdTipTv.setVisibility(View.VISIBLE);
                        thirdTipTv.animate().alpha(1.0f).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).y(0).alpha(0.0f).start();
            }
        });

        thirdTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing the third tip stores that fact and opens the sliding panel.
                thirdTipTv.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {}
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);
                        thirdTipTv.setVisibility(View.GONE);
                        slidingUpPanelLayout.expand();
                    }
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).y(0).alpha(0.0f).start();
            }
        });

        yesCheckIvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRightAnswer();
            }
        });
        noCheckIvBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleWrongAnswer();
            }
        });

        linearLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The keyboard is taken as open when the layout is more than a third
                        // shorter than the root view. With a 1920 px root and a 1000 px layout,
                        // 920 > 640, so the panel and the temp layout are hidden.
                        if (linearLayout.getRootView().getHeight() - linearLayout.getHeight()
                                > linearLayout.getRootView().getHeight() / 3) {
                            // if more than 1/3 of the screen's height, assume the keyboard is visible
                            handlePanelVisibility(false);
                            tempLayout.setVisibility(View.GONE);
                        } else {
                            // keyboard probably hidden
                            handlePanelVisibility(true);
                            tempLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
        memorizeTextInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half of Enter submits, so one press is not handled twice. The
                // trimmed text is compared and the field is cleared.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                    handleTextInputResult(memorizeTextInput.getText().toString().trim());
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
                imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                memorizeTextInput.setText("");
                // Giving up flips the card to show the answer and switches to mode 5, where only
                // the give-up next-card button shows.
                memorizeLayout.handleFlipForGiveUp();
                currentUImode = 5;
                handleUI();
            }
        });
        iWasRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode goes back to text input before the answer is recorded, so the next card
                // appears with the input row. latestTextInput is cleared so a recreated view will
                // not replay a past answer.
                currentUImode = 2;
                handleRightAnswer();
                latestTextInput = "";
                handleUI();
            }
        });
        nextCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentUImode = 2;
                // Moving on from the evaluation screen counts the card as wrong.
                handleWrongAnswer();
                latestTextInput = "";
                handleUI();
            }
        });
        nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentUImode = 2;
                handleWrongAnswer();
                handleUI();
            }
        });

        // A fresh mode (0) starts in flashcard mode 1. Mode 4 is rebuilt by rerunning the
        // comparison on the saved answer. Any other mode is redisplayed, and mode 6 also gets its
        // typed text back.
        if (currentUImode == 0) {
                currentUImode = 1;
                handleUI();
        } else if (currentUImode == 4){
            handleTextInputResult(cramMode.getLatestTextInput());
        } else {
            handleUI();
            if (currentUImode == 6) {
                memorizeTextInput.setText(cramMode.getTextInput());
            }
        }

        // The preferred side is applied only in flashcard or text-input modes and only while the
        // same-round flag is false. Setting the flag afterwards stops a later recreation from
        // flipping the card again.
        if ((currentUImode == 1 || currentUImode == 2) && !ModePrefs.getInstance().getBoolean("cram.cram.same.round", false)) {
            setCurrentViewDisplayType();
        }
        ModePrefs.getInstance().putBoolean("cram.cram.same.round", true);
    }
    // endregion

    // region // Core Mechanism

    private int getIndexForCompare() {
        // Returns the cardViewDatas index of the side the user must type, which is always the side
        // opposite the prompt. Front-first with front index 4 shown gives 5. Back-first with index
        // 5 shown gives 4, and with index 4 shown also gives 4.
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

    private void handleTextInputResult(String input) {
        latestTextInput = input;
        int indexForCompare = getIndexForCompare();
        // Compare
        String answerText = cardViewDatas.get(indexForCompare).getText();
        if (StrUtils.areStringsEqual(input, answerText, isCaseCheck, isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck)) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.memorize_your_answer_correct_str), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER, 0, 300);
            toast.show();
            handleRightAnswer();
        } else {
            // A wrong answer first switches to mode 3. A non-empty answer goes further to mode 4,
            // which shows the card next to the typed text and speaks the answer side. An empty
            // answer stops at the evaluation buttons.
            currentUImode = 3;
            handleUI();
            if (!input.isEmpty()) {
                currentUImode = 4;
                handleUI();
                cardResultView.setView(cardViewDatas.get(indexForCompare), input, new CardResultView.OnListener() {
                    @Override
                    public void expandCardView(String imageUrl, String text, String inputText) {
                        FragmentHandler.getCardViewDialogFragment(imageUrl, text, inputText)
                                .show(getChildFragmentManager(), "CardViewDialogFragment");
                    }
                });
                cacheAndPlay();
            }
        }
    }

    /**
     * Marks the current card answered and moves it up from the current bucket via
     * moveCardToBucket(..., true). On the last card of the round, the results are handled instead
     * of moving to the next card.
     */
    private void handleRightAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            // progressViewCurrentPoint indexes the round order, and the value found there indexes
            // currentRoundResult. Either lookup going out of range triggers the safety fallback.
            int realCardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(realCardIndex, 2);
            cramTable.moveCardToBucket(realCardIndex, currentBucketNum, true);
            // With 5 cards in the round, answering at point 4 makes 4 + 1 == 5, so the round ends.
            // The right count is raised in both branches so the final card is counted too.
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
     * Same flow as handleRightAnswer, but the card is moved with false and the right count is left
     * unchanged.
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
     * The maze is saved before the host is told anything. The session is finished only when column
     * 4 holds every card in the set. Otherwise the host gets right and wrong counts, the wrong
     * count being max minus right, plus the current bucket and the lowest bucket that still has
     * cards.
     */
    private void handleRightWrongResults() {
        cramTable.persistMaze();
        int level5BucketsResult = cramTable.getMaze().getSumOfColByIndex(4);
        if (level5BucketsResult == setCardDatas.size()) {
            mListener.onFinishCramMode();
        } else {
            int nextBucket = cramTable.getMaze().getLowestBucketHasCards();
            AppLog.dJob("Next Bucket " + nextBucket);
            mListener.onHandleBucketResult(progressViewRightPoint, progressViewMaxPoint - progressViewRightPoint,
                    currentBucketNum, nextBucket);
        }
    }
    // endregion

    // region // CardViewData Related
    /*
        CardViewData Related
     */
    private void setCardViewDatas() {
        // Rebuilds the two-entries-per-card list from the full currentCardOrder. Both sides share
        // the card's hint text, hint image and hint audio.
        cardViewDatas.clear();
        for (int cardIndex: currentCardOrder) {
            try {
                CardData card = setCardDatas.get(cardIndex);
                CardViewData cardViewDataFront = new CardViewData(card.getFrontStr(), card.getImageFrontUrl(),
                        card.getHintStr(), card.getImageHintUrl(), card.getAudioFrontUrl(), card.getAudioHintUrl());
                cardViewDatas.add(cardViewDataFront);
                CardViewData cardViewDataBack = new CardViewData(card.getBackStr(), card.getImageBackUrl(),
                        card.getHintStr(), card.getImageHintUrl(), card.getAudioBackUrl(), card.getAudioHintUrl());
                cardViewDatas.add(cardViewDataBack);
            } catch (IndexOutOfBoundsException e) {
                // A stale index triggers the safety fallback and the loop moves on to the next
                // card, so the list can end up with fewer entries than cards.
                handleFallBackForSafety();
            }
        }
    }

    /**
     * Rebuilds the view data for the first progressViewMaxPoint cards of the current order and
     * asks the layout to show the card at the current round position. This is used after the
     * remaining cards have been reordered.
     */
    private void setCardViewWithCurrentCardOrder() {
        cardViewDatas.clear();
        for (int orderIndex = 0; orderIndex < progressViewMaxPoint; orderIndex++) {
            try {
                CardData card = setCardDatas.get(currentCardOrder.get(orderIndex));
                CardViewData cardViewDataFront = new CardViewData(card.getFrontStr(), card.getImageFrontUrl(),
                        card.getHintStr(), card.getImageHintUrl(), card.getAudioFrontUrl(), card.getAudioHintUrl());
                cardViewDatas.add(cardViewDataFront);
                CardViewData cardViewDataBack = new CardViewData(card.getBackStr(), card.getImageBackUrl(),
                        card.getHintStr(), card.getImageHintUrl(), card.getAudioBackUrl(), card.getAudioHintUrl());
                cardViewDatas.add(cardViewDataBack);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
        memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint, isFrontFirst);
    }

    /*
        Current Status
     */
    private void setCurrentStatusWithStudyMode(StudyMode studyMode) {
        // Copies every persisted StudyMode field into the fragment. setStudyModeWithCurrentStatus
        // writes the same sixteen fields back, so a field added to one must be added to the other.
        this.isShuffleOn = studyMode.isShuffleOn();
        this.isDefaultOrder = studyMode.isDefaultOrder();
        this.isMarkRightWrongType = studyMode.isMarkRightWrong();
        this.isFrontFirst = studyMode.isFrontSideFirst();
        this.isCaseCheck = studyMode.isCaseCheck();
        this.isPunctuationCheck = studyMode.isPunctuationCheck();
        this.isSpacesCheck = studyMode.isSpacesCheck();
        this.isStuffParenthesesCheck = studyMode.isStuffParenthesesCheck();
        this.currentTextInput = studyMode.getTextInput();
        this.latestTextInput = studyMode.getLatestTextInput();
        this.currentUImode = studyMode.getCurrentUImode();
        this.cardOrderMode = studyMode.getCardOrderMode();
        this.currentCardIndex = studyMode.getCurrentCardIndex();
        this.isCardHintShown = studyMode.isCardHintShown();
        this.progressViewCurrentPoint = studyMode.getProgressViewCurrentPoint();
        this.progressViewRightPoint = studyMode.getProgressViewRightPoint();
    }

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
    // endregion

    // region // Light / Audio
    private void setLightOn() {
        // Light-on restores the cram colour on every answer control, shows the sliding panel,
        // stores the light status and notifies the host.
        yesCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        noCheckIvBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        textInputLayout.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        iWasRightBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        nextCardBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        nextCardGiveUpBtn.setBackgroundColor(getResources().getColor(R.color.default_cram_color));
        slidingUpPanelLayout.setVisibility(View.VISIBLE);
        ModePrefs.getInstance().putBoolean("cram.cram.light.status", true);
        mListener.onLightOnRequest();
    }

    private void setLightOff() {
        // Light-off blacks out the same controls and removes the panel from the layout. The stored
        // status is what handlePanelVisibility reads when the keyboard closes.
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

    private void turnAudioOn() {
        ModePrefs.getInstance().putBoolean("cram.cram.audio.on", true);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        cacheAndPlay();
    }

    /**
     * The TTS replay button on the card follows the audio preference each time. Nothing is played
     * while audio is off.
     */
    private void cacheAndPlay() {
        boolean isAudioOn = ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false);
        memorizeLayout.setTtsBtnVisibility(isAudioOn);
        if (isAudioOn) {
            cacheAndPlayIfAudioOn();
        }
    }

    /**
     * Speaks or plays the side on screen, then queues audio for caching. Index or null lookups
     * along the way are caught and only logged, so audio never interrupts studying.
     */
    private void cacheAndPlayIfAudioOn() {
        stopPlayingAudio();
        try {
            int position =  currentCardOrder.get(progressViewCurrentPoint);
            String cardKeyId = setCardDatas.get(position).getCardKeyId();
            int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
            String audioText;
            String audioUrl;
            CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
            // Hint audio wins when the hint is open. In detail mode 4 the answer side is read: the
            // back for front-first and the front otherwise. In any other mode the side on screen
            // is read.
            if (isCardHintShown) {
                audioText = cardData.getHintStr();
                audioUrl = cardData.getAudioHintUrl();
            } else {
                if (currentUImode == 4) {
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
            }
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            SetData setData = DatabaseHandler.getInstance().getSetData(setId);
            String language;
            if (isCardHintShown) {
                language = setData.getLangHint();
            } else if (currentUImode == 4) {
                // The language follows the same choice as the text, so it matches the audio being
                // played.
                language = isFrontFirst ? setData.getLangBack() : setData.getLangFront();
            } else if (isFrontShown()) {
                language = setData.getLangFront();
            } else {
                language = setData.getLangBack();
            }
            AudioLoader.playMediaOrTTS(getActivity().getApplicationContext(), mediaPlayer, textToSpeech, audioText, audioUrl, language, cardStatus);
            ArrayList<String> audioUrls = new ArrayList<String>();
            // When the back is on screen, the current card's audio is added with the flag set to
            // true. The next three cards in the round order are also added, and positions past the
            // end of the order are skipped.
            if (!isFrontShown()) {
                AudioLoader.addAudioUrl(audioUrls, cardKeyId, true);
            }
            for (int counter = 1; counter < 4; counter++) {
                try {
                    int j = progressViewCurrentPoint + counter;
                    if (j < currentCardOrder.size()) {
                        AudioLoader.addAudioUrl(audioUrls, setCardDatas.get(currentCardOrder.get(j)).getCardKeyId());
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            AudioLoader.queue(getActivity(), audioUrls);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void turnAudioOff() {
        ModePrefs.getInstance().putBoolean("cram.cram.audio.on", false);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        stopPlayingAudio();
        memorizeLayout.setTtsBtnVisibility(false);
    }

    /**
     * Safe to call after onStop, because both players are checked for null.
     */
    private void stopPlayingAudio() {
        // Media Player
        if (null != mediaPlayer) {
            mediaPlayer.stop();
        }
        // TTS
        if (null != textToSpeech) {
            textToSpeech.stop();
        }
    }
    // endregion

    // region // Card Order Mode / Shuffle
    private void turnOnAtoZ() {
        cardOrderMode = 2;
        // Only the unanswered part, from the current point up to the round size, is sorted.
        // Answered cards keep their places, and the views are then rebuilt.
        ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint, progressViewMaxPoint, cardViewDatas, isFrontFirst);
        setCardViewWithCurrentCardOrder();
    }

    private void turnOnDefaultOrder() {
        cardOrderMode = 0;
        // Sorting the subList view reorders the backing order list in place. For example,
        // [3,0,5,1,4] at point 2 with 5 cards becomes [3,0,1,4,5].
        Collections.sort(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    private void turnOnShuffle() {
        isShuffleOn = true;
        cardOrderMode = 1;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        // Shuffles only the cards not yet answered this round.
        Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }
    
    private void turnOffShuffle() {
        isShuffleOn = false;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);

        if (isDefaultOrder) {
            turnOnDefaultOrder();
        } else {
            turnOnAtoZ();
        }
    }
    // endregion

    @Override
    public void onClick(boolean isLeftChosen, int typeToggle) {
        // Toggle id 0 changes the card order, but the order is applied only while shuffle is off.
        // Id 1 switches between mark-right-wrong (mode 1) and text input (mode 2). Id 2 turns the
        // card to the chosen side and re-sorts if the round is alphabetized.
        switch (typeToggle) {
            case 0:
                isDefaultOrder = isLeftChosen;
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
                isMarkRightWrongType = isLeftChosen;
                GaTracker.sendMarkRWSwitchEvent(isMarkRightWrongType);
                if (isLeftChosen) {
                    currentUImode = 1;
                    hideTextInputChoices();
                } else {
                    currentUImode = 2;
                    showTextInputChoices();
                }
                handleUI();
                break;
            case 2:
                isFrontFirst = isLeftChosen;
                GaTracker.sendShowFrontOrBackEvent(isFrontFirst);
                setCurrentViewDisplayType();
                // Alphabetical order is keyed on the side shown first, so changing sides requires
                // a re-sort.
                if (cardOrderMode == 2) {
                    turnOnAtoZ();
                }
                break;
        }
    }

    private void showTextInputChoices() {
        memorizeNoteTv.setVisibility(View.VISIBLE);
        caseChoiceView.setVisibility(View.VISIBLE);
        punctuationChoiceView.setVisibility(View.VISIBLE);
        spacesChoiceView.setVisibility(View.VISIBLE);
        stuffParenthesesChoiceView.setVisibility(View.VISIBLE);
    }

    private void hideTextInputChoices() {
        memorizeNoteTv.setVisibility(View.GONE);
        caseChoiceView.setVisibility(View.GONE);
        punctuationChoiceView.setVisibility(View.GONE);
        spacesChoiceView.setVisibility(View.GONE);
        stuffParenthesesChoiceView.setVisibility(View.GONE);
    }

    private void setCurrentViewDisplayType() {
        // The card is turned instantly only when the side on screen differs from the preferred
        // side. An ArithmeticException from the layout falls back to a safety restart.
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

    private boolean isFrontShown() {
        // Even indexes in cardViewDatas are front sides, so index 3 is the back of the second
        // card.
        return currentCardIndex % 2 == 0;
    }

    private void handleFallBackForSafety() {
        // Set before the host is told, so the onPause that follows skips saving.
        isFallBackForSafety = true;
        mListener.onStartOverCramForSafety();
    }

    private void handlePanelVisibility(boolean isShown) {
        // With the keyboard closed, the panel shows only when the lights are on. With the lights
        // off it stays INVISIBLE, keeping its space in the layout while hidden. With the keyboard
        // open it is GONE.
        if (isShown) {
            if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
                slidingUpPanelLayout.setVisibility(View.VISIBLE);
            } else {
                slidingUpPanelLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            slidingUpPanelLayout.setVisibility(View.GONE);
        }
    }

    private void handleDismissFirstTip() {
        // Turning a card also dismisses the first tip, with the same fade-in of the third tip as
        // tapping the tip does.
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
            SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
            firstTipTv.setVisibility(View.GONE);
            thirdTipTv.setAlpha(0.0f);
            thirdTipTv.setVisibility(View.VISIBLE);
            thirdTipTv.animate().alpha(1.0f).start();
        }
    }

    private void handleUI() {
        // The cram bar stays visible in every mode. The mode chooses between the card and the
        // result view and picks which one answer control row is shown. Unknown modes, including 0,
        // leave visibility as it is.
        switch (currentUImode) {
            // Flashcard
            case 1:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.VISIBLE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            // Text Input
            case 2:
            case 6:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.VISIBLE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            // Evaluation for Text Input
            case 3:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            // Detail for Text Input
            case 4:
                memorizeLayout.setVisibility(View.GONE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.VISIBLE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            // Give Up
            case 5:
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

    //region // Activity Attachment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnListener. Otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListener");
        }
    }

    /**
     * Callbacks the host activity must supply: editing a card, finishing or restarting the
     * session, reporting a round's bucket results, and switching lights on or off.
     */
    public interface OnListener {
        public void onEditCardRequest(String cardId);
        public void onFinishCramMode();
        public void onHandleBucketResult(int rightCard, int wrongCard, int currentBucketIndex, int nextBucketIndex);
        public void onStartOverRequest();
        public void onStartOverCramForSafety();
        public void onLightOnRequest();
        public void onLightOffRequest();
    }
    //endregion
}
