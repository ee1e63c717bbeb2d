/*
 * Runs a swipeable flashcard viewer for the set whose id is stored in SharedPrefs. Each card in
 * cardDatas is reached through the index array currentCardOrder, limited to the inclusive range
 * mLeftIndex..mRightIndex. Pager position p shows the card at currentCardOrder[p + mLeftIndex].
 * Panel controls rebuild that array (default, A-to-Z or shuffled order) and then swap in a new
 * CardPagerAdapter. Playback of the current card's side or hint goes through a MediaPlayer and a
 * TextToSpeech engine. Autoplay is driven by TaskFragment progress callbacks, which flip the card,
 * then advance the pager, in turn.
 */
package io.studymode.cram.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.studymode.cram.R;

import io.studymode.cram.anim.ZoomOutPageTransformer;
import io.studymode.cram.data.CardData;
import io.studymode.cram.data.DatabaseHandler;
import io.studymode.cram.data.DbHelper;
import io.studymode.cram.data.SetData;
import io.studymode.cram.fragment.CardPageFragment;
import io.studymode.cram.fragment.TaskFragment;
import io.studymode.cram.fragment.dialog.AlertDialogFragment;
import io.studymode.cram.fragment.dialog.CardViewDialogFragment;
import io.studymode.cram.prefs.ModePrefs;
import io.studymode.cram.prefs.SharedPrefs;
import io.studymode.cram.prefs.SysPrefs;
import io.studymode.cram.studyprocess.StudyHelper;
import io.studymode.cram.util.AppLog;
import io.studymode.cram.util.AudioLoader;
import io.studymode.cram.util.GaTracker;
import io.studymode.cram.view.CardRangeView;
import io.studymode.cram.view.FixedSpeedScroller;
import io.studymode.cram.view.OpenSansTextView;
import io.studymode.cram.view.ProgressView;
import io.studymode.cram.view.SlidingUpPanelLayout;
import io.studymode.cram.view.SwitchView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the pager of CardPageFragment pages and receives their callbacks (flip, hint, edit,
 * replay, image dialog), along with switch-view clicks, dialog confirmations and TaskFragment
 * progress ticks that drive autoplay.
 */
public class ViewCardActivity extends RootActivity implements CardPageFragment.OnListener, SwitchView.OnClickListener,
        AlertDialogFragment.OnListener, TaskFragment.TaskCallbacks {
    /**
     * Bundle keys used only by onSaveInstanceState and the restore branch of onCreate; each key is
     * written and read with the same type.
     */
    private final static String CURRENT_POSITION = "cram.view.card.current.position";
    private final static String IS_FRONT_FIRST = "cram.view.card.is.front.first";
    private final static String LEFT_INDEX = "cram.view.card.left.index";
    private final static String RIGHT_INDEX = "cram.view.card.right.index";
    private final static String IS_LIGHT_ON = "cram.view.card.is.light.on";
    private final static String IS_PLAY_BUTTON_ON = "cram.view.card.is.play.button.on";
    private final static String IS_CARD_FLIPPED = "cram.view.card.is.card.flipped";
    private final static String IS_HINT_SHOWN = "cram.view.card.is.hint.shown";
    private final static String CURRENT_CARD_ORDER = "cram.view.card.current.card.order";
    private final static String IS_SHUFFLE_ON = "cram.view.card.is.shuffle.on";
    private final static String IS_DEFAULT_ORDER_ON = "cram.view.card.is.default.order.on";
    private final static String IS_AUDIO_ON = "cram.view.card.is.audio.on";
    /**
     * Kept so that the play button, playCard and onProgressUpdate can look up the headless
     * TaskFragment by its "task" tag.
     */
    private FragmentManager fragmentManager;
    private TaskFragment taskFragment;
    /**
     * Both engines are created in onResume and released and nulled in onStop, so any code that
     * uses them checks for null first.
     */
    private TextToSpeech textToSpeech;
    private MediaPlayer mediaPlayer;
    private ViewPager mPager;
    /**
     * mIsDefaultOrder is true for default order and false for A-to-Z; mIsFrontFirst picks which
     * side every page shows first. Both come from the two panel switches.
     */
    private boolean mIsDefaultOrder = true, mIsFrontFirst = true;
    private OpenSansTextView firstTipTv, secondTipTv, thirdTipTv;
    private SlidingUpPanelLayout slidingUpPanelLayout;
    private ProgressView progressView;
    private LinearLayout panelMenuLayout;
    private ImageView startOverBtn, playBtn, shuffleBtn, audioBtn, lightOnBtn, lightBtn, lightOffAudioBtn;
    /**
     * Inclusive bounds into currentCardOrder for the cards being studied. For example, a range of
     * 3..7 gives a five-page pager whose page 0 is currentCardOrder[3]. With an empty set,
     * mRightIndex starts at -1, so the range is empty.
     */
    private int mLeftIndex, mRightIndex;
    private CardPagerAdapter mPagerAdapter;
    /**
     * isHintShown mirrors the current page's hint state as reported by onCardHintShown. The pager
     * listener clears it when scrolling settles, and cacheAndPlay uses it to choose hint audio
     * over a card side.
     */
    private boolean isCardFlipped = false, isHintShown = false, isPlayButtonOn = false,
            isShuffleOn = false, isAudioOn = false, isLightOn = true;
    /**
     * Page count shown by the progress view, equal to mRightIndex - mLeftIndex + 1. playCard
     * compares the pager position against it to stop autoplay on the last page.
     */
    private int progressViewNumCards;
    /**
     * Maps an order slot to an index into cardDatas. It is refilled with 0..numCards-1 before each
     * reorder and saved whole across recreation.
     */
    private int[] currentCardOrder;
    private List<CardData> cardDatas;
    /**
     * Type codes passed to the two SwitchViews and handed back in onClick, so one callback can
     * tell the card-order switch from the display-mode switch.
     */
    private final int SWITCH_VIEW_CARD_ORDER = 0, SWITCH_VIEW_DISPLAY_MODE = 1;
    /**
     * Starting pager position, read from SharedPrefs in onCreate, replaced by the saved position
     * on recreation, and used for the first progress view state.
     */
    private int cardPosition;
    private AudioManager audioManager;
    /**
     * Number of mode-0 autoplay ticks between steps. The default of 4 is overwritten in onResume
     * from SharedPrefs.
     */
    private int autoPlayTime = 4;
    /**
     * Counts mode-0 ticks. It returns to 0 each time it reaches autoPlayTime.
     */
    private int timeCounter = 0;
    private int numCards;
    /**
     * Autoplay alternates on this flag: true means the next step flips the current card, false
     * means it moves to the next page.
     */
    private boolean flip = true;

    // Recache audio files for current card index, then play the audio file.
    private void cacheAndPlay() {
        // Shows or hides the current page's replay button to match isAudioOn, then stops any clip
        // or speech still running, so a new request never overlaps the old one.
        setTtsBtnVisibility(isAudioOn);
        stopPlayingAudio();
        try {
            String langType;
            // Converts the pager position to a card index. Pager position 2 with mLeftIndex 3
            // reads currentCardOrder[5]. On an empty set this throws
            // ArrayIndexOutOfBoundsException, and the catch at the end exits without playing.
            int index = currentCardOrder[mPager.getCurrentItem() + mLeftIndex];
            String cardKeyId = cardDatas.get(index).getCardKeyId();
            // The card is read again from DatabaseHandler by key, so playback uses the stored
            // audio URLs and status rather than the list entry. If any lookup here yields null,
            // the resulting NullPointerException is caught at the end.
            CardData cardData = DatabaseHandler.getInstance().getCardData(cardKeyId);
            int cardStatus = DatabaseHandler.getInstance().getCardStatus(cardKeyId);
            String ttsStr = cardData.getFrontStr();
            String url = cardData.getAudioFrontUrl();
            String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
            String backStr = cardData.getBackStr();
            SetData setData = DatabaseHandler.getInstance().getSetData(currentSetId);

            // Picks text, audio URL and language. A shown hint always wins. Otherwise the front is
            // spoken when front-first and unflipped, or back-first and flipped; every other case
            // speaks the back. For example, back-first and unflipped gives the back text with the
            // set's back language.
            if (isHintShown) {
                url = cardData.getAudioHintUrl();
                ttsStr = cardData.getHintStr();
                langType = setData.getLangHint();
            } else {

                if (mIsFrontFirst) {
                    if (!getCurrentFragment().isCardFlipped()) {
                        langType = setData.getLangFront();
                    } else {
                        ttsStr = backStr;
                        url = cardData.getAudioBackUrl();
                        langType = setData.getLangBack();
                    }
                } else {
                    if (getCurrentFragment().isCardFlipped()) {
                        langType = setData.getLangFront();
                    } else {
                        ttsStr = backStr;
                        url = cardData.getAudioBackUrl();
                        langType = setData.getLangBack();
                    }
                }
            }
            // AudioLoader gets both the recorded-audio URL and the TTS text, plus the card status,
            // and chooses between the MediaPlayer and the TextToSpeech engine.
            AudioLoader.playMediaOrTTS(getApplicationContext(), mediaPlayer, textToSpeech, ttsStr, url, langType, cardStatus);
            ArrayList<String> queuedUrls = new ArrayList<>();
            // Collects audio URLs for the current card and the next three order slots, stopping at
            // the end of currentCardOrder. The whole batch is then handed to AudioLoader.queue so
            // upcoming cards are cached ahead of swipes.
            for (int i = 0; i < 4; i++) {
                try {
                    int queueIndex = mPager.getCurrentItem() + mLeftIndex + i;
                    if (queueIndex < currentCardOrder.length) {
                        int currIndex = currentCardOrder[queueIndex];
                        CardData nextCardData = cardDatas.get(currIndex);
                        AudioLoader.addAudioUrl(queuedUrls, nextCardData.getCardKeyId());
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            AudioLoader.queue(this, queuedUrls);
        } catch (ArrayIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the pager for a new side or range. Existing page views are removed first, the new
     * adapter reads the current currentCardOrder, and curPos is applied only after setAdapter
     * because the new adapter resets the page count.
     */
    private void changeStatePager(boolean frontSide, int leftIndex, int rightIndex, int curPos) {
        // Turn off all pages so that pager will work properly
        mPager.removeAllViews();

        // Create the pagesliding adapter
        mPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), frontSide, leftIndex, rightIndex);
        // Set the adapter
        mPager.setAdapter(mPagerAdapter);
        // Set current item
        mPager.setCurrentItem(curPos);
    }

    /**
     * instantiateItem on a FragmentStatePagerAdapter returns the live fragment for that position,
     * or creates one, so these helpers always reach the page being shown.
     */
    private void flipCard() {
        ((CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                mPager.getCurrentItem())).handlePlayRequest();
    }

    private CardPageFragment getCurrentFragment() {
        return (CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                mPager.getCurrentItem());
    }

    /**
     * Called after a flip, either by the user or by autoplay. If the first tip is still pending
     * and was inflated (portrait only), it fades it out, records it as seen, and fades in the
     * second tip unless that one was already dismissed.
     */
    private void handleFirstTip() {
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true) && firstTipTv != null) {
            firstTipTv.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    SysPrefs.getInstance().putBoolean("cram.is.first.tip.shown", false);
                    firstTipTv.setVisibility(View.GONE);
                    if (SysPrefs.getInstance().getBoolean("cram.is.second.tip.show", true)) {
                        secondTipTv.setAlpha(0);
                        secondTipTv.setVisibility(View.VISIBLE);
                        secondTipTv.animate().alpha(1).start();
                    }
                }
            }).y(0).alpha(0)
                    .start();
        }
    }

    /**
     * Shows at most one of the three tips, the earliest one whose SysPrefs flag is still true.
     * Each tap dismisses that tip, performs the action it teaches (flip, swipe to next, open the
     * panel), records the flag as false and reveals the next tip. Tips are therefore seen once, in
     * order.
     */
    private void initTip() {
        firstTipTv = (OpenSansTextView) findViewById(R.id.first_tip_tv);
        secondTipTv = (OpenSansTextView) findViewById(R.id.second_tip_tv);
        thirdTipTv = (OpenSansTextView) findViewById(R.id.third_tip_tv);
        if (SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
            firstTipTv.setVisibility(View.VISIBLE);
            secondTipTv.setVisibility(View.GONE);
            thirdTipTv.setVisibility(View.GONE);
        } else {
            firstTipTv.setVisibility(View.GONE);
            if (SysPrefs.getInstance().getBoolean("cram.is.second.tip.show", true)) {
                secondTipTv.setVisibility(View.VISIBLE);
                thirdTipTv.setVisibility(View.GONE);
            } else {
                secondTipTv.setVisibility(View.GONE);
                if (SysPrefs.getInstance().getBoolean("cram.is.third.tip.show", true))
                    thirdTipTv.setVisibility(View.VISIBLE);
                else
                    thirdTipTv.setVisibility(View.GONE);
            }
        }
        firstTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstTipTv.animate().setListener(
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(
                                    Animator animation) {
                                SysPrefs.getInstance().putBoolean(
                                        "cram.is.first.tip.shown",
                                        false);
                                firstTipTv.setVisibility(View.GONE);
                                // Flips the card only after the fade-out ends, so the card change
                                // is seen once the tip has gone.
                                flipCard();
                                if (SysPrefs.getInstance()
                                        .getBoolean(
                                                "cram.is.second.tip.show",
                                                true)) {
                                    secondTipTv.setAlpha(0);
                                    secondTipTv
                                            .setVisibility(View.VISIBLE);
                                    secondTipTv.animate().alpha(1)
                                            .start();
                                }
                            }
                        }).y(0).alpha(0).start();
            }
        });
        secondTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondTipTv.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.second.tip.show", false);
                        secondTipTv.setVisibility(View.GONE);
                        // Swipes one page forward, which the pager listener also treats as the
                        // second tip being done.
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                        if (SysPrefs.getInstance().getBoolean("cram.is.third.tip.show", true)) {
                            thirdTipTv.setAlpha(0);
                            thirdTipTv.setVisibility(View.VISIBLE);
                            thirdTipTv.animate().alpha(1).start();
                        }
                    }
                }).x(0).alpha(0).start();
            }
        });
        thirdTipTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdTipTv.animate().setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);
                        thirdTipTv.setVisibility(View.GONE);
                        // Expanding the panel also triggers onPanelExpanded, which checks the
                        // third-tip flag again. By then the flag is false, so it does nothing
                        // more.
                        slidingUpPanelLayout.expand();
                    }
                }).y(0).alpha(0).start();
            }
        });
    }

    private void instantCloseHint() {
        ((CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                mPager.getCurrentItem())).handleInstantCloseHint();
    }

    private void instantFlipCard() {
        ((CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                mPager.getCurrentItem())).handleInstantFlip();
    }

    private void instantShowHint() {
        ((CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                mPager.getCurrentItem())).handleInstantShowHint();
    }

    /**
     * One autoplay step. On the last page of the range, play is turned off and the task cancelled,
     * but this step still runs. A shown hint is closed instead, without toggling flip. Otherwise
     * the step flips the card (and may advance the first tip) or swipes forward, and then flip is
     * inverted.
     */
    private void playCard() {
        if (mPager.getCurrentItem() == progressViewNumCards - 1) {
            playBtn.setImageResource(R.drawable.mzr_flashcard_icon_play_2x_v01);
            isPlayButtonOn = false;
            taskFragment = (TaskFragment) fragmentManager
                    .findFragmentByTag("task");
            if (taskFragment != null) {
                taskFragment.cancel();
            }
        }
        if (isHintShown) {
            AppLog.dJob("isHintShow");
            instantCloseHint();
        } else {
            if (flip) {
                flipCard();
                handleFirstTip();
            } else {
                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
            }
            flip = !flip;
        }
    }

    private void setActionBarBackgroundColor(int color) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /**
     * Reapplies the current order and range by installing a fresh adapter while keeping the pager
     * position. getItem reads currentCardOrder lazily, so the array must be filled before this
     * call.
     */
    private void setCardsWithCurrentCardOrder() {
        int curPosition = mPager.getCurrentItem();
        mPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(),
                mIsFrontFirst, mLeftIndex, mRightIndex);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(curPosition);
    }

    /**
     * Dark mode. In portrait the sliding panel is made invisible, keeping its layout space; in
     * landscape the panel menu is removed. The light-on button is the only way back, and the title
     * is blanked.
     */
    private void setLightOff(int orientation) {
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidingUpPanelLayout.setVisibility(View.INVISIBLE);
        } else {
            panelMenuLayout.setVisibility(View.GONE);
        }
        progressView.setVisibility(View.GONE);
        lightOnBtn.setVisibility(View.VISIBLE);
        setActionBarBackgroundColor(Color.BLACK);
        setTitle("");
    }

    /**
     * Reverses setLightOff for the same orientation: it restores the card background colour, the
     * panel or menu, the progress view and the app title, and hides the light-on button.
     */
    private void setLightOn(int orientation) {
        getWindow().getDecorView().setBackgroundColor(
                ContextCompat.getColor(ViewCardActivity.this, R.color.background_for_cards));
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            slidingUpPanelLayout.setVisibility(View.VISIBLE);
        } else {
            panelMenuLayout.setVisibility(View.VISIBLE);
        }
        progressView.setVisibility(View.VISIBLE);
        lightOnBtn.setVisibility(View.GONE);
        setActionBarBackgroundColor(ContextCompat.getColor(ViewCardActivity.this,
                R.color.background_for_cards));
        setTitle(getString(R.string.app_name));
    }

    private void setTtsBtnVisibility(boolean visible) {
        CardPageFragment currentPagerFragment =
                ((CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                        mPager.getCurrentItem()));
        if (currentPagerFragment != null) {
            currentPagerFragment.setTtsBtnVisibility(visible);
        }
    }

    private void stopPlayingAudio() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (textToSpeech != null)
            textToSpeech.stop();
    }

    /**
     * Writes audio mode 0, which onProgressUpdate treats as timer-based autoplay instead of
     * waiting on playback. Both audio icons are updated together so the light-off control stays in
     * sync.
     */
    private void turnOffAudio() {
        isAudioOn = false;
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        lightOffAudioBtn
                .setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
        ModePrefs.getInstance().putInt("cramaudio.mode", 0);
        stopPlayingAudio();
        setTtsBtnVisibility(isAudioOn);
    }

    /**
     * Returns to whichever order the card-order switch currently selects. The switch only records
     * its choice while shuffle is on, so that choice is applied here.
     */
    private void turnOffShuffle() {
        isShuffleOn = false;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);
        if (mIsDefaultOrder) {
            turnOnDefaultOrder();
        } else {
            turnOnAtoZ();
        }
    }

    /**
     * Resets to identity order, then lets StudyHelper rearrange it using the card data, the shown
     * side and the range. The side flag matters, so a display-mode change has to re-run this.
     */
    private void turnOnAtoZ() {
        for (int i = 0; i < numCards; ++i) {
            currentCardOrder[i] = i;
        }
        StudyHelper.getAtoZCardOrder(currentCardOrder, cardDatas, mIsFrontFirst, mLeftIndex, mRightIndex);
        setCardsWithCurrentCardOrder();
    }

    private void turnOnAudio() {
        isAudioOn = true;
        audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        lightOffAudioBtn
                .setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
        cacheAndPlay();
    }

    /**
     * The identity order makes slot i show cardDatas[i], which is the order the database returned.
     */
    private void turnOnDefaultOrder() {
        for (int i = 0; i < numCards; ++i) {
            currentCardOrder[i] = i;
        }
        setCardsWithCurrentCardOrder();
    }

    /**
     * Each call reshuffles from identity order, so turning shuffle on again or changing the range
     * gives a new arrangement. The range bounds are passed to StudyHelper.shuffleArray.
     */
    private void turnOnShuffle() {
        isShuffleOn = true;
        shuffleBtn.setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);

        GaTracker.sendEvent(R.string.cat_settings, R.string.action_shuffle, 1);

        for (int i = 0; i < numCards; ++i) {
            currentCardOrder[i] = i;
        }
        StudyHelper.shuffleArray(currentCardOrder, mLeftIndex, mRightIndex);
        setCardsWithCurrentCardOrder();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Called by the page when its hint opens or closes. If audio is on, replaying through
     * cacheAndPlay switches between hint audio and the side's audio.
     */
    @Override
    public void onCardHintShown(boolean isHintShown) {
        this.isHintShown = isHintShown;
        if (isAudioOn) {
            cacheAndPlay();
        }
    }

    /**
     * SwitchView callback; viewGroupType is one of the two SWITCH_VIEW codes given in onCreate,
     * and isChecked means default order or front first.
     */
    @Override
    public void onClick(boolean isChecked, int viewGroupType) {
        switch (viewGroupType) {
            case SWITCH_VIEW_CARD_ORDER:
                mIsDefaultOrder = isChecked;
                if (!isChecked) {
                    GaTracker.sendEvent(R.string.cat_settings,
                            R.string.action_alphabetize, 1);
                }
                // While shuffle is on, only the flag is stored; turnOffShuffle applies it later.
                if (!isShuffleOn) {
                    if (mIsDefaultOrder)
                        turnOnDefaultOrder();
                    else
                        turnOnAtoZ();
                }
                break;
            case SWITCH_VIEW_DISPLAY_MODE:
                // The adapter captures isFrontFirst when it is built, so the pager must be rebuilt
                // for the new side. If the A-to-Z order is active, it is recomputed because it
                // depends on the side.
                mIsFrontFirst = isChecked;
                changeStatePager(isChecked, mLeftIndex, mRightIndex, mPager.getCurrentItem());
                if (!isShuffleOn && !mIsDefaultOrder) {
                    turnOnAtoZ();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_card);

        fragmentManager = getSupportFragmentManager();

        // Loads every card of the current set once. numCards fixes the size of currentCardOrder,
        // which starts as identity order over the full range 0..numCards-1.
        String currentSetId = SharedPrefs.getInstance().getString("cram.current.studying.set.id", "");
        cardDatas = DatabaseHandler.getInstance().getAllCardDataBySetId(currentSetId);
        numCards = cardDatas.size();
        progressViewNumCards = numCards;
        currentCardOrder = new int[numCards];
        for (int i = 0; i < numCards; ++i) {
            currentCardOrder[i] = i;
        }

        mLeftIndex = 0;
        mRightIndex = numCards - 1;

        cardPosition = SharedPrefs.getInstance().getInt(
                "cram.current.set.state.view.card.pos", 0);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // This first adapter always starts front-first over the full range. The saved-state branch
        // below replaces it when the activity is recreated.
        mPagerAdapter = new CardPagerAdapter(getSupportFragmentManager(), true, mLeftIndex, mRightIndex);
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPager.setCurrentItem(cardPosition);
        // Keeps the progress view, page state, audio and tips in step with the pager.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                progressView.setState(position, progressViewNumCards);
                // Resets the newly selected page to its default side. While autoplay is on, the
                // page is left as it is.
                if (!isPlayButtonOn) {
                    CardPageFragment fragment = ((CardPageFragment) mPager.getAdapter().instantiateItem(mPager,
                            mPager.getCurrentItem()));
                    if (fragment != null) {
                        fragment.resetState();
                    }
                }
                if (isAudioOn)
                    cacheAndPlay();
                setTtsBtnVisibility(isAudioOn);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // A hint is closed at once as soon as the pager starts moving, so it never slides
                // with the page.
                if (isHintShown) {
                    instantCloseHint();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe settles and the first tip has already been seen, the second tip
                // (which teaches swiping) counts as done. It fades out and the third tip is shown.
                // isHintShown is cleared on every settle.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (!SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
                        if (SysPrefs.getInstance().getBoolean("cram.is.second.tip.show", true)) {
                            if (secondTipTv != null) {
                                secondTipTv.animate().setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        SysPrefs.getInstance().putBoolean("cram.is.second.tip.show", false);
                                        secondTipTv.setVisibility(View.GONE);
                                        if (!SysPrefs.getInstance().getBoolean("cram.is.first.tip.shown", true)) {
                                            if (SysPrefs.getInstance().getBoolean("cram.is.third.tip.show", true)) {
                                                thirdTipTv.setAlpha(0);
                                                thirdTipTv.setVisibility(View.VISIBLE);
                                                thirdTipTv.animate().alpha(1).start();
                                            }
                                        }
                                    }
                                }).x(0).alpha(0).start();
                            }
                        }
                    }
                    isHintShown = false;
                }
            }
        });

        // Replace the pager's scroller to control the page change speed
        try {
            // Replaces ViewPager's private mScroller through reflection with a FixedSpeedScroller
            // and a decelerate interpolator, which sets the speed of page animations. If the field
            // cannot be found or set, the stack trace is printed and the default scroller stays.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            Interpolator sInterpolator = new DecelerateInterpolator();
            FixedSpeedScroller speedScroller = new FixedSpeedScroller(mPager.getContext(), sInterpolator);
            scroller.set(mPager, speedScroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        panelMenuLayout = (LinearLayout) findViewById(R.id.panel_menu);

        slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingUpPanelLayout.setInterceptingPanelEvents(true);
        slidingUpPanelLayout.setDraggerView(findViewById(R.id.panel), getResources().getDimensionPixelSize(R.dimen.sliding_panel_height));
        slidingUpPanelLayout.setShadowDrawable(ContextCompat.getDrawable(this, R.drawable.above_shadow), 5);
        // The resource integer is a percentage. A value of 60 becomes a ratio of 0.6 of the
        // content height for the expanded panel.
        int percentInt = getResources().getInteger(R.integer.view_activity_sliding_panel_height_ratio);
        float percent = ((float) percentInt) / 100f;
        slidingUpPanelLayout.setMaxContentHeightRatio(percent);
        slidingUpPanelLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Opening the panel in any way completes the third tip, if it is still pending.
                if (SysPrefs.getInstance().getBoolean("cram.is.third.tip.show", true)) {
                    thirdTipTv.animate().setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            SysPrefs.getInstance().putBoolean("cram.is.third.tip.show", false);
                            thirdTipTv.setVisibility(View.GONE);
                        }
                    }).y(0).alpha(0).start();
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
            }
        });

        // The orientation is read once and captured by the light button listeners below. In
        // landscape the sliding panel and action bar are hidden and initTip is skipped, so the tip
        // views stay null; the null checks in handleFirstTip and the pager listener rely on that.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            slidingUpPanelLayout.setVisibility(View.GONE);
            getSupportActionBar().hide();
        } else {
            initTip();
            getSupportActionBar().show();
        }


        progressView = (ProgressView) findViewById(R.id.progress_view);
        CardRangeView cardRangeView = (CardRangeView) findViewById(R.id.view_card_range_bar);

        SwitchView cardOrderModeToggle = (SwitchView) findViewById(R.id.view_card_order_mode_toggle);
        SwitchView cardDisplayModeToggle = (SwitchView) findViewById(R.id.view_card_display_mode_toggle);

        startOverBtn = (ImageView) findViewById(R.id.view_control_panel_start_over_btn);
        playBtn = (ImageView) findViewById(R.id.view_control_panel_play_btn);
        shuffleBtn = (ImageView) findViewById(R.id.view_control_panel_shuffle_btn);
        audioBtn = (ImageView) findViewById(R.id.view_control_panel_atoz_btn);
        lightOnBtn = (ImageView) findViewById(R.id.light_on_btn);
        lightBtn = (ImageView) findViewById(R.id.view_control_panel_light_btn);
        lightOffAudioBtn = (ImageView) findViewById(R.id.light_off_audio_btn);

        // Restores the saved state on recreation: light mode, play, shuffle and audio icons,
        // range, order flags and the saved order array. The pager is then rebuilt from the
        // restored order, and the progress count is recomputed from the restored range.
        if (savedInstanceState != null) {
            isLightOn = savedInstanceState.getBoolean(IS_LIGHT_ON);
            if (isLightOn)
                setLightOn(orientation);
            else
                setLightOff(orientation);

            isPlayButtonOn = savedInstanceState.getBoolean(IS_PLAY_BUTTON_ON);
            if (isPlayButtonOn)
                playBtn.setImageResource(R.drawable.mzr_flashcard_icon_play_on_2x_v01);
            else
                playBtn.setImageResource(R.drawable.mzr_flashcard_icon_play_2x_v01);


            isShuffleOn = savedInstanceState.getBoolean(IS_SHUFFLE_ON);
            if (isShuffleOn)
                shuffleBtn
                        .setImageResource(R.drawable.mzr_flashcard_icon_shuffle_on_2x_v01);
            else
                shuffleBtn
                        .setImageResource(R.drawable.mzr_flashcard_icon_shuffle_2x_v01);


            isAudioOn = savedInstanceState.getBoolean(IS_AUDIO_ON);
            if (isAudioOn) {
                audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
                lightOffAudioBtn
                        .setImageResource(R.drawable.mzr_flashcard_icon_audio_on_2x_v01);
            } else {
                audioBtn.setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
                lightOffAudioBtn
                        .setImageResource(R.drawable.mzr_flashcard_icon_audio_2x_v01);
            }

            mLeftIndex = savedInstanceState.getInt(LEFT_INDEX);
            mRightIndex = savedInstanceState.getInt(RIGHT_INDEX);
            mIsDefaultOrder = savedInstanceState.getBoolean(IS_DEFAULT_ORDER_ON);
            mIsFrontFirst = savedInstanceState.getBoolean(IS_FRONT_FIRST);
            cardPosition = savedInstanceState.getInt(CURRENT_POSITION);
            isCardFlipped = savedInstanceState.getBoolean(IS_CARD_FLIPPED);
            isHintShown = savedInstanceState.getBoolean(IS_HINT_SHOWN);
            currentCardOrder = savedInstanceState.getIntArray(CURRENT_CARD_ORDER);

            // The restored currentCardOrder and range only take effect once a new adapter is
            // built. This rebuild keeps the pager's current item.
            setCardsWithCurrentCardOrder();
            progressViewNumCards = mRightIndex - mLeftIndex + 1;
        }

        progressView.setState(cardPosition, progressViewNumCards);

        cardOrderModeToggle.setView(getResources().getString(
                R.string.sliding_panel_default_order_str), getResources()
                .getString(R.string.sliding_panel_alphabetize_str), this,
                mIsDefaultOrder, SWITCH_VIEW_CARD_ORDER);

        cardDisplayModeToggle.setView(getResources().getString(
                R.string.sliding_panel_show_front_first_str), getResources()
                .getString(R.string.sliding_panel_back_first_str), this,
                mIsFrontFirst, SWITCH_VIEW_DISPLAY_MODE);

        // The range bar is only offered when there are at least two cards. With fewer, it is
        // hidden and the panel's expanded height ratio drops to 0.25.
        if (numCards >= 2) {
            cardRangeView.setView(numCards, new CardRangeView.OnCardRangeListener() {
                @Override
                public void onIndexChange(int leftIndex, int rightIndex) {
                    mLeftIndex = leftIndex;
                    mRightIndex = rightIndex;
                    if (isShuffleOn) {
                        turnOnShuffle();
                    } else {
                        if (mIsDefaultOrder)
                            turnOnDefaultOrder();
                        else
                            turnOnAtoZ();
                    }
                    progressViewNumCards = mRightIndex - mLeftIndex + 1;

                    changeStatePager(mIsFrontFirst, mLeftIndex, mRightIndex, 0);
                    progressView.setState(0, progressViewNumCards);
                }
            });
        } else {
            slidingUpPanelLayout.setMaxContentHeightRatio(0.25f);
            cardRangeView.setVisibility(View.GONE);
        }

        startOverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ask before going back to the first card.
                if (mPager.getCurrentItem() != 0) {
                    GaTracker.sendEvent(R.string.cat_features,
                            R.string.action_start_over, 1);
                    DialogFragment dialogFragment = AlertDialogFragment
                            .getInstance(
                                    1,
                                    "",
                                    getResources()
                                            .getString(
                                                    R.string.alert_dialog_simple_start_over_str));
                    dialogFragment.show(getSupportFragmentManager(),
                            "SimpleDialogFragment");
                }
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles autoplay. Stopping cancels the "task" fragment if it exists.
                if (isPlayButtonOn) {
                    playBtn.setImageResource(R.drawable.mzr_flashcard_icon_play_2x_v01);
                    isPlayButtonOn = false;

                    taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
                    if (taskFragment != null) {
                        taskFragment.cancel();
                    }
                } else {
                    // Starting autoplay first closes any open hint so the first step works on a
                    // card side.
                    if (isHintShown) {
                        instantCloseHint();
                        isHintShown = false;
                    }

                    GaTracker.sendEvent(R.string.cat_features,
                            R.string.action_play, 1);
                    playBtn.setImageResource(R.drawable.mzr_flashcard_icon_play_on_2x_v01);
                    isPlayButtonOn = true;

                    // Start play the card
                    if (isAudioOn) {
                        cacheAndPlay();
                    } else {
                        ModePrefs.getInstance().putInt(
                                "cramaudio.mode",
                                0
                        );
                    }

                    // Reuses the headless TaskFragment if the fragment manager still holds one
                    // under the "task" tag, otherwise adds a new one. Its progress updates arrive
                    // in onProgressUpdate.
                    taskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
                    if (taskFragment == null) {
                        taskFragment = new TaskFragment();
                        fragmentManager.beginTransaction().add(taskFragment, "task").commit();
                    }
                    taskFragment.start();
                }
            }
        });

        shuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShuffleOn) {
                    turnOffShuffle();
                } else {
                    turnOnShuffle();
                }
            }
        });

        audioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAudioOn) {
                    turnOffAudio();
                } else {
                    turnOnAudio();
                }
            }
        });

        // The light-off screen has its own audio button with the same toggle, so audio can be
        // switched while the main panel is hidden.
        lightOffAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAudioOn) {
                    turnOffAudio();
                } else {
                    turnOnAudio();
                }
            }
        });

        // Only the light state flag is stored here; the visual change comes from setLightOff and
        // setLightOn with the orientation captured at creation.
        lightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GaTracker.sendEvent(R.string.cat_settings, R.string.action_lights_out, 1);
                setLightOff(orientation);
                isLightOn = false;
            }
        });
        lightOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLightOn(orientation);
                isLightOn = true;
            }
        });

        GaTracker.sendScreenView(R.string.screen_individual_card_view);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * dialogType is ignored; the start-over dialog is the only one shown here, and confirming it
     * jumps to the first page of the current range.
     */
    @Override
    public void onDialogPositiveClick(int dialogType) {
        mPager.setCurrentItem(0);
    }

    /**
     * Runs only when the set is marked as editable. It stores the card's cardDatas index under the
     * view-card position key read by onCreate, builds the card key from the set id and card id,
     * and opens the edit screen.
     */
    @Override
    public void onEditCardRequest() {
        if (SharedPrefs.getInstance().getBoolean(
                "cram.set.is.able.edit", false)) {
            SharedPrefs.getInstance().putInt(
                    "cram.current.set.state.is.in.set.edit.mode", 0);
            // The same position-to-index mapping as cacheAndPlay. Page 1 with mLeftIndex 4 edits
            // the card at currentCardOrder[5].
            int index = currentCardOrder[mPager.getCurrentItem() + mLeftIndex];
            SharedPrefs.getInstance().putInt(
                    "cram.current.set.state.view.card.pos", index);

            String cardId = cardDatas.get(index).getCardId();
            String cardKeyId = DbHelper.getCardKeyId(
                    SharedPrefs.getInstance().getString("cram.current.studying.set.id", ""),
                    cardId
            );
            SharedPrefs.getInstance().putString(
                    "cram.current.set.state.edit.card.id", cardKeyId);

            GaTracker.sendEvent(R.string.cat_features,
                    R.string.action_edit_hold, 1);
            Intent intent = new Intent(this, ViewCardEditActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Called by the page after the user flips it. It may advance the first tip, and it replays
     * audio so the newly shown side is spoken.
     */
    @Override
    public void onFlipCard() {
        handleFirstTip();
        if (isAudioOn)
            cacheAndPlay();
    }

    /**
     * Volume keys always change the music stream, with the system volume UI shown, and are
     * consumed. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the current card position for the card list
        if (currentCardOrder.length > 0)
            SharedPrefs.getInstance().putInt("cram.current.set.state.list.card.pos",
                    currentCardOrder[mPager.getCurrentItem() + mLeftIndex]);
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onPostExecute() {

    }

    @Override
    public void onPreExecute() {

    }

    /**
     * One autoplay tick from TaskFragment. Mode 0 counts ticks: with autoPlayTime 4, every fourth
     * tick steps and resets the count. Mode 1 steps once the MediaPlayer is idle, and mode 2 once
     * TextToSpeech is silent. Any other mode value does nothing.
     */
    @Override
    public void onProgressUpdate(int percent) {
        // Start auto play here
        int modeType = ModePrefs.getInstance().getInt(
                "cramaudio.mode", 0);

        if (modeType == 0) {
            ++timeCounter;
            if (timeCounter == autoPlayTime) {
                playCard();
                timeCounter = 0;
            }
        } else if ( modeType == 1) {
            if ( mediaPlayer != null ) {
                if ( !mediaPlayer.isPlaying() ) {
                    playCard();
                }
            }
        } else if ( modeType == 2 ) {
            if ( textToSpeech != null ) {
                if ( !textToSpeech.isSpeaking() ) {
                    playCard();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the saved flipped or hint state to the current page without animation. Both
        // flags come from the restore branch of onCreate.
        if (isCardFlipped) {
            instantFlipCard();
        }
        if (isHintShown) {
            instantShowHint();
        }
        // A new player and speech engine are created on resume when missing, because onStop
        // releases both and sets them to null.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        if (textToSpeech == null)
            textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // Once the engine is ready and audio is on, the current card plays unless the
                    // MediaPlayer is already playing. A failed init plays nothing.
                    if (status != TextToSpeech.ERROR && isAudioOn) {
                        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            cacheAndPlay();
                        }
                    }
                }
            });

        // Refreshes the tick count from SharedPrefs so a new auto-play time applies on return to
        // this screen.
        autoPlayTime = SharedPrefs.getInstance().getAutoPlayTime();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flip state is taken from the live page rather than the isCardFlipped field, which is
        // only set during restore.
        outState.putBoolean(IS_CARD_FLIPPED, getCurrentFragment().isCardFlipped());
        outState.putBoolean(IS_LIGHT_ON, isLightOn);
        outState.putBoolean(IS_PLAY_BUTTON_ON, isPlayButtonOn);
        outState.putInt(LEFT_INDEX, mLeftIndex);
        outState.putInt(RIGHT_INDEX, mRightIndex);
        outState.putInt(CURRENT_POSITION, mPager.getCurrentItem());
        outState.putBoolean(IS_FRONT_FIRST, mIsFrontFirst);
        outState.putBoolean(IS_HINT_SHOWN, isHintShown);
        outState.putBoolean(IS_SHUFFLE_ON, isShuffleOn);
        outState.putBoolean(IS_DEFAULT_ORDER_ON, mIsDefaultOrder);
        outState.putBoolean(IS_AUDIO_ON, isAudioOn);
        outState.putIntArray(CURRENT_CARD_ORDER, currentCardOrder);
    }

    @Override
    public void onShowCardViewDialog(String imageUrl, String text) {
        DialogFragment dialogFragment =
                CardViewDialogFragment.getInstance(imageUrl, text);
        dialogFragment.show(getSupportFragmentManager(), "CardViewDialogFragment");
    }

    /**
     * Releases both audio engines before the base class stops, and nulls them so the checks
     * elsewhere and the recreation in onResume work.
     */
    @Override
    protected void onStop() {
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
     * isHint is not used here; cacheAndPlay already chooses hint audio from isHintShown.
     */
    @Override
    public void onTtsReplayRequest(boolean isHint) {
        cacheAndPlay();
    }

    /**
     * Builds one page per order slot in the captured range, placing the chosen card at each
     * position. Side and range are fixed at construction, so any change needs a new adapter.
     */
    private class CardPagerAdapter extends FragmentStatePagerAdapter {
        private boolean isFrontFirst = true;
        private int leftIndex, rightIndex;

        public CardPagerAdapter(FragmentManager fm, boolean isFrontFirst, int leftIndex, int rightIndex) {

            super(fm);
            this.isFrontFirst = isFrontFirst;
            this.leftIndex = leftIndex;
            this.rightIndex = rightIndex;
        }

        @Override
        public int getCount() {

            // The range is inclusive. leftIndex 3 and rightIndex 7 give 5 pages, and an empty set
            // (0 and -1) gives 0.
            return rightIndex - leftIndex + 1;
        }

        @Override
        public Fragment getItem(int position) {

            // Reads currentCardOrder at the moment the page is created, so pages made after a
            // reorder pick up the new order.
            int idx = currentCardOrder[position + leftIndex];
            CardData cardData = cardDatas.get(idx);
            CardPageFragment fragment = CardPageFragment.getInstance(
                    cardData.getFrontStr(),
                    cardData.getImageFrontUrl(),
                    cardData.getBackStr(),
                    cardData.getImageBackUrl(),
                    cardData.getHintStr(),
                    cardData.getImageHintUrl(),
                    isFrontFirst
            );
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every existing fragment as stale whenever it
            // refreshes, so pages are recreated rather than reused at old positions.
            return POSITION_NONE;
        }
    }
}
