/*
 * Runs a round-based memorize session over the flashcards of the set whose id is stored under
 * CURRENT_STUDYING_SET_ID. onCreateView restores the saved StudyMode settings and progress, and
 * rebuilds the round's card order and results through MemTable and ListUtil. It lays every card
 * out as a front entry followed by a back entry in cardViewDatas. Button, key and layout callbacks
 * move between the numbered UI modes through handleUI, and they advance cards through
 * handleRightAnswer and handleWrongAnswer, which hand each finished round to the host activity.
 * onPause writes progress back to preferences, and onStart and onStop own the audio players that
 * cacheAndPlay uses.
 */
package io.studymode.cram.fragment.study;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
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
import io.studymode.cram.studyprocess.ListUtil;
import io.studymode.cram.studyprocess.MemTable;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.AudioLoader;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.CardResultView;
import io.studymode.cram.view.MemorizeLayout;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.RightWrongProgressView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The host activity must implement OnListener, because round totals, start-over requests, edit
 * requests and light changes all go through mListener.
 */
public class MemLandFragment extends Fragment {

    /**
     * Per-set store of round levels. onCreateView builds it from the current set id, and it must
     * exist before prepareDataForMemMode reads the last level and the saved round from it.
     */
    private MemTable memTable;

    /**
     * Preference key for whether card audio is on. It is read with a default of false, so audio
     * stays off until the user turns it on.
     */
    private static final String CARD_MEM_MODE = "cram.mem.audio.on";
    /**
     * Preference key for the light setting. It is read with a default of true, so the lit layout
     * is used until lights-out is chosen.
     */
    private static final String MEM_LIGHT_STATUS = "cram.mem.light.status";
    /**
     * Read once in setCurrentViewWithStatus and then reset to false, so a start over affects only
     * the first view setup after it.
     */
    private static final String START_OVER_REQUEST = "cram.mem.start.over";
    /**
     * Set to true at the end of every view setup. setCurrentViewDisplayType may flip the restored
     * card only while this is still false.
     */
    private static final String SAME_ROUND = "cram.mem.same.round";
    /**
     * Key of the studied set's id in SharedPrefs. It is read with an empty default by several
     * methods that load cards and set data.
     */
    private static final String CURRENT_STUDYING_SET_ID = "cram.current.studying.set.id";

    /**
     * Written to ModePrefs on every onCreateView to record which memorize fragment is showing.
     */
    private static final int MEM_MODE_LAND = 0;

    /**
     * UI modes are stored in StudyMode, and several handlers compare currentUImode with the
     * literals 2, 4 and 6. Renumbering these values would therefore require changing those checks
     * as well. A stored 0 has no case in handleUI and is turned into the default mode during view
     * setup.
     */
    private static final int CURRENT_UI_MODE_DEFAULT = 1;
    private static final int CURRENT_UI_MODE_TEXT_INPUT = 2;
    private static final int CURRENT_UI_MODE_TEXT_INPUT_SHOW_RIGHT = 3;
    private static final int CURRENT_UI_MODE_TEXT_INPUT_SHOW_YOUR_ANSWER = 4;
    private static final int CURRENT_UI_MODE_FLIP_FOR_GIVE_UP = 5;
    private static final int CURRENT_UI_MODE_TEXT_INPUT_ONSCREEN_KEYBOARD_OPEN = 6;

    private MemorizeLayout memorizeLayout;
    private CardResultView cardResultView;
    /**
     * Holds two entries per card of currentCardOrder, with the front at an even index and the back
     * at the next odd one. Card k of the round therefore sits at 2k and 2k+1.
     */
    private ArrayList<CardViewData> cardViewDatas;
    private OpenSansEditText memorizeTextInput;
    /**
     * Card area layout params that the global layout listener swaps as the on-screen keyboard
     * opens or closes.
     */
    private RelativeLayout.LayoutParams paramsKeyboardOpen;
    private RelativeLayout.LayoutParams paramsKeyboardClose;

    private OpenSansTextView textInputGiveUpBtn;
    private OpenSansTextView iWasRightBtn;
    private OpenSansTextView nextCardBtn;
    private OpenSansTextView nextCardGiveUpBtn;

    private LinearLayout yesNoLayout;
    private LinearLayout textInputLayout;
    private LinearLayout rightNextCardLayout;
    private LinearLayout keyboardControlLayout;

    private RightWrongProgressView rightWrongProgressView;

    private LinearLayout panelMenuLayout;
    private ImageView yesCheckIvBtn;
    private ImageView noCheckIvBtn;
    private ImageView openKeyboardBtn;
    private ImageView clearBtn;
    private ImageView giveUpBtn;
    private ImageView startOverBtn;

    private ImageView audioBtn;
    private ImageView shuffleBtn;
    private ImageView lightOffAudioBtn;
    private ImageView lightOnBtn;
    private ImageView lightOutBtn;

    private InputMethodManager imm;
    private RelativeLayout relativeLayout;
    private RelativeLayout cardAreaLayout;

    private StudyMode memorizeMode;
    private Gson gson;

    private View rootView;

    /**
     * Indexes into setCardDatas, in the order the cards are played this round. Entries before
     * progressViewCurrentPoint have already been answered.
     */
    private List<Integer> currentCardOrder;
    /**
     * Has one entry per card of the set, indexed by the card's setCardDatas position. An answer
     * writes 3 for right or 0 for wrong at that position.
     */
    private List<Integer> currentRoundResult;
    /**
     * Results of the last finished level, or all zeros when the set has none yet. They decide
     * which cards this round plays.
     */
    private List<Integer> prevRoundResults;
    private List<CardData> setCardDatas;

    /**
     * Text in the answer field. It is saved on pause and put back when the restored mode is text
     * input.
     */
    private String currentTextInput = "";
    /**
     * The last submitted answer. It is replayed on restore when the result view was showing.
     */
    private String latestTextInput = "";

    /**
     * Number of cards in this round, which is half the size of cardViewDatas.
     * progressViewCurrentPoint is the position in the order of the card in play, and
     * progressViewRightPoint counts right answers so far.
     */
    private int progressViewMaxPoint;
    private int progressViewCurrentPoint = 0;
    private int progressViewRightPoint = 0;
    private int cardOrderMode = 0; // 0 - default; 1 - shuffle; 2 - AtoZ;

    private boolean isCardHintShown;
    private boolean isShuffleOn;
    private boolean isDefaultOrder;
    private boolean isMarkRightWrongType;
    private boolean isFrontFirst;
    private boolean isCaseCheck;
    private boolean isPunctuationCheck;
    private boolean isSpacesCheck;
    private boolean isStuffParenthesesCheck;
    private boolean isStartOverRequest = false;
    /**
     * Once set, onPause stops saving progress, so state that no longer matches the cards is not
     * written back.
     */
    private boolean isFallBackForSafety = false;
    /**
     * Index into cardViewDatas of the side on screen. An even value means a front is shown.
     */
    private int currentCardIndex;
    /**
     * One of the CURRENT_UI_MODE values, which handleUI applies to the views and
     * setCurrentMemStatus saves.
     */
    private int currentUImode;

    /**
     * Both players are created in onStart and released and nulled in onStop, so audio can play
     * only between those two calls.
     */
    private MediaPlayer mediaPlayer;
    private TextToSpeech textToSpeech;

    private OnListener mListener;

    @Override
    public void onAttach(Context context) {
        // Hosts that are not an Activity skip the check and leave mListener null.
        super.onAttach(context);

        // This makes sure that the container Activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // A host that does not implement OnListener fails here at attach time, instead of
                // on its first callback.
                mListener = (OnListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnListener");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        gson = new GsonBuilder().create();
        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);

        ModePrefs.getInstance().putCurrentFragOfMem(MEM_MODE_LAND);

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_mem_land, container, false);

        // initView must run first, because every restore step below uses the views it looks up.
        initView();

        String memModeData = StudyPrefs.getInstance().getMemModeData();
        // Gson returns null for null or empty input, so a fresh StudyMode is used when nothing was
        // saved.
        memorizeMode = gson.fromJson(memModeData, StudyMode.class);
        if (memorizeMode == null) {
            memorizeMode = new StudyMode();
        }

        // Settings such as isFrontFirst and cardOrderMode must be loaded before
        // prepareDataForMemMode, which uses them to order the cards and place the card index.
        setCurrentStatusWithMemModeMode(memorizeMode);

        memTable = new MemTable(
                SharedPrefs.getInstance().getString(CURRENT_STUDYING_SET_ID, ""),
                false);

        // Fills the order, results and card views. setCurrentViewWithStatus relies on
        // cardViewDatas already being filled.
        prepareDataForMemMode();
        setCurrentViewWithStatus();

        GaTracker.sendScreenView(R.string.screen_memorize_mode);
        GaTracker.sendSettingsEvent(isShuffleOn, isDefaultOrder, isMarkRightWrongType, isFrontFirst);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // After a fallback, saving is skipped so the host's restart begins from clean stored
        // state.
        if (!isFallBackForSafety) {
            setCurrentMemStatus(isStartOverRequest);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored light setting every time the fragment resumes, which also notifies
        // the host through a light callback.
        if (ModePrefs.getInstance().getBoolean(MEM_LIGHT_STATUS, true)) {
            setLightOn();
        } else {
            setLightOff();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mediaPlayer = new MediaPlayer();
        // Speech engine setup finishes asynchronously. Once it succeeds and the media player is
        // idle, the current card is played if audio is on.
        textToSpeech = new TextToSpeech(getActivity().getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            // onStop may null the player before init completes, so the player is
                            // checked before use.
                            if (mediaPlayer != null) {
                                if (!mediaPlayer.isPlaying()) {
                                    cacheAndPlay();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onStop() {
        // The speech engine is stopped before shutdown so queued speech ends, and both references
        // are nulled so later calls see that they are gone.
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
     * Returns the cardViewDatas index of the side that the typed answer is checked against. With
     * the front first, card 3 shows its front at 6, so 7 (its back) is used; if the back at 7 is
     * already shown, 7 itself is used. With the back first, the back at 7 gives 6, and a shown
     * front at 6 gives 6.
     */
    private int getIndexForCompare() {
        int index = 0;
        if (isFrontFirst) {
            if (isFrontShown()) { //show front
                index = currentCardIndex + 1;
            } else { // show back
                index = currentCardIndex;
            }
        } else {
            if (isFrontShown()) { //show front
                index = currentCardIndex;
            } else { // show back
                index = currentCardIndex - 1;
            }
        }
        return index;
    }

    /**
     * Sets the flag before calling the host, so the onPause that follows the host's restart does
     * not store the inconsistent order or results.
     */
    private void handleFallBackForSafety() {
        isFallBackForSafety = true; // this so as not to save invalid card status
        mListener.onStartOverMemorizeForSafety();
    }

    /**
     * Marks the card at the current round position as right, then either closes the round or moves
     * to the next card. With 10 cards, position 9 is the last one: the right count rises and the
     * round is handed on without advancing the position. Position 4 instead moves to 5, and the
     * layout shows the next card. A position or set index outside the lists triggers the fallback.
     */
    private void handleRightAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            int i = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(i, 3); // 3 is for right
            if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
                // end of round
                progressViewRightPoint++;
                handleRightWrongResults();
            } else {
                // go to next card
                progressViewRightPoint++;
                progressViewCurrentPoint++;
                memorizeLayout.nextCard(isFrontFirst);
                rightWrongProgressView.setState(progressViewRightPoint,
                        progressViewCurrentPoint, progressViewMaxPoint);
            }
        } catch (IndexOutOfBoundsException e) {
            handleFallBackForSafety();
        }
    }

    /**
     * Finalizes the round against the previous level, appends it to memTable and persists it, and
     * only then tells the host the totals. For example, 7 right out of 10 reports 7 and 3.
     */
    private void handleRightWrongResults() {
        ListUtil.finalizeRoundResult(currentRoundResult, prevRoundResults);
        memTable.addLevel(currentRoundResult);
        memTable.persistMaze();
        mListener.onHandleRightWrongResult(
                progressViewRightPoint,
                progressViewMaxPoint - progressViewRightPoint);
    }

    /**
     * Stores the answer so it can be replayed on restore, then compares it with the answer side's
     * text using the case, punctuation, spaces and parentheses options. A match shows a toast and
     * counts as right. A miss shows the next-card choices. A non-empty miss also switches to the
     * result view showing the card and the typed text, and plays audio, while an empty miss stays
     * in SHOW_RIGHT.
     */
    private void handleTextInputResult(String input) {
        latestTextInput = input;

        int i = getIndexForCompare();

        String text = cardViewDatas.get(i).getText();
        if (StrUtils.areStringsEqual(input, text, isCaseCheck, isPunctuationCheck, isSpacesCheck,
                isStuffParenthesesCheck)) {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.memorize_your_answer_correct_str),
                    Toast.LENGTH_SHORT);
            // Places the toast at the top center, offset 300 pixels down.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
            toast.show();
            handleRightAnswer();
        } else {
            currentUImode = CURRENT_UI_MODE_TEXT_INPUT_SHOW_RIGHT;
            handleUI();
            if (!input.isEmpty()) {
                currentUImode = CURRENT_UI_MODE_TEXT_INPUT_SHOW_YOUR_ANSWER;
                handleUI();
                cardResultView.setView(cardViewDatas.get(i), input, new CardResultView.OnListener() {
                    @Override
                    public void expandCardView(String imageUrl, String text, String inputText) {
                        CardViewDialogFragment cardViewDialog = CardViewDialogFragment
                                .getInstance(imageUrl, text, inputText);
                        cardViewDialog.show(getChildFragmentManager(), "CardViewDialogFragment");
                    }
                });
                // Mode 4 is already set at this point, so cacheAndPlayIfAudioOn picks the answer
                // side's text and language.
                cacheAndPlay();
            }
        }
    }

    /**
     * Sets the visibility of each panel from currentUImode. In every mode except the keyboard-open
     * one, the panel menu follows the light preference. With the keyboard open, the progress view,
     * panel menu and light buttons are hidden. A value without a case, such as 0, leaves the views
     * as they are.
     */
    private void handleUI() {
        switch (currentUImode) {
            // Mark mode shows the card and the yes/no row.
            case CURRENT_UI_MODE_DEFAULT:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.VISIBLE);
                cardResultView.setVisibility(View.GONE);

                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);

                if (ModePrefs.getInstance().getBoolean(MEM_LIGHT_STATUS, true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);

                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // Typing mode shows keyboard controls in place of the yes/no row.
            case CURRENT_UI_MODE_TEXT_INPUT:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);

                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);

                if (ModePrefs.getInstance().getBoolean(MEM_LIGHT_STATUS, true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.VISIBLE);

                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // Once the answer side is shown, the card stays visible together with the right and
            // next-card row.
            case CURRENT_UI_MODE_TEXT_INPUT_SHOW_RIGHT:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);

                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);

                if (ModePrefs.getInstance().getBoolean(MEM_LIGHT_STATUS, true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);

                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // The card is replaced by the result view, which compares the card with the typed
            // answer.
            case CURRENT_UI_MODE_TEXT_INPUT_SHOW_YOUR_ANSWER:
                memorizeLayout.setVisibility(View.GONE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.VISIBLE);

                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);

                if (ModePrefs.getInstance().getBoolean(MEM_LIGHT_STATUS, true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);

                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // After giving up, the only action offered is the give-up next-card button.
            case CURRENT_UI_MODE_FLIP_FOR_GIVE_UP:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);

                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.VISIBLE);

                if (ModePrefs.getInstance().getBoolean(MEM_LIGHT_STATUS, true)) {
                    panelMenuLayout.setVisibility(View.VISIBLE);
                } else {
                    panelMenuLayout.setVisibility(View.GONE);
                }
                keyboardControlLayout.setVisibility(View.GONE);

                lightOnBtn.setVisibility(View.VISIBLE);
                lightOffAudioBtn.setVisibility(View.VISIBLE);
                break;
            // With the keyboard open, the text field row is visible and most other controls are
            // hidden.
            case CURRENT_UI_MODE_TEXT_INPUT_ONSCREEN_KEYBOARD_OPEN:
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
        }
    }

    /**
     * Follows the same flow as handleRightAnswer, but writes 0 and leaves the right count
     * unchanged, so the host later receives max minus right as the wrong count.
     */
    private void handleWrongAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            int i = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(i, 0); // 0 is for wrong
            if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
                handleRightWrongResults();
            } else {
                // go to next card
                progressViewCurrentPoint++;
                memorizeLayout.nextCard(isFrontFirst);
                rightWrongProgressView.setState(progressViewRightPoint,
                        progressViewCurrentPoint, progressViewMaxPoint);
            }
        } catch (IndexOutOfBoundsException e) {
            handleFallBackForSafety();
        }

    }

    /**
     * Looks up every view from rootView. It must run after inflation and before any handler uses
     * these fields.
     */
    private void initView() {
        memorizeTextInput =
                (OpenSansEditText) rootView.findViewById(R.id.memorize_text_input);
        nextCardGiveUpBtn =
                (OpenSansTextView) rootView.findViewById(R.id.memorize_give_up_next_card_btn);

        memorizeLayout = (MemorizeLayout) rootView.findViewById(R.id.memorize_card_view_layout);
        cardResultView = (CardResultView) rootView
                .findViewById(R.id.memorize_card_result_view_layout);
        relativeLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        rightWrongProgressView = (RightWrongProgressView) rootView
                .findViewById(R.id.memorize_card_view_right_wrong_progress_view);
        rightNextCardLayout = (LinearLayout) rootView
                .findViewById(R.id.memorize_right_next_card_layout);
        yesNoLayout = (LinearLayout) rootView.findViewById(R.id.memorize_yes_no_layout);
        textInputLayout = (LinearLayout) rootView.findViewById(R.id.memorize_text_input_layout);
        keyboardControlLayout = (LinearLayout) rootView
                .findViewById(R.id.memorize_keyboard_control_layout);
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

        // Keyboard-open params fill the area, with fixed margins of 20 at the top and bottom.
        paramsKeyboardOpen = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        paramsKeyboardOpen.setMargins(0, 20, 0, 20);

        paramsKeyboardClose = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The closed-keyboard margin is the card_view_margin_bottom dimension divided by the
        // display density, and it is used for both top and bottom.
        int i = (int) (getResources().getDimension(R.dimen.card_view_margin_bottom) /
                       getResources().getDisplayMetrics().density);
        paramsKeyboardClose.setMargins(0, i, 0, i);
    }

    /**
     * Even cardViewDatas indexes hold fronts, because the builders add each card's front before
     * its back.
     */
    private boolean isFrontShown() {
        if (currentCardIndex % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads the set's cards, then restores the saved round or starts a new one. With no saved
     * round result, the order is built from the previous level's results and arranged by
     * cardOrderMode. With a saved result but no saved order, the position and right count are
     * recomputed from the results, the card index is put on that card's first side, and only the
     * unplayed tail is reordered. The card views are then built from the order.
     */
    private void prepareDataForMemMode() {
        String currentSetId = SharedPrefs.getInstance().getString(CURRENT_STUDYING_SET_ID,
                "");

        setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(currentSetId);
        cardViewDatas = new ArrayList<CardViewData>();

        prevRoundResults = memTable.getLastLevel();

        if (prevRoundResults == null) {
            // With no stored level, every card of the set gets a zero result.
            prevRoundResults = ListUtil.getZeroList(setCardDatas.size());
        }
        currentRoundResult = memTable.getCurrentRoundResult();
        if (currentRoundResult == null) {
            currentCardOrder = ListUtil.getIndexListWithZeroValue(prevRoundResults);
            currentRoundResult = ListUtil.initCurrentRoundResult(prevRoundResults);
            setCurrentCardOrderWithMode(currentCardOrder);
        } else {
            currentCardOrder = memTable.getCurrentCardOrder();
            if (currentCardOrder == null) {
                progressViewCurrentPoint = ListUtil.getProgressViewCurrentPoint(currentRoundResult);
                progressViewRightPoint = ListUtil.getProgressViewRightPoint(currentRoundResult);
                // The tail passed below is a subList view, so reordering it changes
                // currentCardOrder itself while the answered entries keep their places.
                currentCardOrder = ListUtil.getIndexListWithNotPlayValue(currentRoundResult);
                if (isFrontFirst) {
                    // Position 4 gives index 8 (the front) when the front comes first, and 9 (the
                    // back) otherwise.
                    currentCardIndex = progressViewCurrentPoint * 2;
                } else {
                    currentCardIndex = (progressViewCurrentPoint * 2) + 1;
                }
                // Only the cards not yet played this round are reordered.
                setCurrentCardOrderWithMode(currentCardOrder.subList(progressViewCurrentPoint, currentCardOrder.size()));
            }
        }

        setCardViewDatas();
        // Two views are built per card, so half the list is the round size; 20 entries make a
        // 10-card round.
        progressViewMaxPoint = cardViewDatas.size() / 2;

        // Also true for an empty round, where both values are 0, so the empty round is recorded
        // and reported at once.
        if (progressViewCurrentPoint == progressViewMaxPoint) {
            // handle ListUtil results for current round
            handleRightWrongResults();
        }
    }

    /**
     * Saves the session. It copies the fields and the answer field's text into memorizeMode, then
     * either clears that object's progress for a start over or stores the order and round results
     * under the set id. In both cases memorizeMode is written out as JSON.
     */
    private void setCurrentMemStatus(boolean isStartOver) {
        currentTextInput = memorizeTextInput.getText().toString();
        setCurrentStatusOnMemModeMode(memorizeMode);
        if (isStartOver) {
            memorizeMode.clearModeProcess();
        } else {
            String currentSetId = SharedPrefs.getInstance().getString(
                    CURRENT_STUDYING_SET_ID, "");
            StudyPrefs.getInstance().setMemCardOrder(currentSetId, currentCardOrder);
            StudyPrefs.getInstance().setMemCurrentRoundResult(currentSetId, currentRoundResult);
        }
        StudyPrefs.getInstance().setMemModeData(gson.toJson(memorizeMode));
    }

    /**
     * Builds front and back entries for each index in currentCardOrder. An index outside
     * setCardDatas asks for the fallback, but the loop carries on and that card is left out.
     */
    private void setCardViewDatas() {
        cardViewDatas.clear();
        for (int i: currentCardOrder) {
            try {
                CardData cardData = setCardDatas.get(i);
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
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
    }

    /**
     * Rebuilds the views for the first progressViewMaxPoint entries of the reordered list, then
     * shows the card at the current position with the side chosen by isFrontFirst. Called after
     * the order changes in the middle of a round.
     */
    private void setCardViewWithCurrentCardOrder() {
        cardViewDatas.clear();
        for (int j = 0; j < progressViewMaxPoint; j++) {
            try {
                int i = currentCardOrder.get(j);
                CardData cardData = setCardDatas.get(i);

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
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }

        memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint, isFrontFirst);
    }

    /**
     * Reorders the given list in place according to cardOrderMode. 0 keeps the list as it is, 1
     * shuffles it with a Random seeded from nanoTime, and 2 passes it to ListUtil for
     * alphabetizing together with the set cards and isFrontFirst.
     */
    private void setCurrentCardOrderWithMode(List<Integer> order) {
        switch (cardOrderMode) {
            case 0: // default order
                break;
            case 1: // shuffle order
                // The part given holds only cards not yet answered this round.
                Collections.shuffle(order, new Random(System.nanoTime()));
                break;
            case 2: // AtoZ order
                ListUtil.getAlphabetizeOrder(order, setCardDatas, isFrontFirst);
                break;
        }
    }

    /**
     * Copies saved settings and progress out of the StudyMode. setCurrentStatusOnMemModeMode
     * writes the same fields back, so any new field must be added to both methods.
     */
    private void setCurrentStatusWithMemModeMode(StudyMode memorizeMode) {
        isShuffleOn = memorizeMode.isShuffleOn();
        isDefaultOrder = memorizeMode.isDefaultOrder();
        isMarkRightWrongType = memorizeMode.isMarkRightWrong();
        isFrontFirst = memorizeMode.isFrontSideFirst();
        isCaseCheck = memorizeMode.isCaseCheck();
        isPunctuationCheck = memorizeMode.isPunctuationCheck();
        isSpacesCheck = memorizeMode.isSpacesCheck();
        isStuffParenthesesCheck = memorizeMode.isStuffParenthesesCheck();

        currentTextInput = memorizeMode.getTextInput();
        latestTextInput = memorizeMode.getLatestTextInput();
        currentUImode = memorizeMode.getCurrentUImode();
        cardOrderMode = memorizeMode.getCardOrderMode();
        currentCardIndex = memorizeMode.getCurrentCardIndex();
        isCardHintShown = memorizeMode.isCardHintShown();
        progressViewCurrentPoint = memorizeMode.getProgressViewCurrentPoint();
        progressViewRightPoint = memorizeMode.getProgressViewRightPoint();
    }

    /**
     * Flips the layout at once when the restored index shows the side that is not asked first, for
     * example index 5 (a back) when the front comes first. An ArithmeticException from the layout
     * asks for the fallback.
     */
    private void setCurrentViewDisplayType() {
        if (isFrontFirst) {
            if (!isFrontShown()) { // show back
                try {
                    memorizeLayout.handleInstantFlip();
                } catch (ArithmeticException e) {
                    handleFallBackForSafety();
                }
            }
        } else {
            if (isFrontShown()) { // show front
                try {
                    memorizeLayout.handleInstantFlip();
                } catch (ArithmeticException e) {
                    handleFallBackForSafety();
                }
            }
        }
    }

    /**
     * Applies any start-over request, wires the layout, keyboard and button handlers, and shows
     * the cards and progress. It then restores the saved UI mode. SAME_ROUND is set at the very
     * end, so setCurrentViewDisplayType can run only while that flag is still false.
     */
    private void setCurrentViewWithStatus() {
        if (ModePrefs.getInstance().getBoolean(START_OVER_REQUEST, false)) {
            // After a start over with the back first, the session opens at index 1, which is the
            // first card's back.
            if (!isFrontFirst) {
                currentCardIndex = 1;
            }
        }
        ModePrefs.getInstance().putBoolean(START_OVER_REQUEST, false);

        memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {
            @Override
            public void onExpandCarViewClick(String imageUrl, String text) {
                CardViewDialogFragment cardviewDlg =
                        CardViewDialogFragment.getInstance(imageUrl, text);
                cardviewDlg.show(getChildFragmentManager(), "CardViewDialogFragment");
            }

            @Override
            public void onEditCardRequest() {
                // Maps the current round position to the set card to find the id that the host
                // should edit.
                int listOrderNum = currentCardOrder.get(progressViewCurrentPoint);
                String cardId = setCardDatas.get(listOrderNum).getCardId();
                mListener.onEditCardRequest(cardId);
            }

            @Override
            public void onTtsReplayRequest(boolean isHint) {
                cacheAndPlay();
            }
        });
        memorizeLayout.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {
            @Override
            public void onCardHintShow(boolean isCardHintShown) {
                MemLandFragment.this.isCardHintShown = isCardHintShown;
                cacheAndPlay();
            }

            @Override
            public void onCardIndexChange(int newCardIndex) {
                // When the answer side comes up during typing (mode 2 or 6), the keyboard is
                // hidden and the right and next-card row is shown. Mark mode is left unchanged.
                MemLandFragment.this.currentCardIndex = newCardIndex;
                if ((isFrontFirst && !isFrontShown()) || (!isFrontFirst && isFrontShown())) {
                    if (!isMarkRightWrongType && (currentUImode == 2 || currentUImode == 6)) {
                        // text input mode
                        imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                        currentUImode = CURRENT_UI_MODE_TEXT_INPUT_SHOW_RIGHT;
                        handleUI();
                    }
                }
                cacheAndPlay();
            }
        });
        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
        try {
            // An ArithmeticException from the progress view asks for the fallback.
            rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint,
                    progressViewMaxPoint);
        } catch (ArithmeticException e) {
            handleFallBackForSafety();
        }

        yesCheckIvBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRightAnswer();
            }
        });

        noCheckIvBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleWrongAnswer();
            }
        });

        openKeyboardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // show keyboard
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                memorizeTextInput.requestFocus();
            }
        });

        giveUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // flip card and show next card give up page
                memorizeLayout.handleFlipForGiveUp();
                currentUImode = CURRENT_UI_MODE_FLIP_FOR_GIVE_UP;
                handleUI();
            }
        });

        relativeLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Only typing mode reacts to the keyboard opening or closing.
                        if (isMarkRightWrongType) {
                            return;
                        }

                        // a large height difference means the on-screen keyboard is open
                        int heightDiff = relativeLayout.getRootView().getHeight()
                                - relativeLayout.getHeight();
                        // Example: with a root height of 1920 and a container height of 1100, the
                        // difference of 820 exceeds 640, so the keyboard counts as open. Only mode
                        // 2 moves to 6, and only 6 returns to 2, so other modes keep their panels.
                        // The card area params are set again on every pass where the keyboard
                        // counts as closed.
                        if (heightDiff > relativeLayout.getRootView().getHeight() / 3) {
                            if (currentUImode == 2) {
                                currentUImode = CURRENT_UI_MODE_TEXT_INPUT_ONSCREEN_KEYBOARD_OPEN;
                                handleUI();
                                cardAreaLayout.setLayoutParams(paramsKeyboardOpen);
                            }
                        } else {
                            cardAreaLayout.setLayoutParams(paramsKeyboardClose);
                            if (currentUImode == 6) {
                                currentUImode = 2;
                                handleUI();
                            }
                        }
                    }
                });

        memorizeTextInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key down is handled, so one Enter submits once. The trimmed text is checked
                // and the field is then cleared. Returning true consumes the Enter key.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                            handleTextInputResult(memorizeTextInput.getText().toString().trim());
                            memorizeTextInput.setText("");
                            return true;
                    }
                }
                return false;
            }
        });

        clearBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                memorizeTextInput.setText("");
            }
        });

        textInputGiveUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                memorizeTextInput.setText("");
                // flip card and show next card give up page
                memorizeLayout.handleFlipForGiveUp();
                currentUImode = CURRENT_UI_MODE_FLIP_FOR_GIVE_UP;
                handleUI();
            }
        });

        iWasRightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is set to typing before the answer is counted, so the handleUI call
                // afterwards shows the input controls for the next card. At the end of a round,
                // the host has already been notified before handleUI runs.
                currentUImode = CURRENT_UI_MODE_TEXT_INPUT;
                handleRightAnswer();
                latestTextInput = ""; // reset
                handleUI();
            }
        });

        nextCardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving past a wrong answer counts the card as wrong.
                currentUImode = CURRENT_UI_MODE_TEXT_INPUT;
                handleWrongAnswer();
                latestTextInput = ""; // reset
                handleUI();
            }
        });

        nextCardGiveUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving up counts as wrong. latestTextInput is not reset here.
                currentUImode = CURRENT_UI_MODE_TEXT_INPUT;
                handleWrongAnswer();
                handleUI();
            }
        });

        startOverBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_start_over, 1);
                // Makes the next onPause clear progress instead of saving the order and results.
                isStartOverRequest = true;
                mListener.onStartOverRequest();
            }
        });

        shuffleBtn.setOnClickListener(new OnClickListener() {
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
        audioBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles audio based on the stored preference. Only switching audio on sends an
                // analytics event.
                boolean isTtsOn = ModePrefs.getInstance().getBoolean(CARD_MEM_MODE, false);
                if (isTtsOn) {
                    turnAudioOff();
                } else {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
                    turnAudioOn();
                }
            }
        });

        lightOffAudioBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as audioBtn, so both buttons stay in step through the shared
                // preference.
                boolean isTtsOn = ModePrefs.getInstance().getBoolean(CARD_MEM_MODE, false);
                if (isTtsOn) {
                    turnAudioOff();
                } else {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
                    turnAudioOn();
                }
            }
        });

        lightOutBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                GaTracker.sendEvent(R.string.cat_settings, R.string.action_lights_out, 1);
                setLightOff();
            }
        });

        lightOnBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setLightOn();
            }
        });

        // The icons follow the restored shuffle and audio settings.
        if (isShuffleOn) {
            shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        } else {
            shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        }

        boolean isAudioOn = ModePrefs.getInstance().getBoolean(CARD_MEM_MODE, false);
        if (isAudioOn) {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        } else {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        }

        // A stored 0 becomes the default mark mode. Mode 4 is rebuilt by checking the last answer
        // again, which also redraws the result view. Any other mode is applied directly, and
        // typing mode gets its unsent text back.
        if (currentUImode == 0) {
            currentUImode = 1;
            handleUI();
        } else if (currentUImode == 4) {
            handleTextInputResult(memorizeMode.getLatestTextInput());
        } else {
            handleUI();
            if (currentUImode == 2) {
                memorizeTextInput.setText(memorizeMode.getTextInput());
            }
        }

        // The restored card may be flipped only in mark or typing mode, and only before SAME_ROUND
        // is set.
        if (currentUImode == 1 || currentUImode == 2) {
            boolean isSameRound = ModePrefs.getInstance().getBoolean(SAME_ROUND, false);
            if (!isSameRound) {
                setCurrentViewDisplayType();
            }
        }
        ModePrefs.getInstance().putBoolean(SAME_ROUND, true);
    }

    /**
     * Hides the panel, paints the answer buttons black, stores the off state so that handleUI
     * keeps the panel hidden, and tells the host.
     */
    private void setLightOff() {
        panelMenuLayout.setVisibility(View.GONE);

        yesCheckIvBtn.setBackgroundColor(0xFF000000); // black
        noCheckIvBtn.setBackgroundColor(0xFF000000);
        openKeyboardBtn.setBackgroundColor(0xFF000000);
        giveUpBtn.setBackgroundColor(0xFF000000);
        iWasRightBtn.setBackgroundColor(0xFF000000);
        nextCardBtn.setBackgroundColor(0xFF000000);
        nextCardGiveUpBtn.setBackgroundColor(0xFF000000);

        ModePrefs.getInstance().putBoolean(MEM_LIGHT_STATUS, false);
        mListener.onLightOffRequest();
    }

    /**
     * Shows the panel, restores the app's primary dark color on the answer buttons, stores the on
     * state and tells the host.
     */
    private void setLightOn() {
        panelMenuLayout.setVisibility(View.VISIBLE);

        yesCheckIvBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        noCheckIvBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        openKeyboardBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        giveUpBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        iWasRightBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        nextCardBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        nextCardGiveUpBtn.setBackgroundColor(
                ContextCompat.getColor(getContext(), R.color.app_primary_dark));

        ModePrefs.getInstance().putBoolean(MEM_LIGHT_STATUS, true);
        mListener.onLightOnRequest();
    }

    private void setCurrentStatusOnMemModeMode(StudyMode memorizeMode) {
        memorizeMode.setShuffleOn(isShuffleOn);
        memorizeMode.setDefaultOrder(isDefaultOrder);
        memorizeMode.setMarkRightWrong(isMarkRightWrongType);
        memorizeMode.setFrontSideFirst(isFrontFirst);
        memorizeMode.setCaseCheck(isCaseCheck);
        memorizeMode.setPunctuationCheck(isPunctuationCheck);
        memorizeMode.setSpacesCheck(isSpacesCheck);
        memorizeMode.setStuffParenthesesCheck(isStuffParenthesesCheck);

        memorizeMode.setTextInput(currentTextInput);
        memorizeMode.setLatestTextInput(latestTextInput);
        memorizeMode.setCurrentUImode(currentUImode);
        memorizeMode.setCardOrderMode(cardOrderMode);
        memorizeMode.setCurrentCardIndex(currentCardIndex);
        memorizeMode.setCardHintShown(isCardHintShown);
        memorizeMode.setProgressViewCurrentPoint(progressViewCurrentPoint);
        memorizeMode.setProgressViewRightPoint(progressViewRightPoint);
    }

    /**
     * The null checks cover calls made after onStop has released both players.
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
     * Clears the preference first, so any later cacheAndPlay call keeps the speech button hidden.
     */
    private void turnAudioOff() {
        ModePrefs.getInstance().putBoolean(CARD_MEM_MODE, false);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        stopPlayingAudio();
        memorizeLayout.setTtsBtnVisibility(false);
    }

    /**
     * cacheAndPlay reads the preference just stored, so it shows the speech button and plays the
     * current card.
     */
    private void turnAudioOn() {
        ModePrefs.getInstance().putBoolean(CARD_MEM_MODE, true);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        cacheAndPlay();
    }

    /**
     * Without shuffle, the order returns to default or A to Z according to isDefaultOrder.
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
     * Passes the unplayed range and the card views to ListUtil to reorder currentCardOrder, then
     * rebuilds the views from the new order.
     */
    private void turnOnAtoZ() {
        cardOrderMode = 2;
        ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint,
                progressViewMaxPoint, cardViewDatas,
                isFrontFirst);
        setCardViewWithCurrentCardOrder();
    }

    /**
     * Sorting the unplayed range in ascending order restores set order for the remaining cards.
     * For example, remaining 7, 2, 5 become 2, 5, 7 while the earlier positions stay as they are.
     */
    private void turnOnDefaultOrder() {
        cardOrderMode = 0;
        Collections.sort(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    /**
     * Only entries from the current position to the round end are shuffled, so answered cards keep
     * their slots.
     */
    private void turnOnShuffle() {
        isShuffleOn = true;
        cardOrderMode = 1;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    /**
     * Keeps the speech button in step with the audio preference, and plays only when audio is on.
     */
    private void cacheAndPlay() {
        boolean shouldPlay = ModePrefs.getInstance().getBoolean(CARD_MEM_MODE, false);
        memorizeLayout.setTtsBtnVisibility(shouldPlay);
        if (shouldPlay) {
            cacheAndPlayIfAudioOn();
        }
    }

    /**
     * Stops any playback, then plays the current card. It uses the hint when the hint is shown,
     * the answer side while the result view (mode 4) is up, and otherwise the side on screen, each
     * with the set's matching language. It then queues the current card and up to three later
     * cards for AudioLoader. A missing index or null data is printed and the audio is skipped.
     */
    private void cacheAndPlayIfAudioOn() {
        stopPlayingAudio();
        try {

            final int index = currentCardOrder.get(progressViewCurrentPoint);
            final String cardId = setCardDatas.get(index).getCardKeyId();

            int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardId);

            final CardData cardData = DatabaseHandler.getInstance().getCardData(cardId);
            String text;
            String audioUrl;

            if (isCardHintShown) {
                text = cardData.getHintStr();
                audioUrl = cardData.getAudioHintUrl();
            } else {
                if (currentUImode == 4) {
                    // when result cardview is shown.
                    if (isFrontFirst) {
                        text = cardData.getBackStr();
                        audioUrl = cardData.getAudioBackUrl();
                    } else {
                        text = cardData.getFrontStr();
                        audioUrl = cardData.getAudioFrontUrl();
                    }

                } else {
                    if (isFrontShown()) {
                        text = cardData.getFrontStr();
                        audioUrl = cardData.getAudioFrontUrl();
                    } else {
                        text = cardData.getBackStr();
                        audioUrl = cardData.getAudioBackUrl();
                    }
                }
            }

            String currentSetId = SharedPrefs.getInstance().getString(
                    CURRENT_STUDYING_SET_ID, "");
            SetData setData = DatabaseHandler.getInstance().getSetData(currentSetId);
            String languageCode;
            // The language follows the hint or the side played.
            if (isCardHintShown) {
                languageCode = setData.getLangHint();
            } else {
                if (currentUImode == 4 ? !isFrontFirst : isFrontShown()) {
                    languageCode = setData.getLangFront();
                } else {
                    languageCode = setData.getLangBack();
                }
            }

            AudioLoader.playMediaOrTTS(getActivity().getApplicationContext(),
                    mediaPlayer, textToSpeech, text, audioUrl, languageCode, cardStatus);

            // construct queue
            ArrayList<String> urlQueue = new ArrayList<String>();

            // The true flag is passed only for the current card, and only when its back is on
            // screen.
            if (!isFrontShown()) {
                AudioLoader.addAudioUrl(urlQueue, cardId, true);
            }

            // Looks ahead up to three positions, stopping at the end of the order. Position 8 in a
            // 10-card order adds only position 9.
            for (int i = 1; i < 4; i++) {
                try {
                    int index2 = progressViewCurrentPoint + i;
                    if (index2 < currentCardOrder.size()) {
                        int cardOrder2 = currentCardOrder.get(index2);
                        String cardId2 = setCardDatas.get(cardOrder2).getCardKeyId();
                        AudioLoader.addAudioUrl(urlQueue, cardId2);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            AudioLoader.queue(getActivity(), urlQueue);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks that the host activity must implement. The fragment calls them for round totals,
     * restarts, card edits and light changes.
     */
    public interface OnListener {
        public void onStartOverRequest();

        /**
         * Called when stored order or results do not match the cards, after saving on pause has
         * been turned off.
         */
        public void onStartOverMemorizeForSafety();

        /**
         * Called at the end of a round with right and wrong counts that add up to the round size.
         */
        public void onHandleRightWrongResult(int rightCount, int wrongCount);

        public void onEditCardRequest(String cardId);

        public void onLightOffRequest();

        public void onLightOnRequest();
    }
}
