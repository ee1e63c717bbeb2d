/*
 * Runs the memorize study mode for the set whose id is stored in SharedPrefs. Each round walks
 * through a card order, the learner marks each card right or wrong or types its answer, and the
 * outcome is written per card into a round result list. Cards are shown through a view list that
 * holds a front and a back entry for each card, so the shown index, the progress point and the
 * card order stay tied together by index arithmetic. onCreateView restores a StudyMode snapshot
 * from JSON, rebuilds the order from MemTable and wires the views, while onPause writes the
 * snapshot back and onStart and onStop create and release the audio players. The panel switches
 * and buttons change the order, answer type, first side, comparison options, audio and lighting,
 * and a finished round goes to MemTable and is reported to the host through OnListener.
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
import io.studymode.cram.studyprocess.ListUtil;
import io.studymode.cram.studyprocess.MemTable;
import io.studymode.cram.studyprocess.StudyPrefs;
import io.studymode.cram.util.AudioLoader;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.util.StrUtils;
import io.studymode.cram.view.CardResultView;
import io.studymode.cram.view.ChoiceView;
import io.studymode.cram.view.MemorizeLayout;
import io.studymode.cram.view.OpenSansEditText;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.RightWrongProgressView;
import io.studymode.cram.view.SlidingUpPanelLayout;
import io.studymode.cram.view.SwitchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Implements SwitchView.OnClickListener so the three panel switches all report to onClick(boolean,
 * int), told apart by the toggle ids 0, 1 and 2 given in setSlidingMenuViewListener.
 */
public class MemFragment extends Fragment implements SwitchView.OnClickListener {

    /**
     * Serializes the whole StudyMode to and from the JSON string kept in StudyPrefs; it is created
     * in onCreateView before the saved mode is read and is used again in saveState.
     */
    private Gson gson;
    // Declare UI components
    private View rootView;
    private LinearLayout panel;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private SwitchView cardOrderSwitchView, studyTypeSwitchView, displayTypeSwitchView;
    private OpenSansTextView firstTipTv, thirdTipTv, memorizeNoteTv;
    private ChoiceView caseChoiceView, punctuationChoiceView, spacesChoiceView, stuffParenthesesChoiceView;
    private ImageView startOverBtn, shuffleBtn, audioBtn, lightOffAudioBtn, lightOffBtn, clearBtn, lightOnBtn;
    private OpenSansEditText memorizeTextInput;
    private OpenSansTextView textInputGiveUpBtn;
    private OpenSansTextView iWasRightBtn;
    private OpenSansTextView nextCardBtn;
    /**
     * Only visible in UI mode 5, after the learner gives up on a typed answer.
     */
    private OpenSansTextView nextCardGiveUpBtn;
    private MemorizeLayout memorizeLayout;
    private LinearLayout linearLayout;
    private CardResultView cardResultView;
    private RightWrongProgressView rightWrongProgressView;
    /**
     * Holds the yes and no buttons of mark-right/wrong mode; visible only in UI mode 1.
     */
    private LinearLayout yesNoLayout;
    private ImageView yesCheckIvBtn;
    private ImageView noCheckIvBtn;
    /**
     * Visible in UI modes 3 and 4, after a typed answer failed or the card was flipped to its
     * answer side.
     */
    private LinearLayout rightNextCardLayout;
    /**
     * Visible in UI modes 2 and 6, the modes that wait for typed input.
     */
    private LinearLayout textInputLayout;
    /**
     * Removed while the soft keyboard is judged open and shown again when it closes, by the global
     * layout listener in setCurrentViewWithStatus.
     */
    private LinearLayout tempLayout;
    // Declare Android components
    private MediaPlayer mediaPlayer;
    /**
     * Both players exist only between onStart and onStop, where they are created and then released
     * and set to null, so every use outside that window has to check for null.
     */
    private TextToSpeech textToSpeech;
    /**
     * Used to close the soft keyboard when an answer is submitted, when the learner gives up, and
     * when the card is flipped to the answer side while typing.
     */
    private InputMethodManager imm;
    // Declare listener
    private OnListener mListener;
    // Declare data
    private List<Integer> currentRoundResult, prevRoundResults, currentCardOrder;
    /**
     * Persisted snapshot of this fragment's state; fields are copied out by
     * setCurrentStatusWithStudyMode and back in by setStudyModeWithCurrentStatus.
     */
    private StudyMode memorizeMode;
    /**
     * Round history of the current set: its last level supplies the previous round results, and
     * each finished round is added as a new level and persisted.
     */
    private MemTable memTable;
    /**
     * Two entries per card of the order, front at 2p and back at 2p+1 for order position p.
     * Example: order [5, 2] gives front 5, back 5, front 2, back 2.
     */
    private ArrayList<CardViewData> cardViewDatas;
    /**
     * All cards of the set in the order the database returns them; currentCardOrder and
     * currentRoundResult both hold positions in this list.
     */
    private List<CardData> setCardDatas;

    // Declare states
    private boolean isStartOverRequest = false;
    /**
     * Once true, onPause skips saveState so a state whose indices no longer line up is not written
     * back; set only by handleFallBackForSafety.
     */
    private boolean isFallBackForSafety = false;
    private boolean isShuffleOn;
    /**
     * Kept even while shuffle is on, so it decides which order turnOffShuffle brings back.
     */
    private boolean isDefaultOrder;
    /**
     * True selects the yes and no buttons; false selects typed answers checked against the second
     * side.
     */
    private boolean isMarkRightWrongType;
    /**
     * Side asked first; it also picks the answer side in getIndexForCompare, the first view index
     * on a resumed round and the sort key for A to Z order.
     */
    private boolean isFrontFirst;
    private boolean isCaseCheck;
    private boolean isPunctuationCheck;
    private boolean isSpacesCheck;
    private boolean isStuffParenthesesCheck;
    /**
     * Number of cards in this round, set to half the size of cardViewDatas.
     */
    private int progressViewMaxPoint;
    /**
     * Position in currentCardOrder of the card being studied; it never moves past the last card,
     * since the round is closed there instead.
     */
    private int progressViewCurrentPoint;
    /**
     * Count of right answers this round; wrong answers are never counted and are reported as the
     * maximum minus this value.
     */
    private int progressViewRightPoint = 0;
    /**
     * Text left in the input field at pause time, put back when the restored UI mode is 6.
     */
    private String currentTextInput = "";
    /**
     * Last submitted answer, compared again when a saved UI mode 4 is restored.
     */
    private String latestTextInput = "";
    // CardOrderMode: 0 - default mode (use when shuffle off and alphabetize off)
    //                1 - shuffle mode (use when shuffle on)
    //                2 - a to z mode (use when alphabetize on and shuffle off)
    private int cardOrderMode = 0;
    // currentUImode: 1 - isMarkRightWrongType = true, waiting for status
    //                2 - isMarkRightWrongType = false, waiting for text input change
    //                3 - isMarkRightWrongType = false, wrong answer -> go to next card (appear immediately after text input change)
    //                4 - isMarkRightWrongType = false, show correct answer
    //                5 - isMarkRightWrongType = false, give up next card
    //                6 - isMarkRightWrongType = false, move between cards, getting text input back
    private int currentUImode = 0;
    /**
     * Index into cardViewDatas of the side on screen; even means front. Example: 7 is the back of
     * order position 3.
     */
    private int currentCardIndex;
    /**
     * Set from the layout's hint callback; while true, audio speaks the hint instead of either
     * side.
     */
    private boolean isCardHintShown;

    /**
     * Reads the stored audio switch on every call, so a change made by either audio button applies
     * on the next call; the layout's replay button is shown only while audio is on, and nothing is
     * played or prefetched when it is off.
     */
    private void cacheAndPlay() {
        boolean isAudioOn = ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false);
        memorizeLayout.setTtsBtnVisibility(isAudioOn);
        if (isAudioOn) cacheAndPlayIfAudioOn();
    }

    /**
     * Plays the side, hint or answer that fits the current state and prefetches audio for the next
     * cards. Any sound still playing is stopped first so clips never overlap. An index or null
     * failure is only printed, leaving the card silent rather than ending the fragment.
     */
    private void cacheAndPlayIfAudioOn() {
        stopPlayingAudio();

        String currentCardAudioUrl, currentTextToSpeech, currentLang;
        String setId;
        int cardStatus;

        try {
            // The card is found through the order, not through the view index: progress point 2
            // with order [4, 0, 7] gives set card 7.
            int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
            String cardKeyId = setCardDatas.get(cardIndex).getCardKeyId();
            cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
            CardData currentCardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
            // The hint takes priority over both sides whenever the layout reports it as showing.
            if (isCardHintShown) {
                currentTextToSpeech = currentCardData.getHintStr();
                currentCardAudioUrl = currentCardData.getAudioHintUrl();
            }
            else {
                // Mode 4 shows the result view for a failed typed answer, so the answer side is
                // spoken: the back when the front is asked first, otherwise the front.
                if (currentUImode == 4) {
                    if (isFrontFirst) {
                        currentTextToSpeech = currentCardData.getBackStr();
                        currentCardAudioUrl = currentCardData.getAudioBackUrl();
                    }
                    else {
                        currentTextToSpeech = currentCardData.getFrontStr();
                        currentCardAudioUrl = currentCardData.getAudioFrontUrl();
                    }
                }
                else {
                    // In every other mode the spoken side follows the parity of the shown index,
                    // even meaning front.
                    currentTextToSpeech = isFrontShown() ? currentCardData.getFrontStr() : currentCardData.getBackStr();
                    currentCardAudioUrl = isFrontShown() ? currentCardData.getAudioFrontUrl() : currentCardData.getAudioBackUrl();
                }
            }
            setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            SetData setData = DatabaseHandler.getInstance().getSetData(setId);
            // The language follows the hint, or otherwise the side being spoken, which in mode 4
            // is the second side.
            currentLang = isCardHintShown ? setData.getLangHint() :
                    currentUImode == 4 ? (isFrontFirst ? setData.getLangBack() : setData.getLangFront()) :
                    isFrontShown() ? setData.getLangFront() : setData.getLangBack();
            // If the fragment has no activity, getActivity() returns null here and the
            // NullPointerException is absorbed by the outer catch.
            Context context = getActivity().getApplicationContext();
            AudioLoader.playMediaOrTTS(context, mediaPlayer, textToSpeech, currentTextToSpeech,
                    currentCardAudioUrl, currentLang, cardStatus);
            // Prefetch list: when the back is showing, the current card is added with the extra
            // flag set, then up to three following cards in order. Example: at point 8 of 10 cards
            // only position 9 exists, so indices 10 and 11 are skipped by the bound check.
            ArrayList<String> cardKeyIds = new ArrayList<>();
            if (!isFrontShown()) AudioLoader.addAudioUrl(cardKeyIds, cardKeyId, true);
            for (int i = 1; i < 4; i++) {
                try {
                    int nextIndex = progressViewCurrentPoint + i;
                    if (nextIndex < currentCardOrder.size()) {
                        int nextCardIndex = currentCardOrder.get(nextIndex);
                        AudioLoader.addAudioUrl(cardKeyIds,
                                setCardDatas.get(nextCardIndex).getCardKeyId());
                    }
                }
                catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // The collected keys go to AudioLoader.queue, which receives the activity rather than
            // the application context used for playback.
            AudioLoader.queue(getActivity(), cardKeyIds);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Handle unexpected null value
            e.printStackTrace();
        }
    }

    /**
     * Gives the view index the typed answer is checked against, which is the second side of the
     * current card whichever side is on screen. Example: front first with index 4 (front) returns
     * 5, the back; back first with index 5 (back) returns 4, the front.
     */
    private int getIndexForCompare() {
        // Return card index depending on card display side (front/back)
        return isFrontFirst ?
                (isFrontShown() ? currentCardIndex + 1 : currentCardIndex) :
                (isFrontShown() ? currentCardIndex : currentCardIndex - 1);
    }

    /**
     * Called on every card index change, but only the first call while the first tip is still
     * flagged does anything: it clears the flag, hides that tip and fades the third tip in from
     * fully transparent.
     */
    private void handleDismissFirstTip() {
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
            // Show third tip
            SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
            firstTipTv.setVisibility(View.GONE);
            thirdTipTv.setAlpha(0);
            thirdTipTv.setVisibility(View.VISIBLE);
            thirdTipTv.animate().alpha(1).start();
        }
    }

    /**
     * Marks the state as unusable so onPause will not save it, then asks the host to restart
     * memorize mode; reached from index and arithmetic failures throughout the fragment.
     */
    private void handleFallBackForSafety() {
        isFallBackForSafety = true;
        mListener.onStartOverMemorizeForSafety();
    }

    /**
     * Hiding uses GONE; showing respects lights-out by using INVISIBLE, which keeps the panel's
     * space in the layout but does not draw it.
     */
    private void handlePanelVisibility(boolean isShow) {
        if (isShow) {
            boolean isLightView = ModePrefs.getInstance().getBoolean("cram.mem.light.status", true);
            if (isLightView) slidingUpPanelLayout.setVisibility(View.VISIBLE);
            else slidingUpPanelLayout.setVisibility(View.INVISIBLE);
        }
        else slidingUpPanelLayout.setVisibility(View.GONE);
    }

    /**
     * Records the current card as right, value 3 in the round result indexed by set card, and
     * advances. On the last card the progress point stays put and the round is closed instead.
     * Example: max 5 and point 4 raise the right count and call handleRightWrongResults.
     */
    private void handleRightAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(cardIndex, 3);
            if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
                progressViewRightPoint = progressViewRightPoint + 1;
                handleRightWrongResults();
            }
            else {
                progressViewRightPoint = progressViewRightPoint + 1;
                progressViewCurrentPoint = progressViewCurrentPoint + 1;
                memorizeLayout.nextCard(isFrontFirst);
                rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint,
                        progressViewMaxPoint);
            }
        }
        catch (IndexOutOfBoundsException e) {
            handleFallBackForSafety();
        }
    }

    /**
     * Closes the round: ListUtil merges the previous round into the current results, MemTable
     * stores them as a new level and persists, and the host receives the right count and the rest
     * of the round as wrong. Example: 7 right of 10 reports 7 and 3.
     */
    private void handleRightWrongResults() {
        ListUtil.finalizeRoundResult(currentRoundResult, prevRoundResults);
        memTable.addLevel(currentRoundResult);
        memTable.persistMaze();
        mListener.onHandleRightWrongResult(progressViewRightPoint, progressViewMaxPoint - progressViewRightPoint);
    }

    /**
     * Checks a submitted answer against the second side with the four comparison options as
     * toggled at that moment. A match shows a toast and counts as right. A mismatch switches to
     * mode 3; a non-empty answer then moves on to mode 4, which fills the result view with the
     * expected side and the typed text and speaks the answer side. An empty answer stays in mode
     * 3.
     */
    private void handleTextInputResult(String result) {
        latestTextInput = result;
        int index = getIndexForCompare();
        boolean isRight = StrUtils.areStringsEqual(result, cardViewDatas.get(index).getText(),
                isCaseCheck, isPunctuationCheck, isSpacesCheck, isStuffParenthesesCheck);
        if (isRight) {
            String str = getResources().getString(R.string.memorize_your_answer_correct_str);
            Context context = getActivity().getApplicationContext();
            Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
            // Horizontally centred at the top of the screen, offset 300 pixels downward.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 300);
            toast.show();
            handleRightAnswer();
        }
        else {
            currentUImode = 3;
            handleUI();
            if (!result.isEmpty()){
                currentUImode = 4;
                handleUI();
                // The result view's expand callback opens the card dialog with the typed text as
                // well as the card's image and text.
                cardResultView.setView(cardViewDatas.get(index), result, new CardResultView.OnListener() {
                    @Override
                    public void expandCardView(String imageUrl, String text, String inputText) {
                        CardViewDialogFragment.getInstance(imageUrl, text, inputText).show(
                                getChildFragmentManager(), "CardViewDialogFragment");
                    }
                });
                cacheAndPlay();
            }
        }
    }

    /**
     * Applies one visibility layout per UI mode to the seven answer-area views. Only modes 1 to 6
     * have a case, so mode 0 or any other value leaves the views as they were. Modes 2 and 6 share
     * the text input layout, and mode 4 is the only one that hides the card layout, showing the
     * result view in its place.
     */
    private void handleUI() {
        switch (currentUImode) {
            case 1:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.VISIBLE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            // Give-up: the card stays visible and only the give-up next-card button can advance.
            case 5:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.VISIBLE);
                break;
            // Failed empty answer or a flip to the answer side while typing: the card stays
            // visible above rightNextCardLayout.
            case 3:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            case 6:
            case 2:
                memorizeLayout.setVisibility(View.VISIBLE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.GONE);
                textInputLayout.setVisibility(View.VISIBLE);
                rightNextCardLayout.setVisibility(View.GONE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
            case 4:
                memorizeLayout.setVisibility(View.GONE);
                rightWrongProgressView.setVisibility(View.VISIBLE);
                yesNoLayout.setVisibility(View.GONE);
                cardResultView.setVisibility(View.VISIBLE);
                textInputLayout.setVisibility(View.GONE);
                rightNextCardLayout.setVisibility(View.VISIBLE);
                nextCardGiveUpBtn.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Same flow as handleRightAnswer, but stores 0 for the card and leaves the right count
     * unchanged, so wrong answers are only known as max minus right.
     */
    private void handleWrongAnswer() {
        GaTracker.sendEvent(R.string.cat_counts, R.string.action_card_studied, 1);
        try {
            int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
            currentRoundResult.set(cardIndex, 0);
            if (progressViewCurrentPoint + 1 == progressViewMaxPoint) {
                handleRightWrongResults();
            }
            else {
                progressViewCurrentPoint = progressViewCurrentPoint + 1;
                memorizeLayout.nextCard(isFrontFirst);
                rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint,
                        progressViewMaxPoint);
            }
        } catch (IndexOutOfBoundsException e) {
            handleFallBackForSafety();
        }
    }

    /**
     * The comparison options and their note apply only to typed answers; showTextInputChoices
     * brings the same five views back.
     */
    private void hideTextInputChoices() {
        memorizeNoteTv.setVisibility(View.GONE);
        caseChoiceView.setVisibility(View.GONE);
        punctuationChoiceView.setVisibility(View.GONE);
        spacesChoiceView.setVisibility(View.GONE);
        stuffParenthesesChoiceView.setVisibility(View.GONE);
    }

    /**
     * Binds every view field from the inflated layout; it must run before any method that touches
     * a view, which is why onCreateView calls it right after inflating.
     */
    private void initView() {
        panel = (LinearLayout) rootView.findViewById(R.id.panel);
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
        firstTipTv = (OpenSansTextView) rootView.findViewById(R.id.first_tip_tv);
        thirdTipTv = (OpenSansTextView) rootView.findViewById(R.id.third_tip_tv);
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
        tempLayout = (LinearLayout) rootView.findViewById(R.id.memorize_temp_layout);
        clearBtn = (ImageView) rootView.findViewById(R.id.clear_text_btn);
        textInputGiveUpBtn = (OpenSansTextView) rootView.findViewById(R.id.text_input_give_up_btn);
        iWasRightBtn = (OpenSansTextView) rootView.findViewById(R.id.i_was_right_btn);
        nextCardBtn = (OpenSansTextView) rootView.findViewById(R.id.memorize_next_card_btn);
        lightOnBtn = (ImageView) rootView.findViewById(R.id.light_on_btn);
    }

    /**
     * Even view indices are fronts and odd ones backs, matching the pairs built by
     * setCardViewDatas.
     */
    private boolean isFrontShown() {
        return currentCardIndex % 2 == 0;
    }

    /**
     * Builds this round's card order and results. With no earlier level in MemTable every card
     * starts from a zero list sized to the set. With no unfinished round, a new order and result
     * list are made from the previous round and the whole order is arranged by the order mode.
     */
    private void prepareDataForMemMode() {
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        setCardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(setId);
        cardViewDatas = new ArrayList<>();
        prevRoundResults = memTable.getLastLevel();
        if (prevRoundResults == null) {
            prevRoundResults = ListUtil.getZeroList(setCardDatas.size());
        }
        currentRoundResult = memTable.getCurrentRoundResult();
        if (currentRoundResult == null) {
            currentCardOrder = ListUtil.getIndexListWithZeroValue(prevRoundResults);
            currentRoundResult = ListUtil.initCurrentRoundResult(prevRoundResults);
            setCurrentCardOrderWithMode(currentCardOrder);
        }
        else {
            // An unfinished round is resumed; a saved order is used as it is, with progress values
            // taken from the restored StudyMode.
            currentCardOrder = memTable.getCurrentCardOrder();
            if (currentCardOrder == null) {
                // Without a saved order, progress and the right count are recomputed from the
                // results, the order is rebuilt, and the shown index is placed on the first side
                // of the current card: point 3 gives index 6 when front first and 7 when back
                // first.
                progressViewCurrentPoint = ListUtil.getProgressViewCurrentPoint(currentRoundResult);
                progressViewRightPoint = ListUtil.getProgressViewRightPoint(currentRoundResult);
                currentCardOrder = ListUtil.getIndexListWithNotPlayValue(currentRoundResult);
                currentCardIndex = isFrontFirst ? 2 * progressViewCurrentPoint : 2 * progressViewCurrentPoint + 1;
                // Only the cards not yet played this round are reordered.
                setCurrentCardOrderWithMode(currentCardOrder.subList(progressViewCurrentPoint, currentCardOrder.size()));
            }
        }
        setCardViewDatas();
        // Each card adds two view entries, so the maximum equals the number of cards whose entries
        // were built.
        progressViewMaxPoint = cardViewDatas.size() / 2;
        // A round whose cards were all played already is closed here, before any view is set up.
        if (progressViewCurrentPoint == progressViewMaxPoint) handleRightWrongResults();
    }

    /**
     * Snapshots the fragment into memorizeMode and stores it. The typed text is read first so a
     * restore into mode 6 can put it back. A start-over request clears the mode's progress instead
     * of storing the order and results for the set; the mode itself is serialized in both cases.
     */
    private void saveState(boolean isStartOverRequest) {
        currentTextInput = memorizeTextInput.getText().toString();
        setStudyModeWithCurrentStatus(memorizeMode);
        if (isStartOverRequest) { memorizeMode.clearModeProcess(); }
        else {
            String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            StudyPrefs.getInstance().setMemCardOrder(setId, currentCardOrder);
            StudyPrefs.getInstance().setMemCurrentRoundResult(setId, currentRoundResult);
        }
        // Save mode data
        StudyPrefs.getInstance().setMemModeData(gson.toJson(memorizeMode));
    }

    /**
     * Two entries per card in order, front then back, each also carrying the card's hint text,
     * hint image and hint audio. A bad index triggers the fallback, but the loop still goes on
     * with the remaining cards.
     */
    private void setCardViewDatas() {
        cardViewDatas.clear();
        for (int cardIndex : currentCardOrder) {
            try {
                CardData cardData = setCardDatas.get(cardIndex);
                CardViewData frontCardViewData = new CardViewData(
                        cardData.getFrontStr(),
                        cardData.getImageFrontUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioFrontUrl(),
                        cardData.getAudioHintUrl()
                );
                cardViewDatas.add(frontCardViewData);
                CardViewData backCardViewData = new CardViewData(
                        cardData.getBackStr(),
                        cardData.getImageBackUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioBackUrl(),
                        cardData.getAudioHintUrl()
                );
                cardViewDatas.add(backCardViewData);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
    }

    /**
     * Rebuilds the view entries after the order was rearranged in place, covering only the first
     * max positions, then puts the layout back on the current progress point so the played part
     * stays aligned with the new list.
     */
    private void setCardViewWithCurrentCardOrder() {
        cardViewDatas.clear();
        for (int i = 0; i < progressViewMaxPoint; i++) {
            try {
                CardData cardData = setCardDatas.get(currentCardOrder.get(i));
                CardViewData frontCardViewData = new CardViewData(
                        cardData.getFrontStr(),
                        cardData.getImageFrontUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioFrontUrl(),
                        cardData.getAudioHintUrl()
                );
                cardViewDatas.add(frontCardViewData);
                CardViewData backCardViewData = new CardViewData(
                        cardData.getBackStr(),
                        cardData.getImageBackUrl(),
                        cardData.getHintStr(),
                        cardData.getImageHintUrl(),
                        cardData.getAudioBackUrl(),
                        cardData.getAudioHintUrl()
                );
                cardViewDatas.add(backCardViewData);
            } catch (IndexOutOfBoundsException e) {
                handleFallBackForSafety();
            }
        }
        memorizeLayout.setCardViewAtIndex(cardViewDatas, progressViewCurrentPoint, isFrontFirst);
    }

    /**
     * Mode 0 keeps the order, 1 shuffles with a Random seeded from System.nanoTime, and 2 sorts
     * through ListUtil by the side asked first. The list is rearranged in place, so passing a
     * subList changes only that slice of the backing list.
     */
    private void setCurrentCardOrderWithMode(List<Integer> order) {
        switch (cardOrderMode) {
            case 1:
                Collections.shuffle(order, new Random(System.nanoTime()));
                break;
            case 2:
                ListUtil.getAlphabetizeOrder(order, setCardDatas, isFrontFirst);
                break;
        }
    }

    /**
     * Copies every persisted field out of the StudyMode; setStudyModeWithCurrentStatus is its
     * exact mirror, so a field added to one has to be added to the other or it is lost across a
     * pause.
     */
    private void setCurrentStatusWithStudyMode(StudyMode mode) {
        isShuffleOn = mode.isShuffleOn();
        isDefaultOrder = mode.isDefaultOrder();
        isMarkRightWrongType = mode.isMarkRightWrong();
        isFrontFirst = mode.isFrontSideFirst();
        isCaseCheck = mode.isCaseCheck();
        isPunctuationCheck = mode.isPunctuationCheck();
        isSpacesCheck = mode.isSpacesCheck();
        isStuffParenthesesCheck = mode.isStuffParenthesesCheck();
        currentTextInput = mode.getTextInput();
        latestTextInput = mode.getLatestTextInput();
        currentUImode = mode.getCurrentUImode();
        cardOrderMode = mode.getCardOrderMode();
        currentCardIndex = mode.getCurrentCardIndex();
        isCardHintShown = mode.isCardHintShown();
        progressViewCurrentPoint = mode.getProgressViewCurrentPoint();
        progressViewRightPoint = mode.getProgressViewRightPoint();
    }

    /**
     * Flips the current card without animation when the side on screen is not the side chosen to
     * be asked first, for example front first while index 3, a back, is showing. An
     * ArithmeticException from the flip sends the fragment to the fallback.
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
     * Wires all card, tip, answer and keyboard listeners and then puts the answer area into the
     * restored UI mode. It runs after prepareDataForMemMode, since setView needs the built view
     * entries and progress values.
     */
    private void setCurrentViewWithStatus() {
        if (isMarkRightWrongType) hideTextInputChoices();
        else showTextInputChoices();
        // A pending start-over with back first starts on index 1, the back of the first card; the
        // flag is cleared so this happens once.
        boolean isStartOver = ModePrefs.getInstance().getBoolean("cram.mem.start.over", false);
        if (isStartOver && !isFrontFirst) currentCardIndex = 1;
        ModePrefs.getInstance().putBoolean("cram.mem.start.over", false);
        // Set card zoom, edit and replay listener
        memorizeLayout.setOnZoomListener(new MemorizeLayout.OnListener() {
            @Override
            public void onExpandCarViewClick(String imageUrl, String text) {
                CardViewDialogFragment.getInstance(imageUrl, text).show(
                        getChildFragmentManager(), "CardViewDialogFragment");
            }
            @Override
            public void onEditCardRequest() {
                // Editing targets the card at the current progress point, looked up through the
                // order into the set, and passes its card id to the host.
                int cardIndex = currentCardOrder.get(progressViewCurrentPoint);
                CardData data = setCardDatas.get(cardIndex);
                String cardId = data.getCardId();
                mListener.onEditCardRequest(cardId);
            }
            @Override
            public void onTtsReplayRequest(boolean isHint) {
                cacheAndPlay();
            }
        });
        // Set on flip card listener
        memorizeLayout.setOnCardIndexListener(new MemorizeLayout.OnCardIndexListener() {
            @Override
            public void onCardHintShow(boolean isCardHint) {
                isCardHintShown = isCardHint;
                cacheAndPlay();
            }

            @Override
            public void onCardIndexChange(int index) {
                handleDismissFirstTip();
                currentCardIndex = index;
                // Flipping onto the answer side while typing (modes 2 or 6) counts as looking at
                // the answer: the keyboard closes and mode 3 replaces the input with the next-card
                // row. Example: front first and the index changes to 5, a back.
                if ((isFrontFirst && !isFrontShown()) || (!isFrontFirst && isFrontShown())) {
                    if (!isMarkRightWrongType &&
                            (currentUImode == 2
                            || currentUImode == 6)) {
                        imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                        currentUImode = 3;
                        handleUI();
                    }
                }
                cacheAndPlay();
            }
        });
        // Set Card View status
        memorizeLayout.setView(cardViewDatas, currentCardIndex, isCardHintShown);
        // Set Progress View
        try {
            // An ArithmeticException from setState is handled as a fallback rather than ending the
            // fragment.
            rightWrongProgressView.setState(progressViewRightPoint, progressViewCurrentPoint, progressViewMaxPoint);
        } catch (ArithmeticException e) {
            handleFallBackForSafety();
        }
        // Tapping the first tip moves it to y 0 while fading it out; when that animation ends its
        // flag is cleared, the card plays a rotation and the third tip fades in.
        firstTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstTipTv.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
                        firstTipTv.setVisibility(View.GONE);
                        memorizeLayout.rotateCardViewBottomTop();
                        // Show next tip
                        thirdTipTv.setAlpha(0);
                        thirdTipTv.setVisibility(View.VISIBLE);
                        thirdTipTv.animate().alpha(1).start();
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
        // Tapping the third tip fades it out; when the animation ends its flag is cleared, it is
        // hidden and the sliding panel is expanded.
        thirdTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thirdTipTv.animate().setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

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
                }).y(0).alpha(0).start();
            }
        });
        // The yes and no buttons of mode 1 feed straight into the shared advance logic used by
        // typed answers.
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
        // Judges the soft keyboard from layout size: when the root is taller than the container by
        // more than a third of the root height, the keyboard counts as open and the panel and
        // tempLayout are removed. Example: root 1800 and container 1000 differ by 800, above 600,
        // so open.
        linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int heightDiff = linearLayout.getRootView().getHeight() -
                                linearLayout.getHeight();
                        if (heightDiff > (linearLayout.getRootView().getHeight()/3)) {
                            // Keyboard out
                            handlePanelVisibility(false);
                            tempLayout.setVisibility(View.GONE);
                        }
                        else {
                            // Keyboard hidden
                            handlePanelVisibility(true);
                            tempLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // Only a key-down Enter submits: the trimmed text is checked and the field cleared so the
        // next card starts empty. Returning true consumes Enter; any other key returns false so
        // the field handles it normally.
        memorizeTextInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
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
        // Giving up clears the input, flips the card to show its other side and switches to mode
        // 5, where only the give-up next-card button advances.
        textInputGiveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(memorizeTextInput.getWindowToken(), 0);
                memorizeTextInput.setText("");
                memorizeLayout.handleFlipForGiveUp();
                currentUImode = 5;
                handleUI();
            }
        });
        // Overrides a failed comparison: mode 2 is set before the card is counted right, the
        // stored answer is cleared, and the typing layout returns.
        iWasRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentUImode = 2;
                handleRightAnswer();
                latestTextInput = "";
                handleUI();
            }
        });
        // Accepts a failed comparison: the card is counted wrong and the typing layout returns
        // with the stored answer cleared.
        nextCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentUImode = 2;
                handleWrongAnswer();
                latestTextInput = "";
                handleUI();
            }
        });
        // Ends a give-up: the card is counted wrong and the typing layout returns.
        nextCardGiveUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentUImode = 2;
                handleWrongAnswer();
                handleUI();
            }
        });
        // Mode 0 means no UI mode was ever saved and starts mark-right/wrong mode 1. A restored
        // mode 4 is rebuilt by comparing the stored answer again, which refills the result view.
        // Any other mode applies its layout, and mode 6 also refills the text typed before the
        // pause.
        if (currentUImode == 0) {
            currentUImode = 1;
            handleUI();
        }
        else if (currentUImode == 4) {
            handleTextInputResult(memorizeMode.getLatestTextInput());
        }
        else {
            handleUI();
            if (currentUImode == 6)
                memorizeTextInput.setText(memorizeMode.getTextInput());
        }
        // The chosen first side is forced only in modes 1 and 2 and only while the same-round flag
        // is unset; the flag is then set, so later recreations in the same round keep the side
        // that was showing.
        if (currentUImode == 1 || currentUImode == 2) {
            boolean isSameRound = ModePrefs.getInstance().getBoolean("cram.mem.same.round", false);
            if (!isSameRound) setCurrentViewDisplayType();
        }
        ModePrefs.getInstance().putBoolean("cram.mem.same.round", true);
    }

    /**
     * Lights out: answer controls get black backgrounds, the panel is removed, the choice is
     * stored for onResume and handlePanelVisibility, and the host is told.
     */
    private void setLightOff() {
        yesCheckIvBtn.setBackgroundColor(Color.BLACK);
        noCheckIvBtn.setBackgroundColor(Color.BLACK);
        textInputLayout.setBackgroundColor(Color.BLACK);
        iWasRightBtn.setBackgroundColor(Color.BLACK);
        nextCardBtn.setBackgroundColor(Color.BLACK);
        nextCardGiveUpBtn.setBackgroundColor(Color.BLACK);
        slidingUpPanelLayout.setVisibility(View.GONE);
        ModePrefs.getInstance().putBoolean("cram.mem.light.status", false);
        mListener.onLightOffRequest();
    }

    /**
     * Configures the settings panel and its controls from the restored flags, so it must run after
     * setCurrentStatusWithStudyMode. The switch ids 0, 1 and 2 are what onClick(boolean, int)
     * dispatches on.
     */
    private void setSlidingMenuViewListener() {
        slidingUpPanelLayout.setInterceptingPanelEvents(true);
        int viewHeight = getResources().getDimensionPixelSize(R.dimen.sliding_panel_height);
        // panel is the drag handle, with its height read from the sliding_panel_height dimension.
        slidingUpPanelLayout.setDraggerView(panel, viewHeight);
        slidingUpPanelLayout.setShadowDrawable(ContextCompat.getDrawable(getContext(), R.drawable.above_shadow), 5);
        slidingUpPanelLayout.setMaxContentHeightRatio(1);
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View v, float slideOffset) {

            }
            @Override
            public void onPanelCollapsed(View v) {

            }
            @Override
            public void onPanelExpanded(View v) {
                // Opening the panel also retires the third tip, storing its flag as false.
                SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);
                thirdTipTv.setVisibility(View.GONE);
            }
        });
        String left = getActivity().getResources().getString(R.string.sliding_panel_default_order_str);
        String right = getActivity().getResources().getString(R.string.sliding_panel_alphabetize_str);
        cardOrderSwitchView.setView(left, right, this, isDefaultOrder, 0);
        left = getActivity().getResources().getString(R.string.sliding_panel_mark_right_wrong_str);
        right = getActivity().getResources().getString(R.string.sliding_panel_text_input_str);
        studyTypeSwitchView.setView(left, right, this, isMarkRightWrongType,1);
        left = getActivity().getResources().getString(R.string.sliding_panel_show_front_first_str);
        right = getActivity().getResources().getString(R.string.sliding_panel_back_first_str);
        displayTypeSwitchView.setView(left, right, this, isFrontFirst, 2);
        // Set case option
        String label = getActivity().getResources().getString(R.string.sliding_panel_case_str);
        // Comparison options only flip their field and checkbox; handleTextInputResult reads the
        // fields on each submission, so a change applies to the next answer, and saveState
        // persists them.
        caseChoiceView.setView(label, isCaseCheck);
        caseChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCaseCheck = !isCaseCheck;
                caseChoiceView.setCheckView(isCaseCheck);
            }
        });
        // Set punctuation option
        label = getActivity().getResources().getString(R.string.sliding_panel_punctuation_str);
        punctuationChoiceView.setView(label, isPunctuationCheck);
        punctuationChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPunctuationCheck = !isPunctuationCheck;
                punctuationChoiceView.setCheckView(isPunctuationCheck);
            }
        });
        // Set spaces option
        label = getActivity().getResources().getString(R.string.sliding_panel_spaces_str);
        spacesChoiceView.setView(label, isSpacesCheck);
        spacesChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSpacesCheck = !isSpacesCheck;
                spacesChoiceView.setCheckView(isSpacesCheck);
            }
        });
        // Set stuff in parentheses option
        label = getActivity().getResources().
                getString(R.string.sliding_panel_stuff_in_parentheses_str);
        stuffParenthesesChoiceView.setView(label, isStuffParenthesesCheck);
        stuffParenthesesChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isStuffParenthesesCheck = !isStuffParenthesesCheck;
                stuffParenthesesChoiceView.setCheckView(isStuffParenthesesCheck);
            }
        });
        // Set start over button
        startOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_features, R.string.action_start_over, 1);
                // Makes the next onPause clear the mode's progress instead of storing the order
                // and results; the host carries out the restart itself.
                isStartOverRequest = true;
                mListener.onStartOverRequest();
            }
        });
        // Set shuffle button
        shuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shuffle overrides the order switch; turning it off brings back default or A to Z
                // order depending on isDefaultOrder.
                if (isShuffleOn) turnOffShuffle();
                else {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_shuffle, 1);
                    turnOnShuffle();
                }
            }
        });
        // Set TTS button
        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The normal and lights-off audio buttons toggle the same stored flag and both
                // keep both icons in step.
                boolean isAudioOn =
                        ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false);
                if (isAudioOn) turnAudioOff();
                else {
                    GaTracker.sendEvent(R.string.cat_settings, R.string.action_tts, 1);
                    turnAudioOn();
                }
            }
        });
        lightOffAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAudioOn =
                        ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false);
                if (isAudioOn) turnAudioOff();
                else {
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
            public void onClick(View view) {
                setLightOn();
            }
        });
        // Set icon depending on views statuses
        if (isShuffleOn) shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        else shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        // Icons start from the stored state here; afterwards the toggle methods keep them current.
        boolean isAudioOn =
                ModePrefs.getInstance().getBoolean("cram.mem.audio.on", false);
        if (isAudioOn) {
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        }
        else{
            audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
            lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        }
    }

    /**
     * Mirror of setCurrentStatusWithStudyMode, called from saveState just before the mode is
     * serialized.
     */
    private void setStudyModeWithCurrentStatus(StudyMode mode) {
        mode.setShuffleOn(isShuffleOn);
        mode.setDefaultOrder(isDefaultOrder);
        mode.setMarkRightWrong(isMarkRightWrongType);
        mode.setFrontSideFirst(isFrontFirst);
        mode.setCaseCheck(isCaseCheck);
        mode.setPunctuationCheck(isPunctuationCheck);
        mode.setSpacesCheck(isSpacesCheck);
        mode.setStuffParenthesesCheck(isStuffParenthesesCheck);
        mode.setTextInput(currentTextInput);
        mode.setLatestTextInput(latestTextInput);
        mode.setCurrentUImode(currentUImode);
        mode.setCardOrderMode(cardOrderMode);
        mode.setCurrentCardIndex(currentCardIndex);
        mode.setCardHintShown(isCardHintShown);
        mode.setProgressViewCurrentPoint(progressViewCurrentPoint);
        mode.setProgressViewRightPoint(progressViewRightPoint);
    }

    private void showTextInputChoices() {
        memorizeNoteTv.setVisibility(View.VISIBLE);
        caseChoiceView.setVisibility(View.VISIBLE);
        punctuationChoiceView.setVisibility(View.VISIBLE);
        spacesChoiceView.setVisibility(View.VISIBLE);
        stuffParenthesesChoiceView.setVisibility(View.VISIBLE);
    }

    /**
     * Both players are null between onStop and onStart, hence the checks.
     */
    private void stopPlayingAudio() {
        if (mediaPlayer != null) mediaPlayer.stop();
        if(textToSpeech != null) textToSpeech.stop();
    }

    /**
     * Turning audio off stops any sound and hides the layout's replay button; turnAudioOn plays
     * the current card at once through cacheAndPlay, which shows the button again.
     */
    private void turnAudioOff() {
        ModePrefs.getInstance().putBoolean("cram.mem.audio.on", false);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        stopPlayingAudio();
        memorizeLayout.setTtsBtnVisibility(false);
    }

    private void turnAudioOn() {
        ModePrefs.getInstance().putBoolean("cram.mem.audio.on", true);
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        lightOffAudioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        cacheAndPlay();
    }

    /**
     * Does not reorder itself; it hands off to whichever ordering isDefaultOrder selects, which
     * also rebuilds the views.
     */
    private void turnOffShuffle() {
        isShuffleOn = false;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        if (isDefaultOrder) turnOnDefaultOrder();
        else turnOnAtoZ();
    }

    /**
     * Sorts only the unplayed positions from the current point up to max through ListUtil, using
     * the view entries and the first side, then rebuilds the views; played cards stay in place so
     * the progress point still names the next card.
     */
    private void turnOnAtoZ() {
        cardOrderMode = 2;
        ListUtil.getAlphabetizeOrder(currentCardOrder, progressViewCurrentPoint, progressViewMaxPoint,
                cardViewDatas, isFrontFirst);
        setCardViewWithCurrentCardOrder();
    }

    private void turnOnDefaultOrder() {
        // Default order is ascending set index, the order of setCardDatas: remaining [7, 2, 5]
        // becomes [2, 5, 7]. Sorting a subList rewrites that slice of currentCardOrder in place.
        cardOrderMode = 0;
        // Sort unplay area
        Collections.sort(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    private void turnOnShuffle() {
        isShuffleOn = true;
        // Shuffles only the unplayed slice from the current point up to max, in place, then
        // rebuilds the views; unlike setCurrentCardOrderWithMode it uses the default random source
        // of Collections.shuffle.
        cardOrderMode = 1;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
        // Shuffle unplay area
        Collections.shuffle(currentCardOrder.subList(progressViewCurrentPoint, progressViewMaxPoint));
        setCardViewWithCurrentCardOrder();
    }

    /**
     * The hosting activity must implement OnListener or attaching fails with a ClassCastException;
     * a context that is not an Activity leaves mListener unset.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception
            try {
                mListener = (OnListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnListener");
            }
        }
    }

    @Override
    public void onClick(boolean isLeftOn, int typeToggle) {
        switch (typeToggle) {
            case 0:
                // Case 0, alphabetize buttons
                isDefaultOrder = isLeftOn;
                // Choosing alphabetize sends an analytics event; the order itself changes only
                // while shuffle is off, otherwise the choice waits until shuffle is turned off.
                if (!isLeftOn) GaTracker.sendEvent(R.string.cat_settings, R.string.action_alphabetize,1);
                if (!isShuffleOn) {
                    if (isDefaultOrder) turnOnDefaultOrder();
                    else turnOnAtoZ();
                }
                break;
            case 1:
                // Case 1, mark right/wrong vs text input buttons
                isMarkRightWrongType = isLeftOn;
                // Switching answer type resets the UI mode to 1 or 2, hides or shows the
                // comparison options, and applies the matching layout.
                GaTracker.sendMarkRWSwitchEvent(isLeftOn);
                if (isLeftOn) {
                    currentUImode = 1;
                    hideTextInputChoices();
                }
                else {
                    currentUImode = 2;
                    showTextInputChoices();
                }
                handleUI();
                break;
            case 2:
                // Changing the first side flips the current card when needed, and A to Z order is
                // recomputed because its sort depends on which side is asked first.
                isFrontFirst = isLeftOn;
                GaTracker.sendShowFrontOrBackEvent(isLeftOn);
                setCurrentViewDisplayType();
                // Update side first card order
                if (cardOrderMode == 2) {
                    turnOnAtoZ();
                }
                break;
        }
    }

    /**
     * Order matters: the saved mode is restored before the panel is configured and the data
     * prepared, since both read its flags, and the views are set only after the data exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gson = new GsonBuilder().create();
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        ModePrefs.getInstance().putCurrentFragOfMem(0);
        rootView = inflater.inflate(R.layout.fragment_mem, container,false);
        initView();
        String serializeStr = StudyPrefs.getInstance().getMemModeData();
        // Retrieve mem mode data string and recreate StudyMode
        memorizeMode = gson.fromJson(serializeStr, StudyMode.class);
        // Gson returns null when no snapshot string is stored, so a first visit starts from a
        // default StudyMode.
        if (memorizeMode == null) memorizeMode = new StudyMode();
        setCurrentStatusWithStudyMode(memorizeMode);
        // Set current memTable
        String setId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        memTable = new MemTable(setId, false);
        // Set sliding panel menu listener
        setSlidingMenuViewListener();
        // Set data for mem mode
        prepareDataForMemMode();
        // Set view with data above
        setCurrentViewWithStatus();
        // Send GA event
        GaTracker.sendScreenView(R.string.screen_memorize_mode);
        GaTracker.sendSettingsEvent(isShuffleOn,isDefaultOrder,isMarkRightWrongType,isFrontFirst);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped after a fallback so a state with broken indices is not written back.
        if (!isFallBackForSafety) saveState(isStartOverRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isFirstTipShown = SysPrefs.getInstance().
                getBoolean("cram.is.first.tip.shown", true);
        // Display first memorize mode tip
        if (isFirstTipShown) {
            // The first tip takes priority; the third tip's flag is consulted only after the first
            // tip has been dismissed.
            firstTipTv.setVisibility(View.VISIBLE);
            thirdTipTv.setVisibility(View.GONE);
        }
        else {
            firstTipTv.setVisibility(View.GONE);
            boolean isThirdTipShown = SysPrefs.getInstance().
                    getBoolean("cram.is.third.tip.show", true);
            if (isThirdTipShown) {
                // Show next tip
                thirdTipTv.setVisibility(View.VISIBLE);
            }
            else {
                thirdTipTv.setVisibility(View.GONE);
            }
        }
        // Re-applies the stored lighting on every resume, which also notifies the host through
        // onLightOnRequest or onLightOffRequest.
        boolean isLightView = ModePrefs.getInstance().getBoolean("cram.mem.light.status", true);
        // Update component status
        if (isLightView) setLightOn();
        else setLightOff();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Players are created here and released in onStop. Once text-to-speech finishes
        // initializing without error, the current card is played unless the media player is
        // already busy.
        mediaPlayer = new MediaPlayer();
        textToSpeech = new TextToSpeech(getActivity().getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status != TextToSpeech.ERROR) {
                            if (mediaPlayer != null && !mediaPlayer.isPlaying()) cacheAndPlay();
                        }
                    }
                });
    }

    /**
     * Releases the media player and shuts text-to-speech down before super.onStop, setting both to
     * null so stopPlayingAudio and later calls see them as gone.
     */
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

    /**
     * Public counterpart of setLightOff that restores the primary dark backgrounds and the panel,
     * stores the choice and notifies the host; onResume also calls it.
     */
    public void setLightOn() {
        yesCheckIvBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        noCheckIvBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        textInputLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        iWasRightBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        nextCardBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        nextCardGiveUpBtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.app_primary_dark));
        slidingUpPanelLayout.setVisibility(View.VISIBLE);
        ModePrefs.getInstance().putBoolean("cram.mem.light.status", true);
        mListener.onLightOnRequest();
    }

    /**
     * Callbacks the hosting activity must provide; onAttach casts the activity to this type.
     */
    public interface OnListener {
        void onEditCardRequest(String cardId);
        /**
         * rightScore and wrongScore together equal the number of cards in the round.
         */
        void onHandleRightWrongResult(int rightScore, int wrongScore);
        void onLightOffRequest();
        void onLightOnRequest();
        void onStartOverRequest();
        /**
         * Sent when indices or sizes stop lining up; after it, this fragment no longer saves its
         * state on pause.
         */
        void onStartOverMemorizeForSafety();
    }
}
