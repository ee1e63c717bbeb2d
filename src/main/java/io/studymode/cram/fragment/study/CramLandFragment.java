/*
 * Runs one cram study session over the cards of the set whose id is stored under
 * "cram.current.studying.set.id". It loads those cards from the database and builds a front/back
 * view list for the active bucket. Answers come from yes/no buttons or typed text, and each one
 * moves the card between buckets through CramTable. The hosting activity gets round results,
 * finish and restart requests through OnListener. Settings and progress are restored from the
 * StudyMode JSON in StudyPrefs in onCreateView and written back in onPause. Audio objects exist
 * only between onStart and onStop.
 */
package io.studymode.cram.fragment.study;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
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
import io.studymode.cram.studyprocess.CramTable;
import io.studymode.cram.studyprocess.ListUtil;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.AudioLoader;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.CardResultView;
import io.studymode.cram.view.CramBarView;
import io.studymode.cram.view.MemorizeLayout;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The host activity must implement OnListener; every round result, finish and restart decision is
 * handed to it rather than handled here.
 */
public class CramLandFragment extends Fragment {
    /**
     * Set only in onAttach and only when the context is an Activity.
     */
    private OnListener mListener;
    private InputMethodManager imm;
    private View rootView;
    private OpenSansEditText memorizeTextInput;
    private MemorizeLayout memorizeLayout;
    private RelativeLayout relativeLayout, cardAreaLayout;
    private CardResultView cardResultView;
    private CramBarView cramBarView;
    private LinearLayout yesNoLayout, textInputLayout, rightNextCardLayout;
    private OpenSansTextView nextCardGiveUpBtn;
    private ImageView yesCheckIvBtn, noCheckIvBtn;
    private ImageView clearBtn;
    private OpenSansTextView textInputGiveUpBtn, iWasRightBtn, nextCardBtn;
    private ImageView startOverBtn, shuffleBtn, audioBtn, lightOutBtn,
            openKeyboardBtn, giveUpBtn, lightOnBtn, lightOffAudioBtn;
    private LinearLayout keyboardControlLayout, panelMenuLayout;
    private RelativeLayout.LayoutParams paramsKeyboardOpen, paramsKeyboardClose;
    private Gson gson;
    private StudyMode cramMode;
    private CramTable cramTable;
    /**
     * All cards of the set in database order; the ints in currentCardOrder are positions in this
     * list.
     */
    private List<CardData> setCardDatas;
    /**
     * Two entries per card of the round, in round order: the front at an even index and the back
     * at the following odd index. isFrontShown and getIndexForCompare depend on this layout.
     */
    private ArrayList<CardViewData> cardViewDatas;
    /**
     * isStartOverRequest makes the next onPause clear progress instead of saving it, and
     * isFallBackForSafety makes onPause skip saving entirely.
     */
    private boolean isStartOverRequest, isFallBackForSafety, isShuffleOn,
            isDefaultOrder, isMarkRightWrongType, isFrontFirst, isCaseCheck,
            isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck,
            isCardHintShown;
    /**
     * currentCardOrder lists card positions for the active round in display order.
     * currentRoundResult is indexed by card position, not by round position, and answered cards
     * get the value 2 written into it.
     */
    private List<Integer> currentCardOrder, currentRoundResult;
    /**
     * progressViewMaxPoint is the number of cards in the round, progressViewCurrentPoint is the
     * position in currentCardOrder of the card on screen, progressViewRightPoint counts right
     * answers, and currentCardIndex indexes cardViewDatas.
     */
    private int progressViewMaxPoint, progressViewRightPoint, progressViewCurrentPoint,
            currentCardIndex, cardOrderMode, currentUImode, currentBucketNum;
    /**
     * currentTextInput is the unsent text saved on pause; latestTextInput is the last submitted
     * answer, which is re-graded when the fragment is rebuilt in mode 4.
     */
    private String currentTextInput, latestTextInput;
    /**
     * Both audio objects are created in onStart and set to null in onStop, so any code outside
     * that span must null-check them.
     */
    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;

    /**
     * These defaults are replaced by the saved StudyMode values in onCreateView.
     */
    public CramLandFragment() {
        isStartOverRequest = false;
        isFallBackForSafety = false;
        progressViewRightPoint = 0;
        progressViewCurrentPoint = 0;
        currentTextInput = "";
        latestTextInput = "";
        currentBucketNum = 0;
        cardOrderMode = 0; // 0: default, 1: shuffle, 2: alphabetize
        currentUImode = 0; // 1: yes, no,  2: text input, 3: right, wrong 4: card result view, 5: give up, 6: keyboard open
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are cast; a host that does not implement OnListener fails here
        // with a ClassCastException naming the activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (OnListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the whole session in order: views, saved settings, bucket data, then listeners
        // and the visible mode.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        gson = new GsonBuilder().create();
        ModePrefs.getInstance().putCurrentFragOfCram(0);
        rootView = inflater.inflate(R.layout.fragment_cram_land,
                container, false);
        initView();
        String cramModeData = StudyPrefs
                .getInstance().getCramModeData();
        // If the stored JSON yields no object, a fresh StudyMode with its own defaults is used, so
        // the later flag reads never see null.
        cramMode = gson.fromJson(cramModeData, StudyMode.class);
        if (cramMode == null) {
            cramMode = new StudyMode();
        }
        // The table is keyed by the same set id that prepareDataForCramMode and saveState read.
        cramTable = new CramTable(SharedPrefs.getInstance().
                getString("cram.current.studying.set.id", ""), false);
        // The flags must be copied first because prepareDataForCramMode reads isFrontFirst and
        // cardOrderMode, and setCurrentViewWithStatus reads the UI mode and card index.
        setCurrentStatusWithStudyMode(cramMode);
        prepareDataForCramMode();
        setCurrentViewWithStatus();
        GaTracker.sendScreenView(R.string.screen_cram_mode);
        // Reports the four order and side settings as they were restored.
        GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder, isMarkRightWrongType, isFrontFirst);
        return rootView;
    }

    private void initView() {
        memorizeTextInput = (OpenSansEditText) rootView
                .findViewById(R.id.memorize_text_input);
        nextCardGiveUpBtn = (OpenSansTextView) rootView
                .findViewById(R.id.memorize_give_up_next_card_btn);
        memorizeLayout = (MemorizeLayout) rootView
                .findViewById(R.id.memorize_card_view_layout);
        relativeLayout = (RelativeLayout) rootView
                .findViewById(R.id.container);
        cardResultView = (CardResultView) rootView
                .findViewById(R.id.memorize_card_result_view_layout);
        cramBarView = (CramBarView) rootView.findViewById(R.id.memorize_card_view_cram_bar_view);
        rightNextCardLayout = (LinearLayout) rootView
                .findViewById(R.id.memorize_right_next_card_layout);
        yesNoLayout = (LinearLayout) rootView
                .findViewById(R.id.memorize_yes_no_layout);
        textInputLayout = (LinearLayout) rootView
                .findViewById(R.id.memorize_text_input_layout);
        yesCheckIvBtn = (ImageView) rootView
                .findViewById(R.id.memorize_yes_check_iv);
        noCheckIvBtn = (ImageView) rootView
                .findViewById(R.id.memorize_no_check_iv);
        clearBtn = (ImageView) rootView
                .findViewById(R.id.clear_text_btn);
        textInputGiveUpBtn = (OpenSansTextView) rootView
                .findViewById(R.id.text_input_give_up_btn);
        iWasRightBtn = (OpenSansTextView) rootView
                .findViewById(R.id.i_was_right_btn);
        nextCardBtn = (OpenSansTextView) rootView
                .findViewById(R.id.memorize_next_card_btn);
        startOverBtn = (ImageView) rootView
                .findViewById(R.id.view_control_panel_start_over_btn);
        shuffleBtn = (ImageView) rootView
                .findViewById(R.id.view_control_panel_shuffle_btn);
        audioBtn = (ImageView) rootView
                .findViewById(R.id.view_control_panel_atoz_btn);
        lightOffAudioBtn = (ImageView) rootView.findViewById(R.id.light_off_audio_btn);
        keyboardControlLayout = (LinearLayout) rootView.findViewById(R.id.memorize_keyboard_control_layout);
        panelMenuLayout = (LinearLayout) rootView.findViewById(R.id.panel_menu);
        openKeyboardBtn = (ImageView) rootView.findViewById(R.id.memorize_open_keyboard_iv);
        giveUpBtn = (ImageView) rootView.findViewById(R.id.memorize_give_up_iv);
        lightOutBtn = (ImageView) rootView.findViewById(R.id.view_control_panel_light_btn);
        lightOnBtn = (ImageView) rootView.findViewById(R.id.light_on_btn);
        cardAreaLayout = (RelativeLayout) rootView.findViewById(R.id.card_area_layout);
        // The card area gets a fixed 20 px top and bottom margin while the keyboard is open.
        paramsKeyboardOpen = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsKeyboardOpen.setMargins(0, 20, 0, 20);
        paramsKeyboardClose = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // getDimension returns pixels, and dividing by density turns that into a dp count that
        // setMargins then uses as pixels. For example, 48 px at density 3.0 gives a 16 px margin.
        int mb = (int) (getResources().getDimension(R.dimen.card_view_margin_bottom) / displayMetrics.density);
        paramsKeyboardClose.setMargins(0, mb, 0, mb);
    }

    private void prepareDataForCramMode() {
        // Picks the round's card order from one of three sources: a brand new bucket table, a
        // saved order and result, or a saved result alone.
        String setId = SharedPrefs.getInstance().
                getString("cram.current.studying.set.id",
                        "");
        // Card positions used everywhere else refer to this list, so its order must match what the
        // bucket table was built with.
        setCardDatas = DatabaseHandler.getInstance()
                .getAllCardDataBySetId(setId);
        cardViewDatas = new ArrayList<>();
        // The saved bucket is read first; it is overridden with 0 only when the bucket table is
        // still empty.
        currentBucketNum = StudyPrefs.getInstance().getCramCurrentBucketNum();
        // An empty table means no session has started for this set, so every card is placed into
        // buckets and the round begins with bucket 0.
        if (cramTable.getMaze().isEmpty()) {
            cramTable.getMaze().initCramBuckets(setCardDatas.size());
            currentBucketNum = 0;
            currentCardOrder = cramTable.getMaze().
                    getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
            currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
            setCurrentCardOrderWithMode();
        } else {
            currentCardOrder = cramTable.getCurrentCardOrder();
            currentRoundResult = cramTable.getCurrentRoundResult();
            // With no saved round result, the round is rebuilt from the current bucket and
            // progress restarts at the first card, on the configured first side.
            if (currentRoundResult == null) {
                currentCardOrder = cramTable.getMaze().
                        getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
                currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
                setCurrentCardOrderWithMode();
                progressViewCurrentPoint = 0;
                progressViewRightPoint = 0;
                if (isFrontFirst) {
                    currentCardIndex = 0;
                } else {
                    currentCardIndex = 1;
                }
            } else if (currentCardOrder == null) {
                currentCardOrder = ListUtil.getCurrentCardOrderFromRoundResult(currentRoundResult);
                setCurrentCardOrderWithMode();
                progressViewCurrentPoint = 0;
                progressViewRightPoint = 0;
                if (isFrontFirst) {
                    currentCardIndex = 0;
                } else {
                    currentCardIndex = 1;
                }
            }
        }
        setCardViewDatas();
        // Two view entries per card, so halving gives the card count; for example, 14 entries
        // means 7 cards.
        progressViewMaxPoint = cardViewDatas.size() / 2;
        // An empty round has nothing to show, so results go straight to the host. This happens
        // inside onCreateView, before any listener on the view is set.
        if (progressViewMaxPoint == 0) {
            handleRightWrongResults();
        }
    }

    private void setCurrentViewWithStatus() {
        // The start-over flag is used once: with back-first cards the view starts on index 1 (the
        // first back), and the flag is then cleared.
        if (ModePrefs.getInstance().getBoolean("cram.cram.start.over", false)
                && !isFrontFirst) {
            currentCardIndex = 1;
        }
        ModePrefs.getInstance().putBoolean("cram.cram.start.over", false);
        memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {
            @Override
            public void onEditCardRequest() {
                // The card being edited is the one at the current round position, not the one at
                // currentCardIndex.
                int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
                String cardId = setCardDatas.get(cardIndex).getCardId();
                mListener.onEditCardRequest(cardId);
            }

            @Override
            public void onExpandCarViewClick(String imageUrl, String text) {
                CardViewDialogFragment.getInstance(imageUrl, text)
                        .show(getChildFragmentManager(), "CardViewDialogFragment");
            }

            @Override
            public void onTtsReplayRequest(boolean isHint) {
                // Replay simply repeats the normal audio selection, which already chooses the hint
                // when it is shown.
                cacheAndPlay();
            }
        });
        memorizeLayout.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {
            @Override
            public void onCardHintShow(boolean isShown) {
                // The flag is stored before playing because cacheAndPlayIfAudioOn reads it to
                // choose hint audio.
                isCardHintShown = isShown;
                cacheAndPlay();
            }

            @Override
            public void onCardIndexChange(int index) {
                currentCardIndex = index;
                // True when the side now shown is the answer side. For example, with front first
                // and index 5 (odd, a back), the user has flipped to see the answer.
                if (((isFrontFirst && !isFrontShown())
                        || (!isFrontFirst && isFrontShown()))
                        && !isMarkRightWrongType) {
                    // In typed-answer modes, flipping to the answer closes the keyboard and
                    // switches to mode 3, so the user grades the card with the right/next buttons.
                    if (currentUImode == 2 || currentUImode == 6) {
                        imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                        currentUImode = 3;
                        handleUI();
                    }
                }
                cacheAndPlay();
            }
        });
        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
        cramBarView.setView(currentBucketNum, cramTable.getMaze(), new CramBarView.OnListener() {
            @Override
            public void onListenBucketClicked(int bucketNum) {
                // Tapping the bucket already active does nothing, which keeps the round's
                // progress.
                if (bucketNum != currentBucketNum) {
                    handleSelectBucket(bucketNum);
                }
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
            public void onClick(View v) {
                // SHOW_FORCED opens the keyboard even though the input does not have focus yet;
                // focus is requested right after.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                memorizeTextInput.requestFocus();
            }
        });

        giveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card is flipped to reveal the answer before the give-up controls appear.
                memorizeLayout.handleFlipForGiveUp();
                currentUImode = 5;
                handleUI();
            }
        });

        relativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Keyboard detection only matters in typed-answer sessions; in
                        // mark-right-wrong sessions the layout is left alone.
                        if (!isMarkRightWrongType) {
                            // A height gap larger than a third of the root is taken as the
                            // keyboard being open. For example, a root of 1200 and a container of
                            // 700 give 500 > 400, which counts as open.
                            int heightDiff = relativeLayout.getRootView().getHeight() - relativeLayout.getHeight();
                            if (heightDiff > relativeLayout.getRootView().getHeight() / 3) {
                                // Only mode 2 moves to 6. Other modes, such as 3 after a flip, are
                                // not pulled into keyboard mode.
                                if (currentUImode == 2) {
                                    currentUImode = 6;
                                    handleUI();
                                    cardAreaLayout.setLayoutParams(paramsKeyboardOpen);
                                }
                            } else {
                                // The closed-keyboard margins are applied on every layout pass,
                                // even when the mode does not change.
                                cardAreaLayout.setLayoutParams(paramsKeyboardClose);
                                if (currentUImode == 6) {
                                    currentUImode = 2;
                                    handleUI();
                                }
                            }
                        }
                    }
                });

        memorizeTextInput.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the key-down of Enter submits, so the matching key-up does not
                        // grade twice; returning true keeps the newline out of the field.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                            // The answer is trimmed before comparison, so leading and trailing
                            // spaces never count against it.
                            handleTextInputResult(memorizeTextInput.getText().toString().trim());
                            memorizeTextInput.setText("");
                            return true;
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
                imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                memorizeTextInput.setText("");
                // Same reveal as giveUpBtn, but also hides the keyboard and drops the half-typed
                // answer.
                memorizeLayout.handleFlipForGiveUp();
                currentUImode = 5;
                handleUI();
            }
        });

        iWasRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set before grading, so the next card comes up with the typed-answer
                // controls.
                currentUImode = 2;
                handleRightAnswer();
                // The graded answer is dropped so a later restore does not re-show the result
                // view.
                latestTextInput = "";
                handleUI();
            }
        });

        nextCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentUImode = 2;
                // Choosing the next card after a wrong typed answer records the card as wrong.
                handleWrongAnswer();
                latestTextInput = "";
                handleUI();
            }
        });

        nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving up always counts as wrong, unlike iWasRightBtn.
                currentUImode = 2;
                handleWrongAnswer();
                handleUI();
            }
        });

        startOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features,
                        R.string.action_start_over, 1);
                // The flag makes the onPause triggered by the host's restart clear the session
                // instead of saving it.
                isStartOverRequest = true;
                mListener.onStartOverRequest();
            }
        });

        shuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning shuffle off restores either the default or the A to Z order, depending
                // on isDefaultOrder.
                if (isShuffleOn) {
                    turnOffShuffle();
                } else {
                    GaTracker.sendEvent(R.string.cat_settings,
                            R.string.action_shuffle, 1);
                    turnOnShuffle();
                }
            }
        });

        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both audio buttons read and write the same preference key, so either one toggles
                // audio and both icons.
                if (ModePrefs.getInstance().getBoolean("cram.cram.audio.on", false)) {
                    turnAudioOff();
                } else {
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
                } else {
                    GaTracker.sendEvent(R.string.cat_settings,
                            R.string.action_tts, 1);
                    turnAudioOn();
                }
            }
        });

        // Lights out hides the panel menu and blackens the answer buttons; lightOnBtn reverses it.
        lightOutBtn.setOnClickListener(new View.OnClickListener() {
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

        // Icons are synced with the restored settings before any mode is drawn.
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

        // Mode 0 means no saved mode, so a new session starts in mode 1.
        if (currentUImode == 0) {
            currentUImode = 1;
            handleUI();
        } else if (currentUImode == 4) {
            // Mode 4 is rebuilt by grading the saved answer again, which redraws the result view
            // and the mode.
            handleTextInputResult(cramMode.getLatestTextInput());
        } else {
            handleUI();
            if (currentUImode == 6) {
                // The unsent text is put back only when the keyboard mode was active.
                memorizeTextInput.setText(cramMode.getTextInput());
            }
        }
        // The card is flipped to its configured first side only on the first setup of a round; the
        // flag written after this keeps a rebuilt view on whichever side it was on.
        if ((currentUImode == 1 || currentUImode == 2) &&
                !ModePrefs.getInstance().getBoolean("cram.cram.same.round", false)) {
            setCurrentViewDisplayType();
        }
        ModePrefs.getInstance().putBoolean("cram.cram.same.round", true);
    }

    /**
     * Mirrors setStudyModeWithCurrentStatus field by field; a new setting must be added to both to
     * survive a pause.
     */
    private void setCurrentStatusWithStudyMode(StudyMode cramMode) {
        isShuffleOn = cramMode.isShuffleOn();
        isDefaultOrder = cramMode.isDefaultOrder();
        isMarkRightWrongType = cramMode.isMarkRightWrong();
        isFrontFirst = cramMode.isFrontSideFirst();
        isCaseCheck = cramMode.isCaseCheck();
        isPunctuationCheck = cramMode.isPunctuationCheck();
        isSpacesCheck = cramMode.isSpacesCheck();
        isStuffParenthesesCheck = cramMode.isStuffParenthesesCheck();
        currentTextInput = cramMode.getTextInput();
        latestTextInput = cramMode.getLatestTextInput();
        currentUImode = cramMode.getCurrentUImode();
        cardOrderMode = cramMode.getCardOrderMode();
        currentCardIndex = cramMode.getCurrentCardIndex();
        isCardHintShown = cramMode.isCardHintShown();
        progressViewCurrentPoint = cramMode.getProgressViewCurrentPoint();
        progressViewRightPoint = cramMode.getProgressViewRightPoint();
    }

    /**
     * Writes the fragment's fields back into the StudyMode that saveState serialises.
     */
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

    private void setCurrentViewDisplayType() {
        // Flips only when the parity of currentCardIndex disagrees with the configured first side;
        // an ArithmeticException from the layout triggers the restart fallback.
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
     * The light status is stored so handleUI and onResume can reapply it; the host then adjusts
     * its own chrome.
     */
    private void setLightOn() {
        panelMenuLayout.setVisibility(View.VISIBLE);
        yesCheckIvBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        noCheckIvBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        openKeyboardBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        giveUpBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        iWasRightBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        nextCardBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        nextCardGiveUpBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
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
        nextCardBtn.setBackgroundColor(Color.BLACK);
        nextCardGiveUpBtn.setBackgroundColor(Color.BLACK);
        ModePrefs.getInstance().putBoolean("cram.cram.light.status", false);
        mListener.onLightOffRequest();
    }

    /**
     * Each mode sets the visibility of every control group, so switching modes never leaves
     * controls from the previous mode on screen.
     */
    private void handleUI() {
        switch (currentUImode) {
            case 1:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.VISIBLE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                // Outside mode 6 the panel menu follows the light status, which defaults to on
                // when nothing is stored.
                if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);
                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            case 2:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.VISIBLE);
                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            case 3:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);
                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // Mode 4 replaces the card with the result view and keeps the right/next buttons for
            // self-grading.
            case 4:
                memorizeLayout.setVisibility(View.GONE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.VISIBLE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);
                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            case 5:
                memorizeLayout.setVisibility(View.VISIBLE);
                cramBarView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.VISIBLE);
                if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);
                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // With the keyboard up, the bar, menu and light buttons are hidden to leave room for
            // the text input.
            case 6:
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
            // Mode 0 or any unknown value leaves the views as they are.
            default:
                break;
        }
    }

    private boolean isFrontShown() {
        // For example, index 4 (the front of the third card) is even and returns true, and index 5
        // returns false.
        return currentCardIndex % 2 == 0 ? true : false;
    }

    private void handleRightAnswer() {
        GaTracker.sendEvent(R.string.cat_counts,
                R.string.action_card_studied, 1);
        try {
            // The card position comes from the round position, and the result entry is indexed by
            // card position.
            int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(cardIndex, 2);
            // mark right
            cramTable.moveCardToBucket(cardIndex, currentBucketNum, true);
            // On the last card the right count is still raised, but the position is not advanced;
            // the round ends instead. For example, with 5 cards and position 4, the round
            // finishes.
            if ((progressViewCurrentPoint + 1) == progressViewMaxPoint) {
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

    private void handleWrongAnswer() {
        GaTracker.sendEvent(R.string.cat_counts,
                R.string.action_card_studied, 1);
        try {
            int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(cardIndex, 2);
            // mark wrong
            cramTable.moveCardToBucket(cardIndex, currentBucketNum, false);
            // Same flow as handleRightAnswer, except that the right count is left unchanged.
            if ((progressViewCurrentPoint + 1) == progressViewMaxPoint) {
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

    private void handleTextInputResult(String textInput) {
        String toastMessage = "";
        latestTextInput = textInput;
        // The typed answer is always compared with the side opposite the configured first side,
        // whichever side is on screen.
        int indexFotCompare = getIndexForCompare();
        if (StrUtils.areStringsEqual(textInput,
                cardViewDatas.get(indexFotCompare).getText(),
                isCaseCheck, isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck)) {
            toastMessage = getResources().getString(R.string.memorize_your_answer_correct_str);
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), toastMessage, Toast.LENGTH_SHORT);
            // The toast sits 300 px below the top edge so the keyboard area does not cover it.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
            toast.show();
            // A correct typed answer is graded exactly like the yes button.
            handleRightAnswer();
        } else {
            // A wrong answer first shows the right/next buttons; empty input stops there.
            currentUImode = 3;
            handleUI();
            if (!textInput.isEmpty()) {
                // Non-empty wrong input also shows the expected text next to the typed text, and
                // the answer side's audio is played.
                currentUImode = 4;
                handleUI();
                cardResultView.setView(cardViewDatas.get(indexFotCompare), textInput, new CardResultView.OnListener() {
                    @Override
                    public void expandCardView(String imageUrl, String text, String inputText) {
                        CardViewDialogFragment.getInstance(imageUrl, text, inputText).
                                show(getChildFragmentManager(), "CardViewDialogFragment");
                    }
                });
                cacheAndPlay();
            }
        }
    }

    private void cacheAndPlay() {
        // Audio on/off is read on every call so a toggle takes effect on the next card without
        // further state.
        boolean isAudioOn = ModePrefs.getInstance().
                getBoolean("cram.cram.audio.on", false);
        memorizeLayout.setTtsBtnVisibility(isAudioOn);
        if (isAudioOn) {
            cacheAndPlayIfAudioOn();
        }
    }

    private void cacheAndPlayIfAudioOn() {
        // Anything still playing is stopped so audio from two cards never overlaps.
        stopPlayingAudio();
        try {
            int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
            String cardKeyId = setCardDatas.get(cardIndex).getCardKeyId();
            int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
            CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
            String cardText = "";
            String cardAudioUrl = "";
            // Text and audio follow the hint if it is shown. In mode 4 they follow the answer side
            // (the back when front comes first), and otherwise the side now shown.
            if (isCardHintShown) {
                cardText = cardData.getHintStr();
                cardAudioUrl = cardData.getAudioHintUrl();
            } else if (currentUImode == 4) {
                if (isFrontFirst) {
                    cardText = cardData.getBackStr();
                    cardAudioUrl = cardData.getAudioBackUrl();
                } else {
                    cardText = cardData.getFrontStr();
                    cardAudioUrl = cardData.getAudioFrontUrl();
                }
            } else {
                if (isFrontShown()) {
                    cardText = cardData.getFrontStr();
                    cardAudioUrl = cardData.getAudioFrontUrl();
                } else {
                    cardText = cardData.getBackStr();
                    cardAudioUrl = cardData.getAudioBackUrl();
                }
            }
            String setId = SharedPrefs.getInstance().
                    getString("cram.current.studying.set.id", "");
            SetData setData = DatabaseHandler.getInstance().getSetData(setId);
            String langCode = "";
            // The language follows the hint if it is shown, the answer side in mode 4, otherwise
            // the side currently shown.
            if (isCardHintShown) {
                langCode = setData.getLangHint();
            } else if (currentUImode == 4) {
                langCode = isFrontFirst ? setData.getLangBack() : setData.getLangFront();
            } else {
                if (isFrontShown()) {
                    langCode = setData.getLangFront();
                } else {
                    langCode = setData.getLangBack();
                }
            }
            // The card status from the database is passed along with the media URL, text and
            // language.
            AudioLoader.playMediaOrTTS(getActivity().getApplicationContext(), mediaPlayer, textToSpeech,
                    cardText, cardAudioUrl, langCode, cardStatus);
            ArrayList<String> urls = new ArrayList<>();
            // When the back is shown, the current card's URL is also queued, with the true flag.
            if (!isFrontShown()) {
                AudioLoader.addAudioUrl(urls, cardKeyId, true);
            }
            // Prefetches the next three cards of the round. For example, at position 8 of 10 only
            // position 9 is queued, because 10 fails the size check.
            for (int i = 1; i < 4; i++) { // next 3 cards
                try {
                    int queueIndex = progressViewCurrentPoint + i;
                    if (queueIndex < currentCardOrder.size()) {
                        AudioLoader.addAudioUrl(urls, setCardDatas.get(currentCardOrder.get(queueIndex)).getCardKeyId());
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

    /**
     * Switching buckets stores the choice, restarts progress on the first card's first side, and
     * rebuilds the order and view list in the active order mode.
     */
    private void handleSelectBucket(int bucketNum) {
        currentBucketNum = bucketNum;
        StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);
        progressViewRightPoint = 0;
        progressViewCurrentPoint = 0;
        currentCardIndex = isFrontFirst ? 0 : 1;
        currentCardOrder = cramTable.getMaze().
                getCurrentCardOrderInNormalOrderByIndex(currentBucketNum);
        currentRoundResult = cramTable.getBucketStatus(currentBucketNum);
        setCurrentCardOrderWithMode();
        setCardViewDatas();
        progressViewMaxPoint = cardViewDatas.size() / 2;
        // The layout receives the new list with index 0 or 1, matching the reset currentCardIndex.
        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
    }

    private void handleRightWrongResults() {
        // The table is saved before the host is told, so the host works with the stored buckets.
        cramTable.persistMaze();
        // The session ends when the column-4 total equals the number of cards in the set.
        if (cramTable.getMaze().getSumOfColByIndex(4) == setCardDatas.size()) { // finished
            mListener.onFinishCramMode();
        } else { //  continue
            int lowestBucketHasCards = cramTable.getMaze().getLowestBucketHasCards();
            // Wrong count is cards in the round minus right ones. For example, 7 cards with 4
            // right reports 4, 3, the active bucket and the lowest bucket with cards.
            mListener.onHandleBucketResult(progressViewRightPoint,
                    (progressViewMaxPoint - progressViewRightPoint), currentBucketNum, lowestBucketHasCards);
        }
    }

    private void setCardViewDatas() {
        cardViewDatas.clear();
        // Walks the whole order; each card adds its front then its back, and both sides carry the
        // same hint.
        for (int cardIndex : currentCardOrder) {
            try {
                CardData cardData = setCardDatas.get(cardIndex);
                CardViewData frontCardViewData = new CardViewData(cardData.getFrontStr(),
                        cardData.getImageFrontUrl(), cardData.getHintStr(), cardData.getImageHintUrl(),
                        cardData.getAudioFrontUrl(), cardData.getAudioHintUrl());
                cardViewDatas.add(frontCardViewData);
                CardViewData backCardViewData = new CardViewData(cardData.getBackStr(),
                        cardData.getImageBackUrl(), cardData.getHintStr(), cardData.getImageHintUrl(),
                        cardData.getAudioBackUrl(), cardData.getAudioHintUrl());
                cardViewDatas.add(backCardViewData);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
    }

    /**
     * Rebuilds only the first progressViewMaxPoint cards of the reordered list, then places the
     * layout at the current round position on the configured first side.
     */
    private void setCardViewWithCurrentCardOrder() {
        cardViewDatas.clear();
        for (int i = 0; i < progressViewMaxPoint; i++) {
            try {
                CardData cardData = setCardDatas.get(currentCardOrder.get(i));
                CardViewData frontCardViewData = new CardViewData(cardData.getFrontStr(),
                        cardData.getImageFrontUrl(), cardData.getHintStr(), cardData.getImageHintUrl(),
                        cardData.getAudioFrontUrl(), cardData.getAudioHintUrl());
                cardViewDatas.add(frontCardViewData);
                CardViewData backCardViewData = new CardViewData(cardData.getBackStr(),
                        cardData.getImageBackUrl(), cardData.getHintStr(), cardData.getImageHintUrl(),
                        cardData.getAudioBackUrl(), cardData.getAudioHintUrl());
                cardViewDatas.add(backCardViewData);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
        memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint, isFrontFirst);
    }

    private void setCurrentCardOrderWithMode() {
        switch (cardOrderMode) {
            case 1:
                // Seeding with nanoTime gives a different order each time a round is built.
                Collections.shuffle(currentCardOrder,
                        new Random(System.nanoTime()));
                break;
            case 2:
                // Alphabetising uses the first side shown, chosen through isFrontFirst.
                ListUtil.getAlphabetizeOrder(currentCardOrder, setCardDatas, isFrontFirst);
                break;
            case 0: // no op
            default: // no op
                break;
        }
    }

    private int getIndexForCompare() {
        // Returns the view index of the answer side of the current card. With front first, index 4
        // gives 5 and index 5 stays 5; with back first, index 5 gives 4 and index 4 stays 4.
        if (isFrontFirst) {
            if (isFrontShown()) {
                return currentCardIndex + 1;
            } else {
                return currentCardIndex;
            }
        } else {
            if (isFrontShown()) {
                return currentCardIndex;
            } else {
                return currentCardIndex - 1;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // After a fallback nothing is saved, so the state that triggered the restart is not
        // written back.
        if (!isFallBackForSafety) {
            saveState(isStartOverRequest);
        }
    }

    private void saveState(boolean shouldRestartSession) {
        // Text in the input box is read here because it is otherwise stored only in the view.
        currentTextInput = memorizeTextInput.getText().toString();
        setStudyModeWithCurrentStatus(cramMode);
        // A restart clears the mode's progress and skips the bucket data; the cleared mode JSON is
        // still written.
        if (shouldRestartSession) {
            cramMode.clearModeProcess();
        } else {
            String setId = SharedPrefs.getInstance().
                    getString("cram.current.studying.set.id", "");
            // Order and round result are stored per set id, while the active bucket is stored
            // without one.
            StudyPrefs.getInstance().setCramCardOrder(setId, currentCardOrder);
            StudyPrefs.getInstance().setCramCurrentBucketNum(currentBucketNum);
            StudyPrefs.getInstance().setCramCurrentRoundResult(setId, currentRoundResult);
            cramTable.persistMaze();
        }
        StudyPrefs.getInstance().setCramModeData(gson.toJson(cramMode));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The light status is reapplied on every resume, which also re-notifies the host.
        if (ModePrefs.getInstance().getBoolean("cram.cram.light.status", true)) {
            setLightOn();
        } else {
            setLightOff();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // New audio objects are made on each start because onStop releases the previous ones.
        mediaPlayer = new MediaPlayer();
        textToSpeech = new TextToSpeech(getActivity().getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Once the engine is ready, the current card plays only if no media is
                        // already playing.
                        if (status != TextToSpeech.ERROR && mediaPlayer != null
                                && !mediaPlayer.isPlaying()) {
                            cacheAndPlay();
                        }
                    }
                });
    }

    @Override
    public void onStop() {
        // References are set to null after release so stopPlayingAudio and the init callback skip
        // them.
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

    private void handleFallBackForSafety() {
        // The flag is set before the host is called, so a pause caused by the restart does not
        // save state.
        isFallBackForSafety = true;
        mListener.onStartOverCramForSafety();
    }

    private void turnAudioOn() {
        ModePrefs.getInstance().putBoolean("cram.cram.audio.on", true);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        cacheAndPlay();
    }

    private void turnAudioOff() {
        ModePrefs.getInstance().putBoolean("cram.cram.audio.on", false);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        stopPlayingAudio();
        // The replay button is hidden directly, because cacheAndPlay is not called here.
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

    private void turnOnDefaultOrder() {
        cardOrderMode = 0;
        // Only the unanswered range [current, max) is sorted by card position. For example,
        // [4,1,3,0,2] at position 2 becomes [4,1,0,2,3].
        Collections.sort(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    private void turnOnAtoZ() {
        cardOrderMode = 2;
        // Alphabetises the same unanswered range, using the view entries for text.
        ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint,
                progressViewMaxPoint, cardViewDatas, isFrontFirst);
        setCardViewWithCurrentCardOrder();
    }

    private void turnOnShuffle() {
        isShuffleOn = true;
        cardOrderMode = 1;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        // Shuffles only the remaining cards, so answered cards keep their positions and progress
        // counts stay valid.
        Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    private void turnOffShuffle() {
        isShuffleOn = false;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        // isDefaultOrder chooses which order replaces the shuffle.
        if (isDefaultOrder) {
            turnOnDefaultOrder();
        } else {
            turnOnAtoZ();
        }
    }

    /**
     * Callbacks the host activity must provide; this fragment never moves to another screen by
     * itself.
     */
    public interface OnListener {

        void onStartOverRequest();

        /**
         * Called at the end of each unfinished round with the right and wrong counts, the bucket
         * just studied and the lowest bucket that still has cards.
         */
        void onHandleBucketResult(int rightPoint, int wrongPoint,
                                  int prevActiveBucketNum, int lowestActiveBucketNum);

        void onFinishCramMode();

        /**
         * Called whenever stored order, card or view indices fail to match the data.
         */
        void onStartOverCramForSafety();

        void onEditCardRequest(String cardId);

        void onLightOffRequest();

        void onLightOnRequest();
    }
}
